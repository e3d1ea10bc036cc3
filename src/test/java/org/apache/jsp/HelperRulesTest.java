/*
 * Calls the static helpers of config_jsp and getVisualData_jsp through BothPages.call with the
 * same inputs, so both copies must give the same answers. The helpers cover which SQL is accepted,
 * how the response type is chosen, the CloudFront check and query timeout, user tokens and the
 * licence calls. Only the licence test starts the test host. The others use mocked requests and
 * system properties.
 */
package org.apache.jsp;

import static org.apache.jsp.BothPages.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The rules that the pages and executeQuery rest on, each checked on both page classes. */
class HelperRulesTest {

  @AfterEach
  void clearTimeoutOverride() {
    // The timeout test sets this property. Clearing it after every test restores the default
    // timeouts for the tests that follow.
    System.clearProperty("eac.b2.queryTimeoutSeconds");
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void sqlIsSafeOnlyAsOneStatementOfAnAllowedKind(Class<?> page) throws Exception {
    // Leading spaces, lower case and REPLACE used as a function inside a SELECT are all accepted.
    assertEquals(true, call(page, "isSQLInjectionSafe", "  select REPLACE(name, 'a', 'b') FROM t"));
    assertEquals(true, call(page, "isSQLInjectionSafe", "INSERT INTO t VALUES (1)"));
    assertEquals(true, call(page, "isSQLInjectionSafe", "UPDATE t SET a = 1"));
    assertEquals(true, call(page, "isSQLInjectionSafe", "DELETE FROM t"));
    assertEquals(true, call(page, "isSQLInjectionSafe", "SELECT created_at FROM t"));

    // These cases are refused: a null query, a statement starting with WITH, the word drop
    // anywhere (even inside a string literal and across line breaks), REPLACE used as a statement
    // rather than a function, and a semicolon joining two statements.
    assertEquals(false, call(page, "isSQLInjectionSafe", (Object) null));
    assertEquals(false, call(page, "isSQLInjectionSafe", "WITH x AS (SELECT 1) SELECT * FROM x"));
    assertEquals(false, call(page, "isSQLInjectionSafe", "SELECT * FROM t WHERE a = 'drop'"));
    assertEquals(false, call(page, "isSQLInjectionSafe", "SELECT *\nFROM t\nWHERE a = 'drop'"));
    assertEquals(false, call(page, "isSQLInjectionSafe", "INSERT INTO t SELECT 1 UNION REPLACE INTO t VALUES (2)"));
    assertEquals(false, call(page, "isSQLInjectionSafe", "UPDATE t SET a = 1 WHERE REPLACE t SET b = 2"));
    assertEquals(false, call(page, "isSQLInjectionSafe", "SELECT 1; SELECT 2"));
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void responseTypeComesFromTheParameterThenTheDojsonHeader(Class<?> page) throws Exception {
    // A fresh mock answers null to every header and parameter, so with neither set the type is
    // rawxml. A dojson header, even an empty one, switches it to rawjson.
    HttpServletRequest request = mock(HttpServletRequest.class);
    assertEquals("rawxml", call(page, "parseResponseType", request));

    when(request.getHeader("dojson")).thenReturn("");
    assertEquals("rawjson", call(page, "parseResponseType", request));

    // An unknown responsetype such as text is ignored and the header decides. A known one is
    // trimmed and matched regardless of case.
    when(request.getParameter("responsetype")).thenReturn("text");
    assertEquals("rawjson", call(page, "parseResponseType", request));

    when(request.getParameter("responsetype")).thenReturn(" XML ");
    assertEquals("xml", call(page, "parseResponseType", request));
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void queryTimeoutIsTheOverrideWithinTenTo300ElseTheCdnOrDefaultOne(Class<?> page) throws Exception {
    // viaCloudFront is true when its first argument is non-blank, or when the second one names
    // CloudFront. A blank first argument with any other second one is false, and so are two nulls.
    assertEquals(true, call(page, "viaCloudFront", "abc123", null));
    assertEquals(true, call(page, "viaCloudFront", " ", "1.1 d111.cloudfront.net (CloudFront)"));
    assertEquals(false, call(page, "viaCloudFront", " ", "1.1 proxy"));
    assertEquals(false, call(page, "viaCloudFront", null, null));

    // Without an override the timeout is 300 seconds, or 110 when the flag is true.
    assertEquals(300, (int) call(page, "queryTimeoutSeconds", false));
    assertEquals(110, (int) call(page, "queryTimeoutSeconds", true));

    // An override is trimmed and used when it lies within 10 to 300 inclusive. Values such as 9,
    // 301 and non-numbers are ignored, and the default for the flag is used instead.
    System.setProperty("eac.b2.queryTimeoutSeconds", " 10 ");
    assertEquals(10, (int) call(page, "queryTimeoutSeconds", true));
    System.setProperty("eac.b2.queryTimeoutSeconds", "300");
    assertEquals(300, (int) call(page, "queryTimeoutSeconds", true));

    System.setProperty("eac.b2.queryTimeoutSeconds", "9");
    assertEquals(110, (int) call(page, "queryTimeoutSeconds", true));
    System.setProperty("eac.b2.queryTimeoutSeconds", "301");
    assertEquals(300, (int) call(page, "queryTimeoutSeconds", false));
    System.setProperty("eac.b2.queryTimeoutSeconds", "soon");
    assertEquals(110, (int) call(page, "queryTimeoutSeconds", true));
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void userTokenIsValidOnlyForItsOwnUser(Class<?> page) throws Exception {
    // The token made for user 7 passes only for user 7 with a request. A null token, user or
    // request fails.
    HttpServletRequest request = TestHost.request();
    String token = call(page, "generateUserToken", "7", request);

    assertEquals(true, call(page, "validateUserToken", token, "7", request));
    assertEquals(false, call(page, "validateUserToken", token, "8", request));
    assertEquals(false, call(page, "validateUserToken", null, "7", request));
    assertEquals(false, call(page, "validateUserToken", token, null, request));
    assertEquals(false, call(page, "validateUserToken", token, "7", null));
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void licenceCallsAnswerTheLicenceServersRefusal(Class<?> page) throws Exception {
    // The licence server answers on the host's port, so the host must be running. Both calls
    // return the string false, not a boolean.
    TestHost.start();
    HttpServletRequest request = TestHost.request();

    assertEquals("false", call(page, "checkLicense", request, "6.2.324", "3900.0.0", "administrator"));
    assertEquals("false", call(page, "registerLicense", request, "EAC-KEY", "6.2.324", "3900.0.0", "administrator"));
  }
}
