/*
 * Starts the test host once, fetches config.jsp and getVisualData.jsp over HTTP, and checks what
 * each page writes into its script and which error page it shows. The signed-in user, role and
 * locale come from the system properties bb.user, bb.role and bb.locale, which are read on each
 * request. A test therefore sets them before its request, and every test ends by clearing them.
 */
package org.apache.jsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The two pages over HTTP, on the stand-in Learn host. */
class PagesTest {

  /**
   * Requests that should succeed send this Referer. Without one, both pages answer with Error
   * referrer.
   */
  private static final String REFERER = "http://localhost/webapps/portal/execute/tabs/tabAction";

  @BeforeAll
  static void startHost() throws Exception {
    TestHost.start();
  }

  @AfterEach
  void signInAsDefault() {
    // Clearing the properties restores the defaults: user administrator, role SYSTEM_ADMIN and
    // locale en_US.
    System.clearProperty("bb.user");
    System.clearProperty("bb.role");
    System.clearProperty("bb.locale");
  }

  @Test
  void configPageShowsTheLicenceCallsToTheAdministrator() throws Exception {
    HttpResponse<String> page = TestHost.get("config.jsp", REFERER);

    assertEquals(200, page.statusCode());
    // The endpoint is built from the host's port and the Building Block's URI stem. The expected
    // TOKEN is derived from this same endpoint, so the two must agree.
    String endpoint = "http://localhost:" + TestHost.PORT + TestHost.STEM + "api.jsp";
    assertTrue(page.body().contains("const ENDPOINT = '" + endpoint + "';"));
    assertTrue(page.body().contains("const TOKEN = '" + config_jsp.generateLicenseToken(endpoint) + "';"));
    assertTrue(page.body().contains("const LICENSE_CHECK_URL = '" + TestHost.ENV.get("LICENSE_CHECK_URL") + "';"));
    assertTrue(page.body().contains("const LICENSE_REGISTER_URL = '" + TestHost.ENV.get("LICENSE_REGISTER_URL") + "';"));
  }

  @Test
  void configPageRefusesAllButASignedInAdministratorWithAReferer() throws Exception {
    // No Referer, a guest user, an empty user and an instructor with role NONE all get the same
    // Error referrer page.
    assertErrorPage("Error referrer", TestHost.get("config.jsp", null));

    System.setProperty("bb.user", "guest");
    assertErrorPage("Error referrer", TestHost.get("config.jsp", REFERER));

    System.setProperty("bb.user", "");
    assertErrorPage("Error referrer", TestHost.get("config.jsp", REFERER));

    System.setProperty("bb.user", "instructor");
    System.setProperty("bb.role", "NONE");
    assertErrorPage("Error referrer", TestHost.get("config.jsp", REFERER));
  }

  @Test
  void launchPageHandsTheRefusedLicenceAndTheUserToTheUi() throws Exception {
    HttpResponse<String> page = TestHost.get("getVisualData.jsp", REFERER);

    assertEquals(200, page.statusCode());
    String body = page.body();
    assertTrue(body.contains("BbLang = 'en_US'"));
    assertTrue(body.contains("active: false,"));
    assertTrue(body.contains("uid: '1',"));
    // The expected token is the one generateUserToken gives for uid 1 with a request shaped like
    // the host's.
    assertTrue(body.contains("token: '" + getVisualData_jsp.generateUserToken("1", TestHost.request()) + "',"));
    // The greedy pattern captures the perms object up to the last closing brace followed by a
    // comma on that line. While the licence is refused, all eleven entries are false.
    Matcher perms = Pattern.compile("perms: (\\{.*\\}),").matcher(body);
    assertTrue(perms.find());
    Map<?, ?> permissions = (Map<?, ?>) new JSONParser().parse(perms.group(1));
    assertEquals(11, permissions.size());
    assertTrue(permissions.values().stream().allMatch(Boolean.FALSE::equals));
  }

  @Test
  void launchPageTakesLearnsSpanish() throws Exception {
    System.setProperty("bb.locale", "es_ES");

    // Only the locale changes, and the page passes it through as BbLang.
    assertTrue(TestHost.get("getVisualData.jsp", REFERER).body().contains("BbLang = 'es_ES'"));
  }

  @Test
  void launchPageRefusesWithoutARefererOrASignedInUser() throws Exception {
    assertErrorPage("Error referrer", TestHost.get("getVisualData.jsp", null));

    System.setProperty("bb.user", "guest");
    // Unlike config.jsp, the launch page answers a guest with Error No login rather than Error
    // referrer.
    assertErrorPage("Error No login", TestHost.get("getVisualData.jsp", REFERER));
  }

  /**
   * Error pages come with status 500 and the message in a p element. The body is passed as the
   * failure message, so a mismatch shows what the page actually wrote.
   */
  private static void assertErrorPage(String message, HttpResponse<String> page) {
    assertEquals(500, page.statusCode());
    assertTrue(page.body().contains("<p>" + message + "</p>"), page.body());
  }
}
