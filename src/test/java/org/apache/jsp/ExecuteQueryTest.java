/*
 * Runs executeQuery of config_jsp and getVisualData_jsp through BothPages.call against a real
 * PostgreSQL table, and checks the map each call returns: statusCode, rowCount, errorId and the
 * response text in the four types json, rawjson, xml and rawxml. Each test starts from a newly
 * made two-row table and composite type, so a test can change rows without affecting the others.
 * The table and type are dropped once all tests have run. The expected texts show that column
 * names come back in lower case and that XML escapes &, quotes and angle brackets.
 */
package org.apache.jsp;

import static org.apache.jsp.BothPages.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.ConnectionManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** executeQuery of both pages on Learn's database: PostgreSQL on localhost. */
class ExecuteQueryTest {

  private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  /**
   * These are the rows as rawjson gives them. The quoted mixed-case columns Id and UserName appear
   * as lower-case keys, and the first name carries &, quotes and < > to exercise escaping.
   */
  private static final String ROWS_JSON =
      "[{\"id\":1,\"username\":\"Tom & \\\"Jerry\\\" <x>\"},{\"id\":2,\"username\":\"plain\"}]";
  /**
   * These are the same rows in XML, one myTable element per row, with & as &amp;, a double quote
   * as &#034; and < > as &lt; &gt;.
   */
  private static final String ROWS_XML =
      "<myTable><id>1</id><username>Tom &amp; &#034;Jerry&#034; &lt;x&gt;</username></myTable>"
      + "<myTable><id>2</id><username>plain</username></myTable>";

  @BeforeEach
  void makeTable() throws Exception {
    // Dropping first means each test starts from exactly rows 1 and 2, whatever an earlier test
    // inserted or deleted. The composite type image lets a test select a NULL of a user-defined
    // type.
    sql("DROP TABLE IF EXISTS eac_query_test",
        "CREATE TABLE eac_query_test (\"Id\" int, \"UserName\" text)",
        "INSERT INTO eac_query_test VALUES (1, 'Tom & \"Jerry\" <x>'), (2, 'plain')",
        "DROP TYPE IF EXISTS image", "CREATE TYPE image AS (data bytea)");
  }

  @AfterAll
  static void dropTable() throws Exception {
    sql("DROP TABLE IF EXISTS eac_query_test", "DROP TYPE IF EXISTS image");
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void answersTheRowsInEachResponseType(Class<?> page) throws Exception {
    String select = "SELECT * FROM eac_query_test ORDER BY \"Id\"";

    Map<String, Object> json = call(page, "executeQuery", select, "json");
    assertEquals(200, json.get("statusCode"));
    assertEquals(2, json.get("rowCount"));
    JSONObject data = (JSONObject) parse(json.get("response")).get("data");
    // The map's rowCount is an Integer, but json-simple parses whole numbers in the response text
    // as Long, hence 2L here.
    assertEquals(2L, data.get("rowCount"));
    // Both sides are parsed before comparing, so the key order inside each row object does not
    // matter.
    assertEquals(new JSONParser().parse(ROWS_JSON), data.get("results"));

    Map<String, Object> rawJson = call(page, "executeQuery", select, "rawjson");
    assertEquals(new JSONParser().parse(ROWS_JSON), new JSONParser().parse(rawJson.get("response").toString()));

    Map<String, Object> xml = call(page, "executeQuery", select, "xml");
    assertEquals(XML_HEADER + "<results><rowCount>2</rowCount><data>" + ROWS_XML + "</data></results>",
        xml.get("response").toString());

    // rawxml drops the rowCount and data wrappers and keeps only the rows inside results.
    Map<String, Object> rawXml = call(page, "executeQuery", select, "rawxml");
    assertEquals(XML_HEADER + "<results>" + ROWS_XML + "</results>", rawXml.get("response").toString());
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void answersNullsAsNullAndOtherValuesAsEscapedText(Class<?> page) throws Exception {
    String select = "SELECT NULL::text AS note, '{\"a\": \"b\"}'::json AS doc, NULL::image AS logo";

    Map<String, Object> json = call(page, "executeQuery", select, "rawjson");
    // The json column comes back as a string with its quotes escaped, not as a nested object. Both
    // NULLs, including the one of type image, come back as JSON null.
    assertEquals(new JSONParser().parse("[{\"note\":null,\"doc\":\"{\\\"a\\\": \\\"b\\\"}\",\"logo\":null}]"),
        new JSONParser().parse(json.get("response").toString()));

    Map<String, Object> xml = call(page, "executeQuery", select, "rawxml");
    // In XML a NULL becomes an empty element, and the json text is escaped like any other value.
    assertEquals(XML_HEADER + "<results><myTable><note></note><doc>{&#034;a&#034;: &#034;b&#034;}</doc><logo></logo>"
        + "</myTable></results>", xml.get("response").toString());
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void answersTheRowCountOfChanges(Class<?> page) throws Exception {
    // Write statements report the number of affected rows. The single insert gives 1, an Integer
    // in the map and a Long once parsed.
    Map<String, Object> insert = call(page, "executeQuery", "INSERT INTO eac_query_test VALUES (3, 'new')", "json");
    assertEquals(200, insert.get("statusCode"));
    assertEquals(1, insert.get("rowCount"));
    assertEquals(1L, ((JSONObject) parse(insert.get("response")).get("data")).get("rowCount"));

    Map<String, Object> update = call(page, "executeQuery", "UPDATE eac_query_test SET \"UserName\" = 'same'", "xml");
    // All three rows, including the one just inserted, are updated, so rowCount is 3. The data
    // element is empty because an update returns no rows.
    assertEquals(XML_HEADER + "<results><rowCount>3</rowCount><data></data></results>", update.get("response"));

    Map<String, Object> delete = call(page, "executeQuery", "DELETE FROM eac_query_test WHERE \"Id\" > 1", "json");
    // Rows 2 and 3 match Id > 1, so 2 rows are deleted.
    assertEquals(2, delete.get("rowCount"));

    Map<String, Object> left = call(page, "executeQuery", "SELECT * FROM eac_query_test", "rawjson");
    // This is compared as exact text, so the key order id then username and the absence of spaces
    // are part of the expected output.
    assertEquals("[{\"id\":1,\"username\":\"same\"}]", left.get("response").toString());
  }

  @ParameterizedTest
  @ValueSource(classes = {config_jsp.class, getVisualData_jsp.class})
  void answersErrorsWithTheirIdAndStatus(Class<?> page) throws Exception {
    assertJsonError(400, "QUERY_REQUIRED", call(page, "executeQuery", "", "json"));
    // The query is MAX_QUERY_LENGTH plus nine characters long, so it is over the limit whatever
    // that limit is.
    String tooLong = "SELECT '" + "x".repeat(config_jsp.MAX_QUERY_LENGTH) + "'";
    assertJsonError(400, "QUERY_TOO_LONG", call(page, "executeQuery", tooLong, "json"));
    assertJsonError(400, "SQL_INJECTION_DETECTED", call(page, "executeQuery", "DROP TABLE eac_query_test", "json"));
    // The third argument picks the executeQuery overload with one more parameter, since call
    // matches on parameter count. With 1 there, a three-second sleep ends in QUERY_TIMEOUT with
    // status 500.
    assertJsonError(500, "QUERY_TIMEOUT", call(page, "executeQuery", "SELECT pg_sleep(3)", "json", 1));

    // A database error gives status 500, with SQL_EXECUTION_ERROR in the errorcode element of the
    // XML body.
    Map<String, Object> missing = call(page, "executeQuery", "SELECT * FROM eac_no_such_table", "xml");
    assertEquals(500, missing.get("statusCode"));
    assertTrue(missing.get("response").toString().contains("<errorcode>SQL_EXECUTION_ERROR</errorcode>"));

    // The raw types carry no error body. The id is only in the map's errorId, and the response is
    // an empty JSON array or an empty DocumentElement.
    Map<String, Object> rawJson = call(page, "executeQuery", "SELECT * FROM eac_no_such_table", "rawjson");
    assertEquals("SQL_EXECUTION_ERROR", rawJson.get("errorId"));
    assertEquals("[]", rawJson.get("response"));
    // A null query counts as missing, just like the empty one.
    Map<String, Object> rawXml = call(page, "executeQuery", null, "rawxml");
    assertEquals("QUERY_REQUIRED", rawXml.get("errorId"));
    assertEquals(XML_HEADER + "<DocumentElement />", rawXml.get("response"));
  }

  /**
   * Checks a json-type error both in the returned map and in the response body, where success is
   * false and error.id repeats the errorId.
   */
  private static void assertJsonError(int status, String errorId, Map<String, Object> result) throws Exception {
    assertEquals(status, result.get("statusCode"));
    assertEquals(errorId, result.get("errorId"));
    JSONObject response = parse(result.get("response"));
    assertEquals(false, response.get("success"));
    assertEquals(errorId, ((JSONObject) response.get("error")).get("id"));
  }

  private static JSONObject parse(Object response) throws Exception {
    return (JSONObject) new JSONParser().parse(response.toString());
  }

  /**
   * Runs the statements in order on one Statement. The connection is released in finally, so a
   * failing statement does not leave it open.
   */
  private static void sql(String... statements) throws Exception {
    Connection conn = ConnectionManager.getDefaultConnection();
    try (Statement statement = conn.createStatement()) {
      for (String each : statements) {
        statement.execute(each);
      }
    } finally {
      ConnectionManager.releaseDefaultConnection(conn);
    }
  }
}
