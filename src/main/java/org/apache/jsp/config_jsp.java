/*
 * Serves a system-administrator configuration page that shows this installation's license state
 * and lets the admin submit a license key, and carries a shared toolkit of static helpers for
 * env.json settings, URL building, SHA-256 tokens, a keyword-filtered SQL runner with JSON or XML
 * output, and license API calls. A request to _jspService first passes the referrer, session and
 * system-role checks. It then reads the version and license URLs from env.json and derives this
 * server's api.jsp endpoint and its token. Those values are written into inline JavaScript, and
 * the browser calls the license services directly. Tag handlers come from per-tag pools that
 * _jspInit creates and _jspDestroy releases.
 */
package org.apache.jsp;

import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.session.BbSession;
import blackboard.servlet.tags.BreadcrumbBarTag;
import blackboard.servlet.tags.BreadcrumbTag;
import blackboard.servlet.tags.ProductionDocTemplateTag;
import blackboard.servlet.tags.TitlebarTag;
import blackboard.servlet.tags.data.ContextTag;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ExpressionFactory;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.InstanceManagerFactory;
import org.apache.jasper.runtime.JspRuntimeLibrary;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.JspSourceImports;
import org.apache.jasper.runtime.TagHandlerPool;
import org.apache.tomcat.InstanceManager;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * EAC Configuration Page (Blackboard)
 * Shows the license state and lets a system administrator register a license key
 */
public final class config_jsp extends HttpJspBase
    implements JspSourceDependent,
                 JspSourceImports {

  // Salt for the SHA-256 user and license tokens
  public static final String TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";

  /**
   * executeQuery compares the raw length, before trimming, against this cap, so a
   * 1000000-character statement still runs and a 1000001-character one gets QUERY_TOO_LONG without
   * a connection being taken.
   */
  public static final int MAX_QUERY_LENGTH = 1000000;        // SQL statement length cap
  /**
   * Passed to Statement.setFetchSize as a hint, so a 25000-row SELECT would typically arrive in
   * about 25 driver round trips instead of being buffered whole by the driver.
   */
  public static final int FETCH_SIZE = 1000;                  // rows per JDBC round trip
  /**
   * Chosen by queryTimeoutSeconds when viaCdn is true and no valid eac.b2.queryTimeoutSeconds
   * property is set.
   */
  public static final int CDN_QUERY_TIMEOUT_SECONDS = 110;
  /**
   * Serves both as the direct-request timeout and as the upper bound for the
   * eac.b2.queryTimeoutSeconds override, which is accepted only from 10 to 300.
   */
  public static final int DEFAULT_QUERY_TIMEOUT_SECONDS = 300;
  /**
   * Matches every code point from U+0000 to U+001F; escapeJsonString applies it after the named
   * escapes, so only control characters without a short form, such as U+0001, reach it.
   */
  public static final java.util.regex.Pattern JSON_CONTROL_CHARS = java.util.regex.Pattern.compile("[\\x00-\\x1f]");

  /**
   * Reads the environment configuration from env.json
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> readEnvConfig(ServletContext application) {
    // Looks for env.json in up to three places and returns the parsed top-level object, or null
    // when no file is found or reading or parsing fails for any reason. Each call reads and parses
    // the file again, so every getEnvConfigValue call costs one file read.
    try {
      // getRealPath can return null when the web application is not unpacked on disk, so the
      // empty-string form is tried next; if both are null, File treats the null parent as absent
      // and resolves env.json against the working directory.
      String webappRoot = application.getRealPath("/");
      if (webappRoot == null) {
        webappRoot = application.getRealPath("");
      }

      // Search order is webapp root, then the same root reached through WEB-INF/.., then
      // src/main/webapp relative to the process working directory; the last candidate is taken
      // without checking, and the exists test after the block decides.
      File envFile = new File(webappRoot, "env.json");
      if (!envFile.exists()) {
        File webinfFile = new File(webappRoot, "WEB-INF/../env.json");
        if (webinfFile.exists()) {
          envFile = webinfFile;
        } else {
          envFile = new File("src/main/webapp/env.json");
        }
      }

      // The warning names only the first candidate path, even though the last one tried may have
      // been the working-directory fallback.
      if (!envFile.exists()) {
        System.err.println("Warning: env.json not found. Tried: " + new File(webappRoot, "env.json").getAbsolutePath());
        return null;
      }

      JSONParser parser = new JSONParser();
      // try-with-resources closes the reader even when parsing throws; a top-level JSON array
      // instead of an object makes the cast fail, and the outer catch turns that into null as
      // well.
      try (FileReader reader = new FileReader(envFile)) {
        return (Map<String, Object>) parser.parse(reader);
      }
    } catch (Exception e) {
      System.err.println("Error reading env.json: " + e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Gets a configuration value from env.json
   */
  public static String getEnvConfigValue(ServletContext application, String key, String defaultValue) {
    // A key that is absent, a key mapped to JSON null, and a missing or unreadable file all yield
    // defaultValue; any other value is turned into text with toString, so a JSON number 5 comes
    // back as "5".
    Map<String, Object> config = readEnvConfig(application);
    if (config != null && config.containsKey(key)) {
      Object value = config.get(key);
      return value != null ? value.toString() : defaultValue;
    }
    return defaultValue;
  }

  /**
   * Gets the VERSION from env.json
   */
  public static String getVersion(ServletContext application) {
    // Falls back to "0.0.0" when env.json has no VERSION entry or cannot be read.
    return getEnvConfigValue(application, "VERSION", "0.0.0");
  }

  /**
   * Gets the protocol + domain + context path; optionally adds a sub path starting with '/'
   * Usage getPath(request) => baseUrl, getPath(request,'/') => baseUrl+/
   */
  public static String getPath(HttpServletRequest request) {
    // Same as getPath(request, null): returns the base URL with no trailing slash.
    return getPath(request, null);
  }

  public static String getPath(HttpServletRequest request, String path) {
    String scheme = request.getScheme();
    String serverName = request.getServerName();
    int serverPort = request.getServerPort();
    String contextPath = request.getContextPath(); // Web application context

    // The port is left out only for http on 80 and https on 443; http on 8080 keeps ":8080" and
    // https on 8443 keeps ":8443", so the token built from this URL changes with the port the
    // client used.
    boolean defaultPort = ("http".equals(scheme) && serverPort == 80) || ("https".equals(scheme) && serverPort == 443);
    String basePath = scheme + "://" + serverName + (defaultPort ? "" : ":" + serverPort) + contextPath;

    // A null or empty path returns the bare base; "api.jsp" and "/api.jsp" both become base +
    // "/api.jsp", and the path is appended as given with no encoding.
    if (path != null && !path.isEmpty()) {
      if (!path.startsWith("/")) {
        path = "/" + path;
      }
      return basePath + path;
    }
    return basePath;
  }

  /**
   * Generates SHA-256 token for BUI redirects from the user ID, the b2-api.jsp URL and the token salt.
   */
  public static String generateUserToken(String userId, HttpServletRequest request) {
    try {
      // The hashed text is userId, then the full b2-api.jsp URL of the current request, then
      // TOKEN_SALT, with no separators; the same user reached through a different host, port or
      // context path therefore gets a different token.
      String path = getPath(request, "/b2-api.jsp");
      java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
      String input = userId + path + TOKEN_SALT;
      byte[] hashbytes = digest.digest(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));

      // Builds 64 lowercase hex characters from the 32 digest bytes; any failure, including a
      // missing SHA-256 algorithm, is logged and returns null.
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < hashbytes.length; i++) {
        // Masking with 0xff undoes sign extension: byte -1 would give "ffffffff" but yields "ff";
        // a byte of 10 yields "a", which the next check pads to "0a" so every byte takes two
        // characters.
        String hex = Integer.toHexString(0xff & hashbytes[i]);
        if (hex.length() == 1) {
          hexString.append('0');
        }
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (Exception e) {
      System.err.println("Error generating token: " + e.getMessage());
      return null;
    }
  }

  /**
   * Generates SHA-256 token for license API calls
   * Hashes the endpoint URL hostname together with the token salt
   */
  public static String generateLicenseToken(String endpointUrl) {
    try {
      // Extract hostname from endpoint URL
      URL url = new URL(endpointUrl);
      // Only the host is hashed, so the scheme, port, context path and query of endpointUrl do not
      // change the token; a string that is not a valid URL raises MalformedURLException, which the
      // catch turns into null.
      String hostname = url.getHost();

      java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
      String input = hostname + TOKEN_SALT;
      byte[] hashbytes = digest.digest(input.getBytes(java.nio.charset.StandardCharsets.UTF_8));

      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < hashbytes.length; i++) {
        String hex = Integer.toHexString(0xff & hashbytes[i]);
        if (hex.length() == 1) {
          hexString.append('0');
        }
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (Exception e) {
      System.err.println("Error generating license token: " + e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Validates a token for BUI redirects
   * Security: Verifies token against user ID
   */
  public static boolean validateUserToken(String token, String userId, HttpServletRequest request) {
    // Any null argument fails at once; otherwise the token is recomputed from userId and the
    // current request URL and compared with String.equals, and a null from generateUserToken also
    // counts as a mismatch.
    if (token == null || userId == null || request == null) {
      return false;
    }
    String expectedToken = generateUserToken(userId, request);
    return expectedToken != null && expectedToken.equals(token);
  }

  /**
   * Keyword and statement checks on a raw SQL string
   * Security: Allows only single SELECT, INSERT, UPDATE or DELETE statements without blocked keywords
   */
  public static boolean isSQLInjectionSafe(String sql) {
    // Accepts a statement only when it starts with one of four verbs, has none of the listed
    // keywords as whole words, has no REPLACE INTO or REPLACE name SET form, and contains no
    // semicolon; null and empty input fail at once.
    if (sql == null || sql.isEmpty()) {
      return false;
    }

    // Trimming lets leading whitespace pass the verb check, and upper-casing makes every later
    // keyword match case-insensitive.
    String upperSQL = sql.toUpperCase().trim();

    // Must start with SELECT, INSERT, UPDATE, or DELETE
    if (!upperSQL.startsWith("SELECT") && !upperSQL.startsWith("INSERT") &&
        !upperSQL.startsWith("UPDATE") && !upperSQL.startsWith("DELETE")) {
      // The test is a plain prefix, so anything after the first word is judged only by the keyword
      // and semicolon rules below.
      return false;
    }

    // Block dangerous keywords that could be used in SQL injection (DROP operations)
    String[] dangerousKeywords = {"DROP", "CREATE", "ALTER", "EXEC", "EXECUTE", "TRUNCATE", "MERGE", "GRANT", "REVOKE", "COMMIT", "ROLLBACK", "SAVEPOINT"};
    // Each keyword is matched with word boundaries, so a column named DROPPED or CREATED_AT is
    // allowed, while the bare word DROP anywhere, even inside a string literal, rejects the
    // statement; (?s) lets the match cross line breaks.
    for (String keyword : dangerousKeywords) {
      if (upperSQL.matches("(?s).*\\b" + keyword + "\\b.*")) {
        return false;
      }
    }

    // Block REPLACE INTO (MySQL-specific, but keep blocked for security)
    if (upperSQL.matches(".*\\bREPLACE\\s+INTO\\b.*") ||
        upperSQL.matches(".*\\bREPLACE\\s+\\w+\\s+SET\\b.*")) {
      return false;
    }

    // Block multiple statements (semicolons)
    if (sql.contains(";")) {
      // Checked on the original text, so a semicolon anywhere fails, including one inside a quoted
      // literal such as SELECT ';' FROM t.
      return false;
    }

    return true;
  }

  /**
   * Escape JSON string
   */
  public static String escapeJsonString(String str) {
    // Null becomes "", not the word null. The backslash is replaced first so the backslashes added
    // by the later replacements are not doubled again.
    if (str == null) return "";
    String escaped = str.replace("\\", "\\\\")
              .replace("\"", "\\\"")
              .replace("\n", "\\n")
              .replace("\r", "\\r")
              .replace("\t", "\\t");
    return JSON_CONTROL_CHARS.matcher(escaped)
        .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));
  }

  /**
   * Escape XML string for text nodes
   * Only escapes &, <, >, ', " characters
   */
  public static String escapeXmlString(String str) {
    // Ampersand is replaced first so the entities added afterwards are not escaped a second time;
    // the quote marks use numeric references, and null yields "".
    if (str == null) return "";
    return str.replace("&", "&amp;")
              .replace("<", "&lt;")
              .replace(">", "&gt;")
              .replace("'", "&#039;")
              .replace("\"", "&#034;");
  }

  /**
   * Properly escapes XML content for XML 1.1 compliance
   * Drops characters XML 1.1 forbids, writes restricted characters as character references
   * and escapes special characters
   */
  public static String escapeXml11(String str) {
    // Unlike the other escapers, null returns null. The output is built character by character,
    // with the buffer sized to the input length as a starting guess.
    if (str == null) return null;

    StringBuilder out = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // NUL, U+FFFE and U+FFFF are dropped outright; the five markup characters use named
      // entities, with &apos; and &quot; rather than the numeric forms used by escapeXmlString.
      switch (c) {
        case '\0':
        case '\ufffe':
        case '\uffff':
          // Not allowed in XML 1.1 at all
          break;
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '&':
          out.append("&amp;");
          break;
        case '"':
          out.append("&quot;");
          break;
        case '\'':
          out.append("&apos;");
          break;
        default:
          // Restricted characters for XML 1.1 become character references
          if ((c >= 0x0001 && c <= 0x0008) ||
              (c == 0x000B) ||
              (c == 0x000C) ||
              (c >= 0x000E && c <= 0x001F) ||
              (c >= 0x007F && c <= 0x0084) ||
              (c >= 0x0086 && c <= 0x009F)) {
            // These are the XML 1.1 restricted characters, written as decimal references: 0x01
            // becomes &#1; and 0x7F becomes &#127;. Tab, line feed, carriage return and 0x85 fall
            // outside the ranges and pass through unchanged.
            out.append("&#").append((int) c).append(';');
            break;
          }
          // Handle high surrogate and low surrogate for proper Unicode support
          if (Character.isHighSurrogate(c) && i + 1 < str.length() && Character.isLowSurrogate(str.charAt(i + 1))) {
            // A valid surrogate pair is copied whole, and the extra increment skips its low half;
            // a lone high or low surrogate falls through the else branch and is dropped.
            out.append(c);
            out.append(str.charAt(++i));
          } else if (!Character.isSurrogate(c)) {
            out.append(c);
          }
          break;
      }
    }
    return out.toString();
  }

  /**
   * Converts a list to JSON array format
   */
  public static String convertListToJson(List<?> list) {
    // A null list yields "[]". Items are joined with commas in list order.
    if (list == null) return "[]";

    StringBuilder json = new StringBuilder();
    json.append("[");
    boolean first = true;
    for (Object item : list) {
      if (!first) json.append(",");

      // Maps recurse through convertMapToJson, strings are escaped and quoted, and numbers and
      // booleans are written bare.
      if (item instanceof Map) {
        json.append(convertMapToJson((Map<?, ?>) item));
      } else if (item instanceof String) {
        json.append("\"").append(escapeJsonString((String) item)).append("\"");
      } else if (item instanceof Number || item instanceof Boolean) {
        json.append(item);
      } else {
        // Any other item, including null and a nested List, is written as String.valueOf inside
        // quotes without escaping, so null becomes "null" as a string and a list of 1 and 2
        // becomes "[1, 2]".
        json.append("\"").append(String.valueOf(item)).append("\"");
      }

      first = false;
    }
    json.append("]");
    return json.toString();
  }

  /**
   * Converts a Map to JSON without depending on an external JSON library
   */
  public static String convertMapToJson(Map<?, ?> map) {
    // A null map yields "{}". Entries come out in the map's own iteration order, which for a
    // HashMap is not the insertion order.
    if (map == null) return "{}";

    StringBuilder json = new StringBuilder();
    json.append("{");
    boolean first = true;

    for (Map.Entry<?, ?> entry : map.entrySet()) {
      if (!first) json.append(",");

      // Keys of any type are turned into text with String.valueOf and then escaped, so an Integer
      // key 3 becomes "3".
      String key = String.valueOf(entry.getKey());
      Object value = entry.getValue();

      json.append("\"").append(escapeJsonString(key)).append("\":");

      if (value instanceof String) {
        json.append("\"").append(escapeJsonString((String) value)).append("\"");
      } else if (value instanceof Number || value instanceof Boolean) {
        json.append(value);
      } else if (value instanceof List) {
        json.append(convertListToJson((List<?>) value));
      } else if (value instanceof Map) {
        json.append(convertMapToJson((Map<?, ?>) value));
      } else if (value == null) {
        // A null value is written as JSON null, unlike convertListToJson, which writes a null item
        // as a quoted string; any other unknown type is stringified, then escaped and quoted.
        json.append("null");
      } else {
        json.append("\"").append(escapeJsonString(String.valueOf(value))).append("\"");
      }

      first = false;
    }

    json.append("}");
    return json.toString();
  }

  /**
   * Reads the current row into a map keyed by lowercase column name
   */
  public static Map<String, Object> readRow(ResultSet rs, ResultSetMetaData metaData, int columnCount)
      throws SQLException {
    // Keys are the lowercased column names, so a query returning two columns both named id keeps
    // one key, holding the value of the later column.
    Map<String, Object> row = new HashMap<String, Object>();

    for (int i = 1; i <= columnCount; i++) {
      // Columns are read from 1 to columnCount in order, and binary values are converted before
      // storing.
      String columnName = metaData.getColumnName(i);
      Object value = rs.getObject(i);

      // Handle BLOB/binary data
      if (value instanceof java.sql.Blob) {
        java.sql.Blob blob = (java.sql.Blob) value;
        // The whole blob is read into memory, with its length cast to int, and stored as a Base64
        // string; a byte[] value gets the same encoding, and all other objects are stored as the
        // driver returns them.
        byte[] bytes = blob.getBytes(1, (int) blob.length());
        value = Base64.getEncoder().encodeToString(bytes);
      } else if (value instanceof byte[]) {
        byte[] bytes = (byte[]) value;
        value = Base64.getEncoder().encodeToString(bytes);
      }

      // Store with lowercase column name
      row.put(columnName.toLowerCase(), value);
    }
    return row;
  }

  /**
   * Converts ResultSet to List of Maps
   */
  public static List<Map<String, Object>> resultSetToList(ResultSet rs) throws SQLException {
    // Reads every remaining row into memory with no deadline check, so it suits only results known
    // to be small.
    List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();

    // Column metadata is fetched once and reused for every row instead of being looked up per row.
    while (rs.next()) {
      results.add(readRow(rs, metaData, columnCount));
    }

    return results;
  }

  /**
   * A deadline of 0 disables the check. Subtracting before comparing keeps the test correct even
   * when System.nanoTime values wrap past Long.MAX_VALUE, and the SQLTimeoutException it throws is
   * one that isQueryTimeout recognises.
   */
  public static void checkReadDeadline(long deadline) throws SQLTimeoutException {
    if (deadline != 0 && System.nanoTime() - deadline > 0) {
      throw new SQLTimeoutException("The read passed the query time limit");
    }
  }

  /**
   * Appends a JSON array of row objects to json and returns the number of rows written; an empty
   * result yields "[]" and 0.
   */
  public static int appendResultSetJson(ResultSet rs, StringBuilder json, long deadline) throws SQLException {
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();
    int rowCount = 0;

    json.append("[");
    while (rs.next()) {
      // The deadline is checked only after rs.next has returned, so a fetch that blocks is not cut
      // short here; it is left to the statement's own query timeout.
      checkReadDeadline(deadline);
      if (rowCount > 0) json.append(",");

      json.append(convertMapToJson(readRow(rs, metaData, columnCount)));
      rowCount++;
    }
    json.append("]");

    return rowCount;
  }

  /**
   * Converts ResultSet to JSON array
   * Manually constructs JSON with lowercase keys, escaped strings, and Base64-encoded BLOBs
   */
  public static String resultSetToJsonArray(ResultSet rs) throws SQLException {
    // Passing deadline 0 means rows are read with no time limit.
    StringBuilder json = new StringBuilder();
    appendResultSetJson(rs, json, 0);
    return json.toString();
  }

  /**
   * Appends one <myTable> element per row with no XML declaration or wrapper and returns the row
   * count; an empty result appends nothing and returns 0.
   */
  public static int appendResultSetXml(ResultSet rs, StringBuilder xml, long deadline) throws SQLException {
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();
    int rowCount = 0;

    // Same deadline rule as the JSON writer: checked after each successful rs.next, before the row
    // is written.
    while (rs.next()) {
      checkReadDeadline(deadline);
      xml.append("<myTable>");

      for (int i = 1; i <= columnCount; i++) {
        String columnName = metaData.getColumnName(i).toLowerCase();
        String columnType = metaData.getColumnTypeName(i).toUpperCase();

        Object value = rs.getObject(i);

        // Handle binary data
        if (value instanceof java.sql.Blob || "BLOB".equals(columnType) || "IMAGE".equals(columnType)) {
          // A column counts as binary when the driver returns a Blob or its type name is BLOB or
          // IMAGE; the value is then read again through getBlob, and a null blob gives an empty
          // element.
          java.sql.Blob blob = rs.getBlob(i);
          String base64 = "";
          if (blob != null) {
            byte[] bytes = blob.getBytes(1, (int) blob.length());
            base64 = Base64.getEncoder().encodeToString(bytes);
          }
          xml.append("<").append(columnName).append(">")
             .append(base64).append("</").append(columnName).append(">");
        } else {
          // SQL NULL and an empty string both become an empty element; other values use toString
          // and then escapeXmlString.
          String field = value != null ? value.toString() : "";
          field = escapeXmlString(field);
          xml.append("<").append(columnName).append(">")
             .append(field).append("</").append(columnName).append(">");
        }
      }

      xml.append("</myTable>");
      rowCount++;
    }

    return rowCount;
  }

  /**
   * Converts ResultSet to XML format
   * Manually constructs XML with lowercase tags and escaped text (NO XML declaration or root wrapper)
   */
  public static String resultSetToXml(ResultSet rs) throws SQLException {
    // deadline 0 means no time limit, and the result has no declaration or root element.
    StringBuilder xml = new StringBuilder();
    appendResultSetXml(rs, xml, 0);
    return xml.toString();
  }

  /**
   * Null writes nothing. A StringBuilder is copied out in 8192-character chunks through one reused
   * buffer: a 20000-character body goes out as 8192, 8192 and 3616 characters. Anything else is
   * written once as String.valueOf.
   */
  public static void writeResponse(Object response, Writer out) throws IOException {
    if (response == null) {
      return;
    }
    if (!(response instanceof StringBuilder)) {
      out.write(String.valueOf(response));
      return;
    }

    // Stream large responses in chunks so we never need a second equally-sized String.
    StringBuilder text = (StringBuilder) response;
    char[] buffer = new char[8192];
    for (int start = 0; start < text.length(); start += buffer.length) {
      int end = Math.min(text.length(), start + buffer.length);
      text.getChars(start, end, buffer, 0);
      out.write(buffer, 0, end - start);
    }
  }

  /**
   * Creates JSON success response
   * Security: Standardized response format for consistency
   */
  public static String createJSONSuccessResponse(Map<String, Object> data) {
    // Always contains success true and the current epoch milliseconds; the data member is present
    // only when data is non-null and non-empty.
    StringBuilder json = new StringBuilder();
    json.append("{");
    json.append("\"success\":true,");
    json.append("\"timestamp\":").append(System.currentTimeMillis());
    if (data != null && !data.isEmpty()) {
      json.append(",\"data\":");
      json.append(convertMapToJson(data));
    }
    json.append("}");
    return json.toString();
  }

  /**
   * Creates JSON error response
   * Security: Standardized response format for consistency
   */
  public static String createJSONErrorResponse(String errorId, String message) {
    // A null errorId or message is written as an empty string, because escapeJsonString maps null
    // to "".
    StringBuilder json = new StringBuilder();
    json.append("{");
    json.append("\"success\":false,");
    json.append("\"timestamp\":").append(System.currentTimeMillis());
    json.append(",\"error\":{");
    json.append("\"id\":\"").append(escapeJsonString(errorId)).append("\",");
    json.append("\"message\":\"").append(escapeJsonString(message)).append("\"");
    json.append("}");
    json.append("}");
    return json.toString();
  }

  /**
   * Creates XML error response
   * Security: Standardized response format for consistency
   */
  public static String createXMLErrorResponse(String errorId, String message) {
    // The result starts with an XML 1.0 declaration and keeps the code and message in separate
    // errorcode and errormsg elements.
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xml.append("<results><error>");
    xml.append("<errorcode>").append(escapeXmlString(errorId)).append("</errorcode>");
    xml.append("<errormsg>").append(escapeXmlString(message)).append("</errormsg>");
    xml.append("</error></results>");
    return xml.toString();
  }

  /**
   * Parses and validates responsetype parameter
   * Automatically detects legacy "dojson" header for backward compatibility
   * Security: Validates input against whitelist
   */
  public static String parseResponseType(HttpServletRequest request) {
    // Only json, xml, rawjson and rawxml are accepted, after lowercasing and trimming, so " JSON "
    // gives "json"; any other value is ignored, not rejected.
    String responsetype = request.getParameter("responsetype");

    // Validate responsetype parameter if provided
    if (responsetype != null && !responsetype.isEmpty()) {
      responsetype = responsetype.toLowerCase().trim();
      if ("json".equals(responsetype) || "xml".equals(responsetype) ||
          "rawjson".equals(responsetype) || "rawxml".equals(responsetype)) {
        return responsetype;
      }
    }

    // Backward compatibility: check for legacy "dojson" header
    String dojsonHeader = request.getHeader("dojson");
    // The mere presence of the dojson header selects rawjson, whatever its value, even an empty
    // one; it is consulted only when the parameter is missing or not recognised.
    if (dojsonHeader != null) {
      return "rawjson";
    }

    // With no usable parameter and no dojson header, the raw XML form is used.
    return "rawxml"; // Default
  }

  /**
   * Tells whether the request came through CloudFront, from the CloudFront id or Via header.
   */
  public static boolean viaCloudFront(String amzCfId, String via) {
    // True when the id header is present and not blank, or when the Via header contains
    // "cloudfront" in any letter case; a null Via header alone gives false.
    return (amzCfId != null && !amzCfId.trim().isEmpty()) || (via != null && via.toLowerCase().contains("cloudfront"));
  }

  /**
   * Returns the timeout for one SELECT.
   * CDN requests default to 110 seconds.
   * Direct requests default to 300 seconds.
   * The optional eac.b2.queryTimeoutSeconds property (10 to 300) overrides both.
   */
  public static int queryTimeoutSeconds(boolean viaCdn) {
    // An unset property becomes "", and parseInt throws on it; that exception, like any other
    // parse failure, is swallowed so the default applies.
    try {
      int seconds = Integer.parseInt(
          System.getProperty("eac.b2.queryTimeoutSeconds", "").trim());
      // The override wins only inside 10..300 seconds: "60" gives 60, while "5" or "600" are
      // ignored and the CDN or direct default is used.
      if (seconds >= 10 && seconds <= DEFAULT_QUERY_TIMEOUT_SECONDS) {
        return seconds;
      }
    } catch (Exception e) {
    }
    return viaCdn ? CDN_QUERY_TIMEOUT_SECONDS : DEFAULT_QUERY_TIMEOUT_SECONDS;
  }

  /**
   * Does this failure mean the query timed out?
   * Recognizes timeout exceptions, error code 1013 and the SQL states 57014 / HY008 / HYT00,
   * and falls back to measuring elapsed time so a timeout on any driver is still caught as a timeout.
   */
  public static boolean isQueryTimeout(SQLException e, long startedAt, int timeoutSeconds) {
    // Walks the whole chain from getNextException, so a timeout reported as a chained exception is
    // still found.
    for (SQLException error = e; error != null; error = error.getNextException()) {
      String state = error.getSQLState();
      if (error instanceof java.sql.SQLTimeoutException
          || error.getErrorCode() == 1013
          || "57014".equals(state) || "HY008".equals(state) || "HYT00".equals(state)) {
        return true;
      }
    }
    // The multiplication is done in long because 300 seconds is 300000000000 nanoseconds, beyond
    // int; with a 110-second limit, any SQL failure at or after 110000000000 ns since startedAt
    // counts as a timeout.
    return System.nanoTime() - startedAt >= timeoutSeconds * 1000000000L;
  }

  /**
   * Sets up an error result with status code, error id and a response body in the requested format.
   */
  public static Map<String, Object> errorResult(Map<String, Object> result, int statusCode,
      String errorId, String message, boolean includeMetadata, String format) {
    // Fills and returns the same map it was given, so callers can return errorResult(...)
    // directly.
    result.put("statusCode", statusCode);
    result.put("errorId", errorId);
    if (includeMetadata) {
      // With metadata, only format "xml" gives the XML error document; any other format gets the
      // JSON one.
      result.put("response", "xml".equals(format)
          ? createXMLErrorResponse(errorId, message)
          : createJSONErrorResponse(errorId, message));
    } else {
      // Without metadata the body is an empty success-shaped result, "[]" for json and an empty
      // DocumentElement otherwise, so raw callers read the failure from statusCode and errorId
      // rather than from the body.
      result.put("response", format.equals("json") ? "[]"
          : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DocumentElement />");
    }
    return result;
  }

  /**
   * Executes SQL query and returns result as a map. Direct requests default to the five-minute timeout.
   */
  public static Map<String, Object> executeQuery(String sqlQuery, String responseType) {
    // Uses queryTimeoutSeconds(false), which gives 300 seconds unless the system property sets
    // another value from 10 to 300.
    return executeQuery(sqlQuery, responseType, queryTimeoutSeconds(false));
  }

  /**
   * Executes one SQL statement and returns JSON or XML.
   * The timeout covers both running the query and reading rows.
   * Ordinary query errors still return to the tool so it can show a normal message.
   */
  public static Map<String, Object> executeQuery(String sqlQuery, String responseType, int timeoutSeconds) {
    // Raw types get bare arrays or elements, while json and xml wrap them with success, timestamp
    // and rowCount fields.
    boolean includeMetadata = "json".equals(responseType) || "xml".equals(responseType);
    // Stripping "raw" maps rawjson to json and rawxml to xml. This runs outside the try, so a null
    // responseType throws NullPointerException to the caller instead of giving an error result.
    String format = responseType.replace("raw", "").toLowerCase();

    Map<String, Object> result = new HashMap<String, Object>();
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    StringBuilder body = null;
    // startedAt is taken before validation, so the shared deadline and the elapsed-time timeout
    // test both measure from the call's start.
    long startedAt = System.nanoTime();

    try {
      // The three checks run before a connection is taken, so a rejected statement never reaches
      // the database; each returns status 400.
      if (sqlQuery == null || sqlQuery.isEmpty()) {
        return errorResult(result, 400, "QUERY_REQUIRED", "SQL query is required", includeMetadata, format);
      }

      if (sqlQuery.length() > MAX_QUERY_LENGTH) {
        return errorResult(result, 400, "QUERY_TOO_LONG", "SQL query too long. Maximum length is " + MAX_QUERY_LENGTH + " characters", includeMetadata, format);
      }

      if (!isSQLInjectionSafe(sqlQuery)) {
        return errorResult(result, 400, "SQL_INJECTION_DETECTED", "SQL query contains potentially dangerous content", includeMetadata, format);
      }

      // The connection comes from the platform's default pool and is handed back in the finally
      // block with releaseDefaultConnection instead of being closed.
      conn = ConnectionManager.getDefaultConnection();
      stmt = conn.createStatement();
      // Limits how long the driver lets the query run.
      stmt.setQueryTimeout(timeoutSeconds);
      // Fetch rows in batches so large tables use less memory.
      stmt.setFetchSize(FETCH_SIZE);

      // The query and row reading share one deadline.
      long deadline = startedAt + timeoutSeconds * 1000000000L;
      // The read deadline counts from startedAt, so execution time uses up reading time: with 300
      // seconds and a query that takes 250, rows must finish within the remaining 50.
      String upperSQL = sqlQuery.toUpperCase().trim();

      // Only the first word decides between a result set and an update count; the upper-cased copy
      // is used for routing, while the driver gets the statement as written.
      if (upperSQL.startsWith("SELECT")) {
        rs = stmt.executeQuery(sqlQuery);
        body = new StringBuilder();

        // Rows are written first and the wrapper inserted at index 0 afterwards, because the row
        // count is known only once reading ends; inserting shifts the whole buffer once.
        if ("xml".equals(format)) {
          int rowCount = appendResultSetXml(rs, body, deadline);
          if (includeMetadata) {
            // With metadata the XML reads results, rowCount, then data holding the myTable rows;
            // the raw form wraps the rows in results alone.
            body.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results><rowCount>" + rowCount + "</rowCount><data>");
            body.append("</data></results>");
          } else {
            body.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
            body.append("</results>");
          }
        } else {
          // Raw JSON returns only the row array; with metadata the array is placed under
          // data.results next to data.rowCount.
          int rowCount = appendResultSetJson(rs, body, deadline);
          if (includeMetadata) {
            // Produces the same shape as createJSONSuccessResponse but is written by hand around
            // the streamed rows; rowCount goes into the result map only on this JSON path, not for
            // XML.
            body.insert(0, "{\"success\":true,\"timestamp\":" + System.currentTimeMillis() + ",\"data\":{\"rowCount\":" + rowCount + ",\"results\":");
            body.append("}}");
            result.put("rowCount", rowCount);
          }
        }

        // The StringBuilder itself is stored rather than a String, so writeResponse can stream it
        // in chunks without a second full-size copy.
        result.put("response", body);
      } else {
        // Any accepted statement not starting with SELECT, after trimming, goes through
        // executeUpdate, and its affected-row count is the only data returned.
        int rowsAffected = stmt.executeUpdate(sqlQuery);

        if ("xml".equals(format)) {
          if (includeMetadata) {
            StringBuilder xmlResponse = new StringBuilder();
            xmlResponse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xmlResponse.append("<results>");
            xmlResponse.append("<rowCount>").append(rowsAffected).append("</rowCount>");
            xmlResponse.append("<data></data>");
            xmlResponse.append("</results>");
            result.put("response", xmlResponse.toString());
          } else {
            result.put("response", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DocumentElement />");
          }
        } else {
          if (includeMetadata) {
            Map<String, Object> responseData = new HashMap<String, Object>();
            responseData.put("rowCount", rowsAffected);
            responseData.put("results", new ArrayList<Map<String, Object>>());
            result.put("response", createJSONSuccessResponse(responseData));
            result.put("rowCount", rowsAffected);
          } else {
            result.put("response", "[]");
          }
        }
      }

      // Status 200 is set only after the body is stored; every earlier return carries a 400 or 500
      // code from errorResult.
      result.put("statusCode", 200);
      return result;

    } catch (SQLException e) {
      // Timeouts from the driver, from checkReadDeadline, or judged from elapsed time get
      // QUERY_TIMEOUT; other SQL errors return the driver's message under SQL_EXECUTION_ERROR.
      if (isQueryTimeout(e, startedAt, timeoutSeconds)) {
        System.err.println("EAC executeQuery: QUERY_TIMEOUT after "
            + (System.nanoTime() - startedAt) / 1000000L + " ms");
        return errorResult(result, 500, "QUERY_TIMEOUT",
            "The query did not finish within " + timeoutSeconds + " seconds", includeMetadata, format);
      }
      return errorResult(result, 500, "SQL_EXECUTION_ERROR", "Error executing SQL query: " + e.getMessage(), includeMetadata, format);
    } catch (OutOfMemoryError e) {
      // Dropping the partly built body and clearing the result map lets that memory be reclaimed
      // before the small error response is created.
      body = null;
      result.clear();
      System.err.println("EAC executeQuery: RESULT_TOO_LARGE after "
          + (System.nanoTime() - startedAt) / 1000000L + " ms");
      return errorResult(result, 500, "RESULT_TOO_LARGE",
          "The result was too large for the Learn server's memory", includeMetadata, format);
    } catch (Exception e) {
      // Non-SQL exceptions include the exception message in the error text.
      return errorResult(result, 500, "INTERNAL_ERROR", "Internal error: " + e.getMessage(), includeMetadata, format);
    } catch (Throwable e) {
      // Other errors clear the partial result the same way, log only the class name, and return a
      // generic message without detail.
      body = null;
      result.clear();
      System.err.println("EAC executeQuery: " + e.getClass().getName());
      return errorResult(result, 500, "INTERNAL_ERROR", "Internal error", includeMetadata, format);
    } finally {
      // Cleanup runs in reverse order of creation, and close errors are ignored so they cannot
      // replace the result already chosen.
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          // Ignore
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          // Ignore
        }
      }
      if (conn != null) {
        try {
          // Releasing hands the connection back to the platform's pool; any failure here is
          // ignored.
          ConnectionManager.releaseDefaultConnection(conn);
        } catch (Exception e) {
          // Ignore
        }
      }
    }
  }

  /**
   * Checks license with EAC licensing API
   */
  public static String checkLicense(HttpServletRequest request, String eacVersion, String bbVersion, String username) {
    try {
      // The endpoint is this server's api.jsp URL, and its token is the hash of that URL's host
      // name, so the license service sees the same pair the browser page sends.
      String endpoint = getPath(request, "/api.jsp");
      String token = generateLicenseToken(endpoint);

      if (token == null) {
        return null;
      }

      // Version and username fields are sent only when non-empty; endpoint and token are always
      // present.
      Map<String, Object> requestBody = new HashMap<String, Object>();
      requestBody.put("endpoint", endpoint);
      requestBody.put("token", token);
      if (eacVersion != null && !eacVersion.isEmpty()) {
        requestBody.put("eacVersion", eacVersion);
      }
      if (bbVersion != null && !bbVersion.isEmpty()) {
        requestBody.put("bbVersion", bbVersion);
      }
      if (username != null && !username.isEmpty()) {
        requestBody.put("username", username);
      }

      // Read URL from env.json (required)
      String licenseCheckUrl = getEnvConfigValue(request.getServletContext(), "LICENSE_CHECK_URL", null);
      // Without LICENSE_CHECK_URL in env.json nothing is sent and null is returned.
      if (licenseCheckUrl == null) {
        return null;
      }

      // External service call - use Java's HttpURLConnection
      URL url = new URL(licenseCheckUrl);
      // The request is a JSON POST with 10-second connect and read timeouts, so an unreachable
      // service fails within about 10 seconds per stage instead of blocking the request thread.
      java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);

      try (java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(conn.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8)) {
        writer.write(convertMapToJson(requestBody));
        writer.flush();
      }

      // Any status other than 200 returns null without reading the body.
      int responseCode = conn.getResponseCode();
      if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
        return null;
      }

      // Lines are joined without line breaks, which does not change the meaning of a JSON body.
      StringBuilder response = new StringBuilder();
      try (java.io.BufferedReader reader = new java.io.BufferedReader(
          new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
      }
      
      JSONParser parser = new JSONParser();
      // A body that is not a JSON object fails here with a parse or cast exception, and the catch
      // below returns null.
      JSONObject jsonResponse = (JSONObject) parser.parse(response.toString());
      
      Object licenseObj = jsonResponse.get("license");
      if (licenseObj == null) {
        return null;
      }
      
      // Boolean true or false become "true" or "false", a string is returned as is, and other
      // types use toString, so a number 1 gives "1".
      if (licenseObj instanceof Boolean) {
        return ((Boolean) licenseObj) ? "true" : "false";
      } else if (licenseObj instanceof String) {
        return (String) licenseObj;
      }
      
      return licenseObj.toString();
      
    } catch (Exception e) {
      // null therefore means either a failure at any step or a response with no license field.
      System.err.println("Error checking license: " + e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Registers a license with EAC licensing API
   * Same as checkLicense but includes the license key
   */
  public static String registerLicense(HttpServletRequest request, String licenseKey, String eacVersion, String bbVersion, String username) {
    try {
      // Follows the same steps as checkLicense, posting to LICENSE_REGISTER_URL and adding the
      // license key.
      String endpoint = getPath(request, "/api.jsp");
      String token = generateLicenseToken(endpoint);

      if (token == null) {
        return null;
      }

      Map<String, Object> requestBody = new HashMap<String, Object>();
      requestBody.put("endpoint", endpoint);
      requestBody.put("token", token);
      // licenseKey is always added, even when null, so convertMapToJson sends it as JSON null.
      requestBody.put("licenseKey", licenseKey);
      if (eacVersion != null && !eacVersion.isEmpty()) {
        requestBody.put("eacVersion", eacVersion);
      }
      if (bbVersion != null && !bbVersion.isEmpty()) {
        requestBody.put("bbVersion", bbVersion);
      }
      if (username != null && !username.isEmpty()) {
        requestBody.put("username", username);
      }

      // Read URL from env.json (required)
      String licenseRegisterUrl = getEnvConfigValue(request.getServletContext(), "LICENSE_REGISTER_URL", null);
      // Without LICENSE_REGISTER_URL in env.json nothing is sent and null is returned.
      if (licenseRegisterUrl == null) {
        return null;
      }

      // External service call - use Java's HttpURLConnection
      URL url = new URL(licenseRegisterUrl);
      java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setDoOutput(true);
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);

      try (java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(conn.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8)) {
        writer.write(convertMapToJson(requestBody));
        writer.flush();
      }

      int responseCode = conn.getResponseCode();
      if (responseCode != java.net.HttpURLConnection.HTTP_OK) {
        return null;
      }

      StringBuilder response = new StringBuilder();
      try (java.io.BufferedReader reader = new java.io.BufferedReader(
          new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          response.append(line);
        }
      }
      
      JSONParser parser = new JSONParser();
      JSONObject jsonResponse = (JSONObject) parser.parse(response.toString());
      
      Object licenseObj = jsonResponse.get("license");
      if (licenseObj == null) {
        return null;
      }
      
      if (licenseObj instanceof Boolean) {
        return ((Boolean) licenseObj) ? "true" : "false";
      } else if (licenseObj instanceof String) {
        return (String) licenseObj;
      }
      
      // Non-boolean, non-string license values are returned as their toString text, as in
      // checkLicense.
      return licenseObj.toString();
      
    } catch (Exception e) {
      System.err.println("Error registering license: " + e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Shared factory for obtaining and releasing the PageContext of each request.
   */
  private static final JspFactory _jspxFactory =
          JspFactory.getDefaultFactory();

  private static Map<String, Long> _jspx_dependants;

  static {
    // Maps each included file and tag library descriptor to a timestamp; the JSP runtime reads
    // these entries through getDependants to tell when the page's sources have changed.
    _jspx_dependants = new HashMap<String, Long>(3);
    _jspx_dependants.put("/WEB-INF/config/taglibs/bbUI.tld", Long.valueOf(1793833916022L));
    _jspx_dependants.put("/WEB-INF/util.jspf", Long.valueOf(1793833916014L));
    _jspx_dependants.put("/WEB-INF/config/taglibs/bbData.tld", Long.valueOf(1793833916014L));
  }

  private static final Set<String> _jspx_imports_packages;

  private static final Set<String> _jspx_imports_classes;

  static {
    // Package imports reported to the JSP runtime through getPackageImports; the LinkedHashSet
    // keeps them in insertion order.
    _jspx_imports_packages = new LinkedHashSet<String>(48);
    _jspx_imports_packages.add("java.sql");
    _jspx_imports_packages.add("javax.crypto");
    _jspx_imports_packages.add("blackboard.db");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("blackboard.persist.user");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("blackboard.platform.vxi.persist.impl");
    _jspx_imports_packages.add("blackboard.persist.gradebook.impl");
    _jspx_imports_packages.add("blackboard.platform.session");
    _jspx_imports_packages.add("java.nio");
    _jspx_imports_packages.add("blackboard.persist");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("java.util.zip");
    _jspx_imports_packages.add("blackboard.util");
    _jspx_imports_packages.add("java.nio.charset");
    _jspx_imports_packages.add("java.security.spec");
    _jspx_imports_packages.add("blackboard.data.gradebook");
    _jspx_imports_packages.add("blackboard.platform.plugin");
    _jspx_imports_packages.add("org.json.simple");
    _jspx_imports_packages.add("java.net");
    _jspx_imports_packages.add("java.util.regex");
    _jspx_imports_packages.add("blackboard.platform.log");
    _jspx_imports_packages.add("blackboard.persist.gradebook");
    _jspx_imports_packages.add("blackboard.platform.config");
    _jspx_imports_packages.add("blackboard.platform.filesystem");
    _jspx_imports_packages.add("blackboard.data.gradebook.impl");
    _jspx_imports_packages.add("blackboard.platform.persistence");
    _jspx_imports_packages.add("java.security");
    _jspx_imports_packages.add("blackboard.platform.vxi.data");
    _jspx_imports_packages.add("blackboard.persist.user.impl");
    _jspx_imports_packages.add("blackboard.xml");
    _jspx_imports_packages.add("blackboard.base");
    _jspx_imports_packages.add("blackboard.platform.context.impl");
    _jspx_imports_packages.add("blackboard.platform.context");
    _jspx_imports_packages.add("javax.crypto.spec");
    _jspx_imports_packages.add("blackboard.persist.course");
    _jspx_imports_packages.add("blackboard.platform.plugin.impl");
    _jspx_imports_packages.add("blackboard.platform");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("java.lang");
    _jspx_imports_packages.add("java.text");
    _jspx_imports_packages.add("java.io");
    _jspx_imports_packages.add("blackboard.data.user");
    _jspx_imports_packages.add("blackboard.data.course");
    _jspx_imports_packages.add("org.json.simple.parser");
    _jspx_imports_packages.add("blackboard.data.content");
    _jspx_imports_packages.add("blackboard.platform.db");
    _jspx_imports_packages.add("blackboard.platform.vxi.service");
  }

  static {
    // Single-class imports reported through getClassImports.
    _jspx_imports_classes = new LinkedHashSet<String>(3);
    _jspx_imports_classes.add("java.util.Base64");
    _jspx_imports_classes.add("java.util.Properties");
    _jspx_imports_classes.add("java.security.MessageDigest");
  }

  @Override
  public Map<String, Long> getDependants() {
    return _jspx_dependants;
  }

  @Override
  public Set<String> getPackageImports() {
    return _jspx_imports_packages;
  }

  @Override
  public Set<String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Both fields are volatile so the double-checked locking in the two getters below publishes a
   * fully built object to other threads.
   */
  private volatile ExpressionFactory _el_expressionfactory;
  private volatile InstanceManager _jsp_instancemanager;

  public ExpressionFactory _jsp_getExpressionFactory() {
    // Created lazily once per servlet instance: the outer null test skips the lock on later calls,
    // and the inner test inside the lock stops two first callers from both creating it.
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  public InstanceManager _jsp_getInstanceManager() {
    // Same lazy, locked, create-once pattern; the instance manager is used when tags are released.
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  /**
   * One pool per tag name and attribute set, which lets handlers be reused across requests instead
   * of being created for each one.
   */
  private TagHandlerPool _005fjspx_005ftagPool_005fbbData_005fcontext_0026_005fid;
  private TagHandlerPool _005fjspx_005ftagPool_005fbbUI_005fdocTemplate;
  private TagHandlerPool _005fjspx_005ftagPool_005fbbUI_005fbreadcrumbBar_0026_005fhandle_005fenvironment;
  private TagHandlerPool _005fjspx_005ftagPool_005fbbUI_005fbreadcrumb;
  private TagHandlerPool _005fjspx_005ftagPool_005fbbUI_005ftitleBar_0026_005ficonUrl;

  @Override
  public void _jspInit() {
    // Pools must exist before any request is served; _jspDestroy releases the same five.
    _005fjspx_005ftagPool_005fbbData_005fcontext_0026_005fid = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fbbUI_005fdocTemplate = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fbbUI_005fbreadcrumbBar_0026_005fhandle_005fenvironment = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fbbUI_005fbreadcrumb = TagHandlerPool.getTagHandlerPool(getServletConfig());
    _005fjspx_005ftagPool_005fbbUI_005ftitleBar_0026_005ficonUrl = TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  @Override
  public void _jspDestroy() {
    // Releases every pooled handler when the servlet is taken out of service.
    _005fjspx_005ftagPool_005fbbData_005fcontext_0026_005fid.release();
    _005fjspx_005ftagPool_005fbbUI_005fdocTemplate.release();
    _005fjspx_005ftagPool_005fbbUI_005fbreadcrumbBar_0026_005fhandle_005fenvironment.release();
    _005fjspx_005ftagPool_005fbbUI_005fbreadcrumb.release();
    _005fjspx_005ftagPool_005fbbUI_005ftitleBar_0026_005ficonUrl.release();
  }

  /**
   * Runs once per request: method check, page context setup, access checks, reading the license
   * settings, then rendering the page through the nested context, template, breadcrumb and title
   * bar tags.
   */
  @Override
  public void _jspService(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException {

    final String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD are served, except that error dispatches pass whatever their method;
    // any other method gets 405 with no body rendered.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && !DispatcherType.ERROR.equals(request.getDispatcherType())) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET, POST or HEAD. Jasper also permits OPTIONS");
      return;
    }

    final PageContext pageContext;
    HttpSession session = null;
    final ServletContext application;
    final javax.servlet.ServletConfig config;
    JspWriter out = null;
    final Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html;charset=UTF-8");
      // error.jsp is the error page, a session is used, and output is buffered in 8192 bytes with
      // autoflush, so an exception raised before the buffer fills can still be replaced by the
      // error page.
      pageContext = _jspxFactory.getPageContext(this, request, response,
                  "error.jsp", true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n\n\n\n");
      out.write("\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');
    // Security: only requests with a referrer from an authenticated, non-guest system administrator get the page
    String myReferrer = request.getHeader("referer");
    // A missing or empty Referer header throws, and the outer catch hands the exception to the
    // error page before anything reaches the client.
    if (myReferrer == null || myReferrer.equals("")) {
      throw new RuntimeException("Error referrer");
    }

    ContextManager ctxMgr = (ContextManager) BbServiceManager.lookupService(ContextManager.class);
    BbSession bbSession = ctxMgr.getContext().getSession();
    // The guest test upper-cases the user name, so Guest or guest is refused like GUEST; all three
    // checks throw the same message, so the error page cannot tell them apart.
    if (!bbSession.isAuthenticated() || bbSession.getUserName().toUpperCase().equals("GUEST")) {
      throw new RuntimeException("Error referrer");
    }
    // Security: Check sys admin role
    if (ctxMgr.getContext().getUser().getSystemRole() != User.SystemRole.SYSTEM_ADMIN) {
      // Only users whose system role is exactly SYSTEM_ADMIN continue past this point.
      throw new RuntimeException("Error referrer");
    }

    String pgId = "ea";
    String pgHandle = "eacvis";
    PlugInManager pgm = (PlugInManager) BbServiceManager.lookupService(PlugInManager.class);
    // The building block is looked up by vendor id and handle.
    PlugIn pg = pgm.getPlugIn(pgId, pgHandle);

    pg.getVersion().toString();
    // The version comes from env.json, not from the plugin record, and falls back to 0.0.0.
    String eacVersion = getVersion(application);
    ConfigurationService configService = (ConfigurationService) BbServiceManager.lookupService(ConfigurationService.class);
    // The platform version string is read from the configuration service for the license request.
    String bbVersion = configService.getBbProperty("bbconfig.version.number");
    String username = bbSession.getUserName();
    Id userId = bbSession.getUserId();
    // Takes the second underscore-separated part of the external id: "_123_1" splits into "",
    // "123" and "1", giving "123"; an id without an underscore would throw
    // ArrayIndexOutOfBoundsException.
    String uid = userId.toExternalString().split("_")[1];

    // Get endpoint URL for license checking
    String endpoint = getPath(request, "/api.jsp");
    // The endpoint and its token are computed on the server and written into the page, because the
    // browser needs the same pair the license service expects.
    String token = generateLicenseToken(endpoint);
    if (token == null) {
      throw new RuntimeException("Token generation failed");
    }

    // Read API URLs from env.json (required)
    String licenseCheckUrl = getEnvConfigValue(application, "LICENSE_CHECK_URL", null);
    // Each lookup reads env.json again. Both URLs must be present, otherwise the page fails before
    // any markup after the access checks is written.
    String licenseRegisterUrl = getEnvConfigValue(application, "LICENSE_REGISTER_URL", null);

    if (licenseCheckUrl == null || licenseRegisterUrl == null) {
      throw new RuntimeException("Required configuration values missing from env.json: LICENSE_CHECK_URL and LICENSE_REGISTER_URL are required");
    }

      // Markup written from here on is buffered until the page completes or the buffer fills; the
      // failures above therefore reach the error page with clean output.
      out.write("\n\n\n\n");
      //  bbData:context
      ContextTag _jspx_th_bbData_005fcontext_005f0 = (ContextTag) _005fjspx_005ftagPool_005fbbData_005fcontext_0026_005fid.get(ContextTag.class);
      // The reused flag becomes true only after the tag completes normally; otherwise releaseTag
      // in the finally disposes of the handler instead of returning it to the pool.
      boolean _jspx_th_bbData_005fcontext_005f0_reused = false;
      try {
        _jspx_th_bbData_005fcontext_005f0.setPageContext(_jspx_page_context);
        _jspx_th_bbData_005fcontext_005f0.setParent(null);
        // The context tag publishes its Context under the name ctx, which the body reads back
        // through findAttribute.
        _jspx_th_bbData_005fcontext_005f0.setId("ctx");
        // Counts body buffers pushed by nested tags, so the catch below can pop exactly that many
        // and restore the original writer after a failure.
        int[] _jspx_push_body_count_bbData_005fcontext_005f0 = new int[] { 0 };
        try {
          int _jspx_eval_bbData_005fcontext_005f0 = _jspx_th_bbData_005fcontext_005f0.doStartTag();
          if (_jspx_eval_bbData_005fcontext_005f0 != Tag.SKIP_BODY) {
            Context ctx = null;
            // ctx is read after doStartTag because the tag sets the attribute there, and it is
            // read again after each doAfterBody.
            ctx = (Context) _jspx_page_context.findAttribute("ctx");
            do {
              out.write("\n    ");
              //  bbUI:docTemplate
              ProductionDocTemplateTag _jspx_th_bbUI_005fdocTemplate_005f0 = (ProductionDocTemplateTag) _005fjspx_005ftagPool_005fbbUI_005fdocTemplate.get(ProductionDocTemplateTag.class);
              boolean _jspx_th_bbUI_005fdocTemplate_005f0_reused = false;
              try {
                _jspx_th_bbUI_005fdocTemplate_005f0.setPageContext(_jspx_page_context);
                _jspx_th_bbUI_005fdocTemplate_005f0.setParent(_jspx_th_bbData_005fcontext_005f0);
                int _jspx_eval_bbUI_005fdocTemplate_005f0 = _jspx_th_bbUI_005fdocTemplate_005f0.doStartTag();
                if (_jspx_eval_bbUI_005fdocTemplate_005f0 != Tag.SKIP_BODY) {
                  do {
                    out.write("\n        ");
                    // Each helper renders one nested tag and returns true when that tag asked to
                    // skip the rest of the page, in which case the service method returns at once.
                    if (_jspx_meth_bbUI_005fbreadcrumbBar_005f0(_jspx_th_bbUI_005fdocTemplate_005f0, _jspx_page_context, _jspx_push_body_count_bbData_005fcontext_005f0))
                      return;
                    out.write("\n        ");
                    if (_jspx_meth_bbUI_005ftitleBar_005f0(_jspx_th_bbUI_005fdocTemplate_005f0, _jspx_page_context, _jspx_push_body_count_bbData_005fcontext_005f0))
                      return;
                    // endpoint and token are printed inside single-quoted JavaScript string
                    // literals and become the ENDPOINT and TOKEN constants that both license calls
                    // send.
                    out.write("\n        \n        <script type=\"text/javascript\">\n            const ENDPOINT = '");
                    out.print(endpoint);
                    out.write("';\n            const TOKEN = '");
                    out.print(token);
                    // The client script switches between four page regions, loading, ready
                    // message, license form and error, and the show functions set which are
                    // visible and how the message is coloured.
                    out.write("';\n            // License API URLs are defined in util.jsp - no duplication here\n            \n            // Base message - always shown\n            const BASE_MESSAGE = 'EAC Building Block is ready.';\n            const LTI_READY_MESSAGE = 'EAC LTI is ready.';\n            const LTI_PROBLEM_MESSAGE = 'There was a problem configuring LTI.';\n            const CONTACT_SUPPORT_MESSAGE = 'Please contact EAC support';\n            const ENTER_LICENSE_MESSAGE = 'To enable LTI please enter your license key.';\n            const NO_LICENSE_MESSAGE = 'No active EAC license found. For information about EAC please contact info@licensing.example\\nTo enable EAC Building Block and LTI please enter your license key.';\n            \n            // Contact information - always visible\n            const CONTACT_INFO = 'If you have questions about EAC, contact us at support@licensing.example';\n            \n            function showLoading() {\n                document.getElementById('loadingState').style.display = 'block';\n                document.getElementById('readyState').style.display = 'none';\n");
                    out.write("                document.getElementById('licenseFormState').style.display = 'none';\n                document.getElementById('errorState').style.display = 'none';\n            }\n            \n            function showReady(ltiReady) {\n                document.getElementById('loadingState').style.display = 'none';\n                document.getElementById('readyState').style.display = 'block';\n                document.getElementById('licenseFormState').style.display = 'none';\n                document.getElementById('errorState').style.display = 'none';\n                \n                const messageElement = document.getElementById('readyMessage');\n                if (ltiReady) {\n                    messageElement.innerHTML = BASE_MESSAGE + '<br/>' + LTI_READY_MESSAGE;\n                } else {\n                    messageElement.innerHTML = BASE_MESSAGE;\n                }\n                // Reset to green background\n                const readyStateDiv = document.getElementById('readyState').querySelector('div');\n                readyStateDiv.style.color = '#155724';\n");
                    out.write("                readyStateDiv.style.background = '#d4edda';\n                readyStateDiv.style.border = '1px solid #c3e6cb';\n            }\n            \n            function showNoLicense() {\n                document.getElementById('loadingState').style.display = 'none';\n                document.getElementById('readyState').style.display = 'block';\n                document.getElementById('licenseFormState').style.display = 'block';\n                document.getElementById('errorState').style.display = 'none';\n                \n                const messageElement = document.getElementById('readyMessage');\n                // Replace newlines with <br/> for HTML display\n                messageElement.innerHTML = NO_LICENSE_MESSAGE.replace(/\\n/g, '<br/>');\n                // Change background to red\n                const readyStateDiv = document.getElementById('readyState').querySelector('div');\n                readyStateDiv.style.color = '#721c24';\n                readyStateDiv.style.background = '#f8d7da';\n                readyStateDiv.style.border = '1px solid #f5c6cb';\n");
                    out.write("            }\n            \n            function showLicenseForm() {\n                document.getElementById('loadingState').style.display = 'none';\n                document.getElementById('readyState').style.display = 'block';\n                document.getElementById('licenseFormState').style.display = 'block';\n                document.getElementById('errorState').style.display = 'none';\n                \n                const messageElement = document.getElementById('readyMessage');\n                messageElement.innerHTML = BASE_MESSAGE + '<br/>' + ENTER_LICENSE_MESSAGE;\n                // Reset to green background\n                const readyStateDiv = document.getElementById('readyState').querySelector('div');\n                readyStateDiv.style.color = '#155724';\n                readyStateDiv.style.background = '#d4edda';\n                readyStateDiv.style.border = '1px solid #c3e6cb';\n            }\n            \n            function showError() {\n                document.getElementById('loadingState').style.display = 'none';\n");
                    // The browser, not this server, posts to the license check URL; the server's
                    // checkLicense and registerLicense helpers are not called during this page
                    // request.
                    out.write("                document.getElementById('readyState').style.display = 'block';\n                document.getElementById('licenseFormState').style.display = 'none';\n                document.getElementById('errorState').style.display = 'block';\n                \n                const messageElement = document.getElementById('readyMessage');\n                messageElement.innerHTML = BASE_MESSAGE + '<br/>' + LTI_PROBLEM_MESSAGE + '<br/>' + CONTACT_SUPPORT_MESSAGE;\n            }\n            \n            async function checkLicense() {\n                showLoading();\n                \n                // License API URL from env.json\n                const LICENSE_CHECK_URL = '");
                    out.print(licenseCheckUrl);
                    out.write("';\n                \n                try {\n                    const response = await fetch(LICENSE_CHECK_URL, {\n                        method: 'POST',\n                        headers: {\n                            'Content-Type': 'application/json',\n                        },\n                        body: JSON.stringify({\n                            endpoint: ENDPOINT,\n                            token: TOKEN,\n                            eacVersion: '");
                    out.print(eacVersion);
                    out.write("',\n                            bbVersion: '");
                    out.print(bbVersion);
                    out.write("',\n                            username: '");
                    out.print(username);
                    out.write("',\n                            uid: '");
                    out.print(uid);
                    // Result handling: a non-OK response or a network failure shows the plain
                    // ready message, error true shows the error state, registered false shows the
                    // key form, a true or non-empty string license shows ready with LTI, and
                    // anything else shows the red no-license message.
                    out.write("'\n                        })\n                    });\n                    \n                    if (!response.ok) {\n                        // API not reachable or error\n                        showReady(false);\n                        return;\n                    }\n                    \n                    const result = await response.json();\n                    \n                    // Check for error flag\n                    if (result.error === true) {\n                        showError();\n                        return;\n                    }\n                    \n                    // Show license form if not registered (based on registered property)\n                    if (result.registered === false) {\n                        showLicenseForm();\n                    } else if (result.license === true || (typeof result.license === 'string' && result.license.length > 0)) {\n                        // License is valid and registered\n                        showReady(true);\n                    } else {\n                        // License is false but registered - show no license state (red box)\n");
                    out.write("                        showNoLicense();\n                    }\n                } catch (error) {\n                    console.error('Failed to check license:', error);\n                    // API not reachable\n                    showReady(false);\n                }\n            }\n            \n            async function registerLicense() {\n                const licenseKey = document.getElementById('licenseKeyInput').value.trim();\n                \n                if (!licenseKey) {\n                    alert('Please enter a license key');\n                    return;\n                }\n                \n                // Show loading while registering\n                showLoading();\n                \n                // License API URL from env.json\n                const LICENSE_REGISTER_URL = '");
                    out.print(licenseRegisterUrl);
                    // Registration requires a non-blank trimmed key, then posts it with the same
                    // identity fields; any failure, including an OK response without registered
                    // true, shows the error state.
                    out.write("';\n                \n                try {\n                    const response = await fetch(LICENSE_REGISTER_URL, {\n                        method: 'POST',\n                        headers: {\n                            'Content-Type': 'application/json',\n                        },\n                        body: JSON.stringify({\n                            endpoint: ENDPOINT,\n                            token: TOKEN,\n                            licenseKey: licenseKey,\n                            eacVersion: '");
                    out.print(eacVersion);
                    out.write("',\n                            bbVersion: '");
                    out.print(bbVersion);
                    out.write("',\n                            username: '");
                    out.print(username);
                    out.write("',\n                            uid: '");
                    out.print(uid);
                    out.write("'\n                        })\n                    });\n                    \n                    if (!response.ok) {\n                        showError();\n                        return;\n                    }\n                    \n                    const result = await response.json();\n                    \n                    // Check if registration was successful\n                    if (result.registered === true) {\n                        // Registration successful - show ready state\n                        if (result.license === true || (typeof result.license === 'string' && result.license.length > 0)) {\n                            showReady(true);\n                        } else {\n                            // License is false after registration - show no license state\n                            showNoLicense();\n                        }\n                    } else {\n                        showError();\n                    }\n                } catch (error) {\n                    console.error('Failed to register license:', error);\n");
                    // Close goes back three history entries; the page loads checkLicense on window
                    // load, and Refresh runs the same check again.
                    out.write("                    showError();\n                }\n            }\n            \n            function exitIt() {\n                // Go back three times in browser history to properly close the configuration page\n                // Since the config page doesn't create a separate history entry, we need to go back 3 steps\n                window.history.go(-3);\n            }\n            \n            function refreshLicense() {\n                // Refresh the license check\n                checkLicense();\n            }\n            \n            // Check license when page loads\n            window.onload = function() {\n                checkLicense();\n            };\n        </script>\n        \n        <form id=\"form1\" style=\"display:block\">\n            <div id=\"theForm\" style=\"font-size: medium\">\n                <center>\n                    <table style=\"width: 760px\">\n                        <tr><td colspan=\"2\" align=\"center\">&nbsp;</td></tr>\n                        <tr><td colspan=\"2\" align=\"center\"><img alt=\"EAC Logo\" src=\"Images/eaclogo.png\"/></td></tr>\n");
                    out.write("                        <tr><td colspan=\"2\" align=\"center\">&nbsp;</td></tr>\n                        \n                        <!-- Loading State -->\n                        <tr><td colspan=\"2\" align=\"center\" id=\"loadingState\">\n                            <div style=\"color: #0c5460; padding: 20px; background: #d1ecf1; border: 1px solid #bee5eb; border-radius: 8px; margin: 20px 0;\">\n                                <div style=\"border: 4px solid #f3f3f3; border-top: 4px solid #0c5460; border-radius: 50%; width: 40px; height: 40px; animation: spin 1s linear infinite; margin: 0 auto 20px;\"></div>\n                                <h3 style=\"margin: 0 0 10px 0;\">Checking license...</h3>\n                            </div>\n                        </td></tr>\n                        \n                        <!-- Ready State (Base message) -->\n                        <tr><td colspan=\"2\" align=\"center\" id=\"readyState\" style=\"display: none;\">\n                            <div style=\"color: #155724; padding: 20px; background: #d4edda; border: 1px solid #c3e6cb; border-radius: 8px; margin: 20px 0;\">\n");
                    out.write("                                <h3 style=\"margin: 0 0 10px 0;\" id=\"readyMessage\"></h3>\n                            </div>\n                        </td></tr>\n                        \n                        <!-- License Form State (shown when license is false) -->\n                        <tr><td colspan=\"2\" align=\"center\" id=\"licenseFormState\" style=\"display: none;\">\n                            <div style=\"padding: 20px; margin: 20px 0; display: flex; justify-content: center; align-items: center; flex-direction: row; gap: 10px;\">\n                                <input type=\"text\" id=\"licenseKeyInput\" placeholder=\"Enter license key\" \n                                       style=\"padding: 10px; width: 300px; border: 1px solid #ccc; border-radius: 4px; font-size: 14px;\" />\n                                <button type=\"button\" onclick=\"registerLicense()\" \n                                        style=\"background: #007bff; color: white; border: none; padding: 10px 20px; border-radius: 4px; font-size: 14px; cursor: pointer;\">\n");
                    out.write("                                    Submit\n                                </button>\n                            </div>\n                        </td></tr>\n                        \n                        <!-- Error State -->\n                        <tr><td colspan=\"2\" align=\"center\" id=\"errorState\" style=\"display: none;\">\n                            <div style=\"color: #721c24; padding: 20px; background: #f8d7da; border: 1px solid #f5c6cb; border-radius: 8px; margin: 20px 0;\">\n                            </div>\n                        </td></tr>\n                        \n                        <tr><td colspan=\"2\" align=\"center\">&nbsp;</td></tr>\n                        \n                        <!-- Contact Information (Always Visible) -->\n                        <tr><td colspan=\"2\" align=\"center\"><b>Contact Information</b></td></tr>\n                        <tr><td colspan=\"2\" align=\"center\">If you have questions about EAC, contact us at support@licensing.example</td></tr>\n                        <tr><td colspan=\"2\" align=\"center\">&nbsp;</td></tr>\n");
                    out.write("                        \n                        <!-- Close and Refresh Buttons (Always Visible) -->\n                        <tr><td colspan=\"2\" align=\"center\">\n                            <button id=\"refreshButton\" onclick=\"refreshLicense()\" style=\"background: #28a745; color: white; border: none; padding: 12px 24px; border-radius: 6px; font-size: 16px; cursor: pointer; margin-right: 10px;\">Refresh</button>\n                            <button id=\"closeButton\" onclick=\"exitIt()\" style=\"background: #6c757d; color: white; border: none; padding: 12px 24px; border-radius: 6px; font-size: 16px; cursor: pointer;\">Close</button>\n                        </td></tr>\n                        <tr><td colspan=\"2\" align=\"center\">&nbsp;</td></tr>\n                    </table>\n                </center>\n            </div>\n        </form>\n        \n        <style>\n            @keyframes spin {\n                0% { transform: rotate(0deg); }\n                100% { transform: rotate(360deg); }\n            }\n            \n            button:hover {\n");
                    out.write("                opacity: 0.9;\n            }\n            \n            input:focus {\n                outline: 2px solid #007bff;\n                outline-offset: 2px;\n            }\n        </style>\n    ");
                    // The template body is written again only if the tag returns EVAL_BODY_AGAIN;
                    // any other value ends the loop.
                    int evalDoAfterBody = _jspx_th_bbUI_005fdocTemplate_005f0.doAfterBody();
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                      break;
                  } while (true);
                }
                // SKIP_PAGE from the template ends the request at once, without writing the
                // remaining markup.
                if (_jspx_th_bbUI_005fdocTemplate_005f0.doEndTag() == Tag.SKIP_PAGE) {
                  return;
                }
                // The handler goes back to its pool only after a normal end; the flag then keeps
                // releaseTag from disposing of it.
                _005fjspx_005ftagPool_005fbbUI_005fdocTemplate.reuse(_jspx_th_bbUI_005fdocTemplate_005f0);
                _jspx_th_bbUI_005fdocTemplate_005f0_reused = true;
              } finally {
                JspRuntimeLibrary.releaseTag(_jspx_th_bbUI_005fdocTemplate_005f0, _jsp_getInstanceManager(), _jspx_th_bbUI_005fdocTemplate_005f0_reused);
              }
              out.write('\n');
              // After each pass the context tag decides whether its body runs again, and ctx is
              // refreshed in case the tag replaced it.
              int evalDoAfterBody = _jspx_th_bbData_005fcontext_005f0.doAfterBody();
              ctx = (Context) _jspx_page_context.findAttribute("ctx");
              if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                break;
            } while (true);
          }
          if (_jspx_th_bbData_005fcontext_005f0.doEndTag() == Tag.SKIP_PAGE) {
            return;
          }
        } catch (Throwable _jspx_exception) {
          // Pops every buffered body that nested tags pushed and had not popped, so out points at
          // the page writer again before the tag's doCatch sees the exception.
          while (_jspx_push_body_count_bbData_005fcontext_005f0[0]-- > 0)
            out = _jspx_page_context.popBody();
          // The context tag receives the exception through doCatch, and doFinally always runs
          // afterwards.
          _jspx_th_bbData_005fcontext_005f0.doCatch(_jspx_exception);
        } finally {
          _jspx_th_bbData_005fcontext_005f0.doFinally();
        }
        // As with the template tag, the handler is pooled only when no exception escaped the block
        // above.
        _005fjspx_005ftagPool_005fbbData_005fcontext_0026_005fid.reuse(_jspx_th_bbData_005fcontext_005f0);
        _jspx_th_bbData_005fcontext_005f0_reused = true;
      } finally {
        JspRuntimeLibrary.releaseTag(_jspx_th_bbData_005fcontext_005f0, _jsp_getInstanceManager(), _jspx_th_bbData_005fcontext_005f0_reused);
      }
      out.write('\n');

    } catch (Throwable t) {
      // SkipPageException just stops the page; any other throwable clears the buffered output, or
      // flushes it if the response is already committed, and is passed to the error page.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0) {
          try {
            // Once the response is committed, cleared output could no longer be replaced, so it is
            // flushed instead.
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (IOException e) {}
        }
        // handlePageException forwards to error.jsp; if the page context was never obtained, the
        // throwable is wrapped in a ServletException.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // The page context is always handed back to the factory, on success, on error and on early
      // return.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Renders the breadcrumb bar inside the document template and returns true only when the bar or
   * its nested breadcrumb returns SKIP_PAGE.
   */
  private boolean _jspx_meth_bbUI_005fbreadcrumbBar_005f0(JspTag _jspx_th_bbUI_005fdocTemplate_005f0, PageContext _jspx_page_context, int[] _jspx_push_body_count_bbData_005fcontext_005f0)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  bbUI:breadcrumbBar
    BreadcrumbBarTag _jspx_th_bbUI_005fbreadcrumbBar_005f0 = (BreadcrumbBarTag) _005fjspx_005ftagPool_005fbbUI_005fbreadcrumbBar_0026_005fhandle_005fenvironment.get(BreadcrumbBarTag.class);
    boolean _jspx_th_bbUI_005fbreadcrumbBar_005f0_reused = false;
    try {
      _jspx_th_bbUI_005fbreadcrumbBar_005f0.setPageContext(_jspx_page_context);
      _jspx_th_bbUI_005fbreadcrumbBar_005f0.setParent((Tag) _jspx_th_bbUI_005fdocTemplate_005f0);
      // Places the breadcrumb trail in the system-admin environment under the admin_plugin_manage
      // handle.
      _jspx_th_bbUI_005fbreadcrumbBar_005f0.setEnvironment("sys_admin");
      _jspx_th_bbUI_005fbreadcrumbBar_005f0.setHandle("admin_plugin_manage");
      int _jspx_eval_bbUI_005fbreadcrumbBar_005f0 = _jspx_th_bbUI_005fbreadcrumbBar_005f0.doStartTag();
      if (_jspx_eval_bbUI_005fbreadcrumbBar_005f0 != Tag.SKIP_BODY) {
        do {
          out.write("\n            ");
          // A true result from the nested breadcrumb is passed straight up so the service method
          // can stop the page.
          if (_jspx_meth_bbUI_005fbreadcrumb_005f0(_jspx_th_bbUI_005fbreadcrumbBar_005f0, _jspx_page_context, _jspx_push_body_count_bbData_005fcontext_005f0))
            return true;
          out.write("\n        ");
          int evalDoAfterBody = _jspx_th_bbUI_005fbreadcrumbBar_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
      }
      // SKIP_PAGE returns before the handler is pooled, so the finally block disposes of it.
      if (_jspx_th_bbUI_005fbreadcrumbBar_005f0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fbbUI_005fbreadcrumbBar_0026_005fhandle_005fenvironment.reuse(_jspx_th_bbUI_005fbreadcrumbBar_005f0);
      _jspx_th_bbUI_005fbreadcrumbBar_005f0_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_bbUI_005fbreadcrumbBar_005f0, _jsp_getInstanceManager(), _jspx_th_bbUI_005fbreadcrumbBar_005f0_reused);
    }
    return false;
  }

  /**
   * Renders one breadcrumb whose body text is EAC Configure, returning true only when the tag
   * returns SKIP_PAGE.
   */
  private boolean _jspx_meth_bbUI_005fbreadcrumb_005f0(JspTag _jspx_th_bbUI_005fbreadcrumbBar_005f0, PageContext _jspx_page_context, int[] _jspx_push_body_count_bbData_005fcontext_005f0)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  bbUI:breadcrumb
    BreadcrumbTag _jspx_th_bbUI_005fbreadcrumb_005f0 = (BreadcrumbTag) _005fjspx_005ftagPool_005fbbUI_005fbreadcrumb.get(BreadcrumbTag.class);
    boolean _jspx_th_bbUI_005fbreadcrumb_005f0_reused = false;
    try {
      _jspx_th_bbUI_005fbreadcrumb_005f0.setPageContext(_jspx_page_context);
      _jspx_th_bbUI_005fbreadcrumb_005f0.setParent((Tag) _jspx_th_bbUI_005fbreadcrumbBar_005f0);
      int _jspx_eval_bbUI_005fbreadcrumb_005f0 = _jspx_th_bbUI_005fbreadcrumb_005f0.doStartTag();
      if (_jspx_eval_bbUI_005fbreadcrumb_005f0 != Tag.SKIP_BODY) {
        // Any start result other than SKIP_BODY or EVAL_BODY_INCLUDE means the tag wants its body
        // buffered: a body writer is pushed and the shared counter raised so a failure can unwind
        // it.
        if (_jspx_eval_bbUI_005fbreadcrumb_005f0 != Tag.EVAL_BODY_INCLUDE) {
          _jspx_push_body_count_bbData_005fcontext_005f0[0]++;
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_bbUI_005fbreadcrumb_005f0);
        }
        do {
          out.write("EAC Configure");
          int evalDoAfterBody = _jspx_th_bbUI_005fbreadcrumb_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        // After the body loop the buffered writer is popped and the counter lowered, restoring out
        // to the enclosing writer.
        if (_jspx_eval_bbUI_005fbreadcrumb_005f0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
          _jspx_push_body_count_bbData_005fcontext_005f0[0]--;
        }
      }
      // SKIP_PAGE skips pooling, so the finally block disposes of the handler.
      if (_jspx_th_bbUI_005fbreadcrumb_005f0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fbbUI_005fbreadcrumb.reuse(_jspx_th_bbUI_005fbreadcrumb_005f0);
      _jspx_th_bbUI_005fbreadcrumb_005f0_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_bbUI_005fbreadcrumb_005f0, _jsp_getInstanceManager(), _jspx_th_bbUI_005fbreadcrumb_005f0_reused);
    }
    return false;
  }

  /**
   * Renders the title bar with its icon and the text EAC Configuration, returning true only when
   * the tag returns SKIP_PAGE.
   */
  private boolean _jspx_meth_bbUI_005ftitleBar_005f0(JspTag _jspx_th_bbUI_005fdocTemplate_005f0, PageContext _jspx_page_context, int[] _jspx_push_body_count_bbData_005fcontext_005f0)
      throws Throwable {
    PageContext pageContext = _jspx_page_context;
    JspWriter out = _jspx_page_context.getOut();
    //  bbUI:titleBar
    TitlebarTag _jspx_th_bbUI_005ftitleBar_005f0 = (TitlebarTag) _005fjspx_005ftagPool_005fbbUI_005ftitleBar_0026_005ficonUrl.get(TitlebarTag.class);
    boolean _jspx_th_bbUI_005ftitleBar_005f0_reused = false;
    try {
      _jspx_th_bbUI_005ftitleBar_005f0.setPageContext(_jspx_page_context);
      _jspx_th_bbUI_005ftitleBar_005f0.setParent((Tag) _jspx_th_bbUI_005fdocTemplate_005f0);
      // The icon path is relative, so it resolves against the page's own URL.
      _jspx_th_bbUI_005ftitleBar_005f0.setIconUrl("Images/EAC_logo.png");
      int _jspx_eval_bbUI_005ftitleBar_005f0 = _jspx_th_bbUI_005ftitleBar_005f0.doStartTag();
      if (_jspx_eval_bbUI_005ftitleBar_005f0 != Tag.SKIP_BODY) {
        // Same buffered-body handling as the breadcrumb: push a body writer and count it, then pop
        // and uncount it after the loop.
        if (_jspx_eval_bbUI_005ftitleBar_005f0 != Tag.EVAL_BODY_INCLUDE) {
          _jspx_push_body_count_bbData_005fcontext_005f0[0]++;
          out = JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_bbUI_005ftitleBar_005f0);
        }
        do {
          // The two non-breaking spaces are written before the title text on each body pass.
          out.write("&nbsp;&nbsp;EAC Configuration");
          int evalDoAfterBody = _jspx_th_bbUI_005ftitleBar_005f0.doAfterBody();
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_bbUI_005ftitleBar_005f0 != Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
          _jspx_push_body_count_bbData_005fcontext_005f0[0]--;
        }
      }
      // SKIP_PAGE returns true before the handler is returned to its pool.
      if (_jspx_th_bbUI_005ftitleBar_005f0.doEndTag() == Tag.SKIP_PAGE) {
        return true;
      }
      _005fjspx_005ftagPool_005fbbUI_005ftitleBar_0026_005ficonUrl.reuse(_jspx_th_bbUI_005ftitleBar_005f0);
      _jspx_th_bbUI_005ftitleBar_005f0_reused = true;
    } finally {
      JspRuntimeLibrary.releaseTag(_jspx_th_bbUI_005ftitleBar_005f0, _jsp_getInstanceManager(), _jspx_th_bbUI_005ftitleBar_005f0_reused);
    }
    return false;
  }
}
