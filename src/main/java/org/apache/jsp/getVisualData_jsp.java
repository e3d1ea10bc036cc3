/*
 * Serves a launch page inside the Blackboard Learn platform and carries helper methods for
 * database queries and license calls. For a request that has a referrer and comes from a
 * signed-in, non-guest user, the page gathers locale labels, user and server details, a SHA-256
 * user token and a license answer from a remote service. It then writes HTML whose script passes
 * those values to a client UI. The static helpers run checked SQL on the platform's default
 * connection and write rows as JSON or XML within time limits; they also build JSON and XML
 * success and error envelopes. Settings come from an env.json file that is read again on every
 * lookup, and the page body runs inside two pooled platform tags, with any failure sent to the
 * error page.
 */
package org.apache.jsp;

import blackboard.db.ConnectionManager;
import blackboard.persist.Id;
import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.session.BbSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * <p>
 * Launch page for EAC Visual Data: checks the referrer and the Blackboard
 * session, checks the license and hands the user's query data to the UI.
 * </p>
 * 
 */
public final class getVisualData_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

//------------------- CONFIGURATION -------------------
// Salt mixed into the SHA-256 user and license tokens
public static final String TOKEN_SALT = "<TOKEN_SALT>";

//------------------- CONSTANTS -------------------
// Maximum SQL query length in characters
public static final int MAX_QUERY_LENGTH = 1000000;

// JDBC fetch size
public static final int FETCH_SIZE = 1000;

// Query timeout for requests that arrive through CloudFront
public static final int CDN_QUERY_TIMEOUT_SECONDS = 110;

// Query timeout for all other requests
public static final int DEFAULT_QUERY_TIMEOUT_SECONDS = 300;

// Control characters that escapeJsonString writes as unicode escapes
public static final java.util.regex.Pattern JSON_CONTROL_CHARS = java.util.regex.Pattern.compile("[\\x00-\\x1f]");

//------------------- ENV.JSON CONFIGURATION READER -------------------
// Read configuration values from env.json in webapp root
@SuppressWarnings("unchecked")
public static Map<String, Object> readEnvConfig(javax.servlet.ServletContext application) {
    try {
        // getRealPath can return null, for example when the webapp is served from an unpacked
        // archive, so the empty path is tried next; if both are null, new File(null, "env.json")
        // acts like the single-argument constructor and resolves against the working directory.
        String webappRoot = application.getRealPath("/");
        if (webappRoot == null) {
            webappRoot = application.getRealPath("");
        }
        
        // Try multiple possible locations for env.json
        File envFile = new File(webappRoot, "env.json");
        // Locations are tried in a fixed order: the webapp root, then the WEB-INF parent path,
        // then a project-relative path that resolves against the process working directory.
        if (!envFile.exists()) {
            // Try from WEB-INF directory
            envFile = new File(webappRoot, "WEB-INF/../env.json");
        }
        if (!envFile.exists()) {
            // Try relative path from src directory
            envFile = new File("src/main/webapp/env.json");
        }
        
        // A null return means "no configuration" to every caller, which then falls back to its
        // default value.
        if (!envFile.exists()) {
            System.err.println("Warning: env.json not found. Tried: " + new File(webappRoot, "env.json").getAbsolutePath());
            return null;
        }
        
        JSONParser jsonParser = new JSONParser();
        // The reader closes through try-with-resources; the cast needs a top-level JSON object,
        // and any other shape throws ClassCastException, which the outer catch turns into null.
        try (FileReader reader = new FileReader(envFile)) {
            return (Map<String, Object>) jsonParser.parse(reader);
        }
    } catch (Exception e) {
        System.err.println("Error reading env.json: " + e.getMessage());
        e.printStackTrace();
        return null;
    }
}

// Get configuration value with fallback
public static String getEnvConfigValue(javax.servlet.ServletContext application, String key, String defaultValue) {
    // The file is parsed again on each call, so a lookup always reflects the current env.json at
    // the cost of one file read and parse per key.
    Map<String, Object> config = readEnvConfig(application);
    if (config != null && config.containsKey(key)) {
        Object value = config.get(key);
        // A key that is present but holds JSON null also yields the default; numbers and booleans
        // come back as their toString form, for example a parsed integer 6 becomes "6".
        return value != null ? value.toString() : defaultValue;
    }
    return defaultValue;
}

// Get VERSION from env.json (defaults to "0.0.0" if not found)
public static String getVersion(javax.servlet.ServletContext application) {
    // The result is appended as the v query parameter on the page's script and UI URLs.
    return getEnvConfigValue(application, "VERSION", "0.0.0");
}

//------------------- JSP HELPER METHODS -------------------

// Get base URL of the webapp from the request
public static String getPath(HttpServletRequest request) {
    // With a null path the overload returns just the base URL.
    return getPath(request, null);
}

public static String getPath(HttpServletRequest request, String path) {
    // Every part is taken from the incoming request, so the result follows whatever host name and
    // port the client used, and tokens built from it differ per host.
    String scheme = request.getScheme();
    String serverName = request.getServerName();
    int serverPort = request.getServerPort();
    String contextPath = request.getContextPath();
    
    // Build base URL
    String basePath = scheme + "://" + serverName;
    if (!(("http".equals(scheme) && serverPort == 80) || ("https".equals(scheme) && serverPort == 443))) {
        basePath += ":" + serverPort;
    }
    basePath += contextPath;
    
    // A null or empty path returns the base URL alone, with no trailing slash added.
    if (path == null || path.isEmpty()) {
        return basePath;
    }
    
    // Ensure path starts with /
    if (!path.startsWith("/")) {
        // A missing leading slash is added, so "b2-api.jsp" and "/b2-api.jsp" give the same URL.
        path = "/" + path;
    }
    
    return basePath + path;
}

// Generate token for a user ID
public static String generateUserToken(String userId, HttpServletRequest request) {
    try {
        // Get the path for b2-api.jsp
        String path = getPath(request, "/b2-api.jsp");
        
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The input is simply the concatenation of user id, URL and salt, with no separator
        // between the parts.
        String input = userId + path + TOKEN_SALT;
        byte[] hashbytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hashbytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, and single-digit values get a
            // leading zero, for example byte 10 gives "a" padded to "0a"; the 32 digest bytes
            // always produce 64 lowercase hex characters.
            String hex = Integer.toHexString(0xff & hashbytes[i]);
            if (hex.length() == 1)
                hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    } catch (Exception e) {
        System.err.println("Error generating token: " + e.getMessage());
        // Null signals failure; the page treats it as fatal and validateUserToken returns false.
        return null;
    }
}

// Generate token for license check/register
// Token is based on hostname from endpoint URL
public static String generateLicenseToken(String endpointUrl) {
    try {
        // Only the host name enters the hash, so the scheme, port and path of the endpoint do not
        // change the token; a malformed URL throws and the catch returns null.
        URL url = new URL(endpointUrl);
        String hostname = url.getHost();
        
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String input = hostname + TOKEN_SALT;
        byte[] hashbytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hashbytes.length; i++) {
            String hex = Integer.toHexString(0xff & hashbytes[i]);
            if (hex.length() == 1)
                hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    } catch (Exception e) {
        System.err.println("Error generating license token: " + e.getMessage());
        e.printStackTrace();
        return null;
    }
}

// Validate token
public static boolean validateUserToken(String token, String userId, HttpServletRequest request) {
    // Any null argument fails validation before any hashing is done.
    if (token == null || userId == null || request == null) {
        return false;
    }
    
    // Generate expected token for the user ID
    String expectedToken = generateUserToken(userId, request);
    // If the expected token cannot be computed, the check fails.
    if (expectedToken == null) {
        return false;
    }
    
    // Compare tokens using equals() - must match for validation to pass
    return expectedToken.equals(token);
}

// SQL Injection protection
public static boolean isSQLInjectionSafe(String sqlQuery) {
    // Null or empty SQL is rejected outright.
    if (sqlQuery == null || sqlQuery.isEmpty()) {
        return false;
    }
    
    // The uppercased, trimmed copy is used only for keyword tests; the prefix test means input
    // that starts with a comment or a WITH clause is rejected.
    String upperSQL = sqlQuery.toUpperCase().trim();
    
    // Only allow SELECT, INSERT, UPDATE, DELETE (case-insensitive)
    if (!upperSQL.startsWith("SELECT") && 
        !upperSQL.startsWith("INSERT") &&
        !upperSQL.startsWith("UPDATE") &&
        !upperSQL.startsWith("DELETE")) {
        return false;
    }
    
    // Dangerous keywords that should be blocked
    String[] dangerousKeywords = {"DROP", "CREATE", "ALTER", "EXEC", "EXECUTE", 
                                  "TRUNCATE", "MERGE", "GRANT", "REVOKE",
                                  "COMMIT", "ROLLBACK", "SAVEPOINT"};
    
    // Check for dangerous keywords
    for (String keyword : dangerousKeywords) {
        // (?s) lets .* cross line breaks so a keyword on any line is found; the word boundaries
        // mean CREATED_AT does not match CREATE, but a keyword inside a string literal, such as
        // 'drop', still rejects the query.
        if (upperSQL.matches("(?s).*\\b" + keyword + "\\b.*")) {
            return false;
        }
    }
    
    // REPLACE INTO check - use word boundary (case-insensitive)
    if (upperSQL.matches(".*\\bREPLACE\\s+INTO\\b.*") ||
        upperSQL.matches(".*\\bREPLACE\\s+\\w+\\s+SET\\b.*")) {
        return false;
    }
    
    // Check for multiple statements
    // Simple check: if semicolon exists, it might be multiple statements
    if (sqlQuery.contains(";")) {
        return false;
    }
    
    // True only when every check above has passed.
    return true;
}

//------------------- HELPER FUNCTIONS -------------------

// Simple JSON string escape
public static String escapeJsonString(String str) {
    // Null becomes an empty string, so callers that wrap the result in quotes always emit "" and
    // never JSON null.
    if (str == null) return "";
    // The backslash is replaced first so the backslashes added by the later replacements are not
    // doubled again.
    String escaped = str.replace("\\", "\\\\")
              .replace("\"", "\\\"")
              .replace("\n", "\\n")
              .replace("\r", "\\r")
              .replace("\t", "\\t");
    return JSON_CONTROL_CHARS.matcher(escaped)
        .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));
}

// XML escape
public static String escapeXmlString(String str) {
    // Null becomes an empty string, so empty XML elements are written instead of failing.
    if (str == null) return "";
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped a second time.
    return str.replace("&", "&amp;")
              .replace("<", "&lt;")
              .replace(">", "&gt;")
              .replace("'", "&#039;")
              .replace("\"", "&#034;");
}

// XML 1.1 escape: markup characters become entities, restricted control
// characters become numeric references, illegal characters and unpaired
// surrogates are dropped.
public static String escapeXml11(String str) {
    // Unlike the two escapes above, null input gives null rather than an empty string.
    if (str == null) {
        return null;
    }
    // The builder starts at the input length because most characters are copied one for one.
    StringBuilder out = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
        char c = str.charAt(i);
        switch (c) {
            case '&':
                out.append("&amp;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '"':
                out.append("&quot;");
                break;
            case '\'':
                out.append("&apos;");
                break;
            // These three code units are always dropped from the output.
            case 0x0000: case 0xFFFE: case 0xFFFF:
                break;                                   // outright illegal
            default:
                // Restricted control characters become decimal references, for example 0x07 gives
                // "&#7;" and 0x7F gives "&#127;"; 0x85 is not in these ranges and is copied
                // unchanged.
                if ((c >= 0x0001 && c <= 0x0008)
                        || c == 0x000B || c == 0x000C
                        || (c >= 0x000E && c <= 0x001F)
                        || (c >= 0x007F && c <= 0x0084)
                        || (c >= 0x0086 && c <= 0x009F)) {
                    out.append("&#").append((int) c).append(';');
                } else if (Character.isHighSurrogate(c)
                           && i + 1 < str.length()
                           && Character.isLowSurrogate(str.charAt(i + 1))) {
                    out.append(c).append(str.charAt(++i)); // surrogate pair
                } else if (!Character.isSurrogate(c)) {
                    out.append(c);
                }
                break;
        }
    }
    return out.toString();
}

// Convert List to JSON string (simplified)
public static String convertListToJson(List<?> list) {
    // Null gives an empty array; the items keep the list's order.
    if (list == null) return "[]";
    StringBuilder json = new StringBuilder();
    json.append("[");
    boolean first = true;
    for (Object item : list) {
        if (!first) json.append(",");
        first = false;
        // Maps recurse through convertMapToJson, which can call back here for nested lists, so
        // mixed nesting of any depth is written.
        if (item instanceof Map) {
            json.append(convertMapToJson((Map<?, ?>) item));
        } else if (item instanceof String) {
            json.append("\"").append(escapeJsonString((String) item)).append("\"");
        } else if (item instanceof Number || item instanceof Boolean) {
            json.append(item);
        } else {
            // Any other item is quoted through String.valueOf without JSON escaping.
            json.append("\"").append(String.valueOf(item)).append("\"");
        }
    }
    json.append("]");
    return json.toString();
}

// Convert Map to JSON string (simplified)
public static String convertMapToJson(Map<?, ?> map) {
    // Null gives an empty object.
    if (map == null) return "{}";
    StringBuilder json = new StringBuilder();
    json.append("{");
    boolean first = true;
    // Keys come out in the map's iteration order, which for a HashMap is not fixed between runs.
    for (Map.Entry<?, ?> entry : map.entrySet()) {
        if (!first) json.append(",");
        first = false;
        // Keys are stringified, so an Integer key 5 becomes "5".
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
            // Null values are written as JSON null, while other types fall back to their escaped
            // toString.
            json.append("null");
        } else {
            // Types such as dates or SQL timestamps fall here and become quoted strings.
            json.append("\"").append(escapeJsonString(String.valueOf(value))).append("\"");
        }
    }
    json.append("}");
    return json.toString();
}

// Reads the current row: each column becomes a key with its lowercase name,
// BLOB and byte[] values as base64.
public static Map<String, Object> readRow(ResultSet rs,
        ResultSetMetaData metaData, int columnCount) throws SQLException {
    Map<String, Object> row = new HashMap<>();
    for (int i = 1; i <= columnCount; i++) {
        // Column labels are lowercased as keys; two columns whose names match, for example ID from
        // both sides of a join, share one key, and the later column's value wins.
        String columnName = metaData.getColumnName(i);
        Object value = rs.getObject(i);
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            // The whole BLOB is read into memory, with its length cast to int, before it is
            // encoded.
            byte[] blobBytes = blob.getBytes(1, (int) blob.length());
            // The bytes 1, 2, 3 encode to "AQID".
            value = Base64.getEncoder().encodeToString(blobBytes);
        } else if (value instanceof byte[]) {
            value = Base64.getEncoder().encodeToString((byte[]) value);
        }
        // A HashMap holds the row, so the column order of the query is not kept.
        row.put(columnName.toLowerCase(), value);
    }
    return row;
}

// Convert ResultSet to List<Map<String, Object>> (for JSON output)
public static List<Map<String, Object>> resultSetToList(ResultSet rs) throws SQLException {
    // The cursor is read to its end; closing the ResultSet is left to the caller.
    List<Map<String, Object>> results = new ArrayList<>();
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();

    while (rs.next()) {
        results.add(readRow(rs, metaData, columnCount));
    }

    return results;
}

// Throws once the System.nanoTime() deadline set by executeQuery has passed.
// deadline == 0 disables the check.
public static void checkReadDeadline(long deadlineNanos) throws SQLTimeoutException {
    // Subtracting before comparing keeps the test correct if nanoTime wraps; a deadline value of 0
    // turns the check off.
    if (deadlineNanos != 0 && System.nanoTime() - deadlineNanos > 0) {
        throw new SQLTimeoutException("The read passed the query time limit");
    }
}

// Appends the rows as a JSON array to buf and returns the row count.
// deadlineNanos (nanoTime-based) bounds the read loop; 0 disables it.
public static int appendResultSetJson(ResultSet rs, StringBuilder buf, long deadlineNanos) throws SQLException {
    // Metadata is read once and reused for every row.
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();
    int rowCount = 0;

    // Start JSON array
    buf.append("[");

    // Add rows
    while (rs.next()) {
        // The check runs after each row is fetched, so a single slow fetch can run past the
        // deadline; the statement timeout bounds each fetch.
        checkReadDeadline(deadlineNanos);
        // A comma goes before every row except the first, so two rows give [{...},{...}] and no
        // rows give [].
        if (rowCount > 0) {
            buf.append(",");
        }
        // Each row goes through readRow and convertMapToJson, so keys are lowercase, BLOBs are
        // base64 and key order within a row is not fixed.
        buf.append(convertMapToJson(readRow(rs, metaData, columnCount)));
        rowCount++;
    }

    // Close JSON array
    buf.append("]");
    return rowCount;
}

// Serializes a ResultSet to a JSON array string, without a read deadline.
public static String resultSetToJsonArray(ResultSet rs) throws SQLException {
    // Passing 0 turns off the deadline check in appendResultSetJson.
    StringBuilder buf = new StringBuilder();
    appendResultSetJson(rs, buf, 0);
    return buf.toString();
}

// Appends each row as a <myTable> element to buf and returns the row count.
// deadlineNanos (nanoTime-based) bounds the read loop; 0 disables it.
public static int appendResultSetXml(ResultSet rs, StringBuilder buf, long deadlineNanos) throws SQLException {
    ResultSetMetaData metaData = rs.getMetaData();
    int columnCount = metaData.getColumnCount();
    int rowCount = 0;

    // Rows are appended with no root element or prolog; the caller adds both.
    while (rs.next()) {
        checkReadDeadline(deadlineNanos);
        buf.append("<myTable>");
        for (int i = 1; i <= columnCount; i++) {
            // Lowercased column names become tag names.
            String columnName = metaData.getColumnName(i).toLowerCase();
            String columnType = metaData.getColumnTypeName(i).toUpperCase();
            Object value = rs.getObject(i);

            // A column counts as binary when the driver returns a Blob or its type name is BLOB or
            // IMAGE; the value is then read again through getBlob.
            if (value instanceof Blob || "BLOB".equals(columnType) || "IMAGE".equals(columnType)) {
                Blob blob = rs.getBlob(i);
                String blobValue = "";
                // A null BLOB gives an empty element.
                if (blob != null) {
                    byte[] blobBytes = blob.getBytes(1, (int) blob.length());
                    blobValue = Base64.getEncoder().encodeToString(blobBytes);
                }
                buf.append("<").append(columnName).append(">")
                   .append(blobValue).append("</")
                   .append(columnName).append(">");
            } else {
                // Null values become empty elements; everything else is written as its escaped
                // toString.
                String cellValue = (value != null) ? value.toString() : "";
                cellValue = escapeXmlString(cellValue);
                buf.append("<").append(columnName).append(">")
                   .append(cellValue).append("</")
                   .append(columnName).append(">");
            }
        }
        buf.append("</myTable>");
        rowCount++;
    }
    return rowCount;
}

// Serializes a ResultSet to an XML string of <myTable> rows, without a read deadline.
public static String resultSetToXml(ResultSet rs) throws SQLException {
    // The result is a bare run of myTable elements with no prolog or root element.
    StringBuilder xml = new StringBuilder();
    appendResultSetXml(rs, xml, 0);
    return xml.toString();
}

// Write an executeQuery response body to out; a StringBuilder is written
// in chunks without building a String copy first.
public static void writeResponse(Object response, Writer out) throws IOException {
    // A null response writes nothing.
    if (response == null) {
        return;
    }
    // If it's a StringBuilder (JSON/XML success responses), write it directly
    if (response instanceof StringBuilder) {
        StringBuilder sb = (StringBuilder) response;
        // Write in chunks through a fixed buffer
        int bufferSize = 8192;
        int totalLength = sb.length();
        int offset = 0;
        char[] charBuffer = new char[bufferSize];
        while (offset < totalLength) {
            int chunkSize = Math.min(totalLength - offset, bufferSize);
            sb.getChars(offset, offset + chunkSize, charBuffer, 0);
            out.write(charBuffer, 0, chunkSize);
            offset += chunkSize;
        }
    } else {
        // For other types (like String), write as string
        out.write(String.valueOf(response));
    }
}

// JSON response builders
public static String createJSONSuccessResponse(Map<String, Object> data) {
    StringBuilder json = new StringBuilder();
    json.append("{");
    json.append("\"success\":true,");
    // The timestamp is milliseconds since the epoch at build time.
    json.append("\"timestamp\":").append(System.currentTimeMillis());
    // Null or empty data leaves out the data field, giving only success and timestamp.
    if (data != null && !data.isEmpty()) {
        json.append(",\"data\":");
        json.append(convertMapToJson(data));
    }
    json.append("}");
    return json.toString();
}

public static String createJSONErrorResponse(String errorId, String message) {
    StringBuilder json = new StringBuilder();
    json.append("{");
    json.append("\"success\":false,");
    json.append("\"timestamp\":").append(System.currentTimeMillis());
    json.append(",\"error\":{");
    // Both fields are escaped; a null id or message is written as an empty string.
    json.append("\"id\":\"").append(escapeJsonString(errorId)).append("\",");
    json.append("\"message\":\"").append(escapeJsonString(message)).append("\"");
    json.append("}");
    json.append("}");
    return json.toString();
}

// XML response builders
public static String createXMLErrorResponse(String errorId, String message) {
    StringBuilder xml = new StringBuilder();
    // The error envelope always carries a UTF-8 prolog and a results root.
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xml.append("<results><error>");
    xml.append("<errorcode>").append(escapeXmlString(errorId)).append("</errorcode>");
    xml.append("<errormsg>").append(escapeXmlString(message)).append("</errormsg>");
    xml.append("</error></results>");
    return xml.toString();
}

// Response type from the responsetype parameter or the dojson header
public static String parseResponseType(HttpServletRequest request) {
    // Check if responsetype parameter exists
    String responsetype = request.getParameter("responsetype");
    // The parameter wins only when, once lowercased and trimmed, it is one of the four known
    // types, so " JSON" gives "json" while "csv" is ignored and the header is checked next.
    if (responsetype != null && !responsetype.isEmpty()) {
        responsetype = responsetype.toLowerCase().trim();
        if ("json".equals(responsetype) || "xml".equals(responsetype) ||
            "rawjson".equals(responsetype) || "rawxml".equals(responsetype)) {
            return responsetype;
        }
    }
    
    // Check if dojson header exists (any value means rawjson)
    String dojsonHeader = request.getHeader("dojson");
    // A dojson header with any value, even empty, selects rawjson.
    if (dojsonHeader != null) {
        return "rawjson";
    }
    
    // Default to rawxml
    return "rawxml";
}

//------------------- QUERY EXECUTION -------------------

// True when the request came through CloudFront: an X-Amz-Cf-Id value or
// a Via header naming cloudfront.
public static boolean viaCloudFront(String amzCfId, String via) {
    // A blank X-Amz-Cf-Id is ignored; the Via header is matched without regard to case.
    if (amzCfId != null && !amzCfId.trim().isEmpty()) {
        return true;
    }
    return via != null && via.toLowerCase().contains("cloudfront");
}

// The query timeout: the system property eac.b2.queryTimeoutSeconds when it
// is a number in [10, DEFAULT_QUERY_TIMEOUT_SECONDS], otherwise the CDN or
// the default ceiling.
public static int queryTimeoutSeconds(boolean viaCdn) {
    try {
        // An unset property parses "" and throws, which the catch absorbs; "30" gives 30.
        int override = Integer.parseInt(System.getProperty("eac.b2.queryTimeoutSeconds", "").trim());
        // Values outside 10 to 300, for example 5 or 600, are ignored; a valid override applies
        // whether or not the request came through the CDN.
        if (override >= 10 && override <= DEFAULT_QUERY_TIMEOUT_SECONDS) {
            return override;
        }
    } catch (Exception e) {
        // No override or unparseable: the default below stands.
    }
    // Without an override, CDN requests get 110 seconds and all others 300.
    return viaCdn ? CDN_QUERY_TIMEOUT_SECONDS : DEFAULT_QUERY_TIMEOUT_SECONDS;
}

// True when the SQL failure looks like a timeout: a timeout-shaped error in
// the exception chain, or the elapsed time reached the limit.
public static boolean isQueryTimeout(SQLException e, long startedNanos, int timeoutSeconds) {
    // Every exception linked through getNextException is checked, not only the first.
    for (SQLException ex = e; ex != null; ex = ex.getNextException()) {
        String sqlState = ex.getSQLState();
        if (ex instanceof SQLTimeoutException
                || ex.getErrorCode() == 1013     // ORA-01013 (Oracle user-requested cancel)
                || "57014".equals(sqlState)      // PostgreSQL query_canceled
                || "HY008".equals(sqlState)      // operation canceled
                || "HYT00".equals(sqlState)) {   // timeout expired
            return true;
        }
    }
    // If no code matches, the elapsed time decides; with a 110-second limit, any SQL error raised
    // at or after 110 seconds counts as a timeout.
    return System.nanoTime() - startedNanos >= timeoutSeconds * 1000000000L;
}

// Fills result with the error response for the requested format: the error
// envelope when metadata is requested, otherwise an empty result.
// Mutates and returns result.
public static Map<String, Object> errorResult(Map<String, Object> result,
        int statusCode, String errorId, String errorMessage,
        boolean includeMetadata, String format) {
    // Status and error id are always set, whichever body is chosen.
    result.put("statusCode", statusCode);
    result.put("errorId", errorId);
    if (includeMetadata) {
        // With metadata, "xml" gets the XML envelope and any other format gets the JSON envelope.
        result.put("response", "xml".equals(format)
            ? createXMLErrorResponse(errorId, errorMessage)
            : createJSONErrorResponse(errorId, errorMessage));
    } else {
        // Without metadata, "json" gets an empty array and any other format gets an empty XML
        // document, so raw callers receive no error text.
        result.put("response", format.equals("json")
            ? "[]"
            : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DocumentElement />");
    }
    return result;
}

// Uses the non-CDN timeout; callers with their own budget pass it explicitly.
public static Map<String, Object> executeQuery(String sqlQuery, String responseType) {
    // This overload uses the non-CDN limit, which is the override property or 300 seconds.
    return executeQuery(sqlQuery, responseType, queryTimeoutSeconds(false));
}

public static Map<String, Object> executeQuery(String sqlQuery, String responseType,
        int timeoutSeconds) {
    // responseType must not be null; "json" and "xml" ask for the envelope, while "rawjson" and
    // "rawxml" ask for the bare rows.
    boolean includeMetadata = responseType.equals("json") || responseType.equals("xml");
    // Removing "raw" maps the four types to two formats, for example "rawxml" to "xml".
    String format = responseType.replace("raw", "").toLowerCase();
    Map<String, Object> result = new HashMap<>();
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    StringBuilder buf = null;
    // Timing starts before validation and before the connection is acquired, so the elapsed time
    // in logs and in the timeout fallback includes waiting for the pool.
    long startedNanos = System.nanoTime();
    try {
        // Validate query length
        if (sqlQuery == null || sqlQuery.isEmpty()) {
            // Empty, too long and keyword-rejected queries all return 400 before any connection is
            // taken.
            return errorResult(result, 400, "QUERY_REQUIRED", "SQL query is required",
                includeMetadata, format);
        }
        
        if (sqlQuery.length() > MAX_QUERY_LENGTH) {
            return errorResult(result, 400, "QUERY_TOO_LONG",
                "SQL query too long. Maximum length is " + MAX_QUERY_LENGTH + " characters",
                includeMetadata, format);
        }
        
        // Pre-validate SQL query for injection patterns before database execution
        if (!isSQLInjectionSafe(sqlQuery)) {
            return errorResult(result, 400, "SQL_INJECTION_DETECTED",
                "SQL query contains potentially dangerous content", includeMetadata, format);
        }
        
        // Get default connection
        connection = ConnectionManager.getDefaultConnection();
        // Creating the statement is the first step that needs the database; from here on, the
        // finally block owns the cleanup.
        statement = connection.createStatement();
        // The timeout covers each execution and fetch, and the fetch size asks the driver for 1000
        // rows per round trip.
        statement.setQueryTimeout(timeoutSeconds);
        statement.setFetchSize(FETCH_SIZE);

        // One deadline (nanoTime) for the whole read: the statement timeout
        // bounds each fetch, this bounds the sum (checkReadDeadline).
        long deadlineNanos = startedNanos + timeoutSeconds * 1000000000L;

        // Determine query type (SELECT, INSERT, UPDATE, DELETE)
        String upperSql = sqlQuery.toUpperCase().trim();
        // Any query that passed validation and is not a SELECT is an INSERT, UPDATE or DELETE and
        // goes to executeUpdate.
        boolean isSelect = upperSql.startsWith("SELECT");

        if (isSelect) {
            // Execute query (SELECT statement returns ResultSet)
            resultSet = statement.executeQuery(sqlQuery);

            // Convert to appropriate format, writing straight into the
            // response builder
            buf = new StringBuilder();
            if (format.equals("xml")) {
                int rowCount = appendResultSetXml(resultSet, buf, deadlineNanos);
                if (includeMetadata) {
                    // The XML envelope is a prolog, then results holding rowCount and data, with
                    // the rows inside data.
                    buf.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                 "<results><rowCount>" + rowCount + "</rowCount><data>");
                    buf.append("</data></results>");
                } else {
                    // Raw XML still has a prolog and a results root, unlike the empty
                    // DocumentElement used for raw updates and raw errors.
                    buf.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>");
                    buf.append("</results>");
                }
            } else {
                int rowCount = appendResultSetJson(resultSet, buf, deadlineNanos);
                if (includeMetadata) {
                    // The JSON envelope is
                    // {"success":true,"timestamp":T,"data":{"rowCount":N,"results":[...]}}; raw
                    // JSON is the bare array.
                    buf.insert(0, "{\"success\":true,\"timestamp\":" + System.currentTimeMillis() +
                                 ",\"data\":{\"rowCount\":" + rowCount + ",\"results\":");
                    buf.append("}}");
                    // rowCount is stored in the result map only for enveloped JSON.
                    result.put("rowCount", rowCount);
                }
            }
            // For SELECT the response is a StringBuilder, which writeResponse streams in chunks;
            // other paths store a String.
            result.put("response", buf);
        } else {
            // Execute update (INSERT, UPDATE, DELETE)
            int rowsAffected = statement.executeUpdate(sqlQuery);

            if (format.equals("xml")) {
                // Enveloped XML reports the affected count with an empty data element; raw XML
                // carries no count at all.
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
                    // The data map goes through createJSONSuccessResponse, so rowCount and an
                    // empty results array appear in HashMap order.
                    Map<String, Object> responseData = new HashMap<>();
                    responseData.put("rowCount", rowsAffected);
                    responseData.put("results", new ArrayList<Map<String, Object>>());
                    result.put("response", createJSONSuccessResponse(responseData));
                    result.put("rowCount", rowsAffected);
                } else {
                    // Raw JSON for an update is always an empty array, whatever the count.
                    result.put("response", "[]");
                }
            }
        }

        // Status 200 is set only when no exception was thrown.
        result.put("statusCode", 200);
        return result;

    } catch (SQLException e) {
        // A SQLException is reported as QUERY_TIMEOUT or SQL_EXECUTION_ERROR, both with status
        // 500.
        if (isQueryTimeout(e, startedNanos, timeoutSeconds)) {
            // The log line gives the elapsed time in milliseconds.
            System.err.println("EAC executeQuery: QUERY_TIMEOUT after "
                + (System.nanoTime() - startedNanos) / 1000000L + " ms");
            return errorResult(result, 500, "QUERY_TIMEOUT",
                "The query did not finish within " + timeoutSeconds + " seconds",
                includeMetadata, format);
        }
        // The driver's message is copied into the error message.
        return errorResult(result, 500, "SQL_EXECUTION_ERROR",
            "Error executing SQL query: " + e.getMessage(), includeMetadata, format);
    } catch (OutOfMemoryError e) {
        // Drop the partial result so the error response has heap to build in.
        buf = null;
        result.clear();
        System.err.println("EAC executeQuery: RESULT_TOO_LARGE after "
            + (System.nanoTime() - startedNanos) / 1000000L + " ms");
        return errorResult(result, 500, "RESULT_TOO_LARGE",
            "The result was too large for the Learn server's memory",
            includeMetadata, format);
    } catch (Exception e) {
        // Non-SQL exceptions include the exception message in the error.
        return errorResult(result, 500, "INTERNAL_ERROR",
            "Internal error: " + e.getMessage(), includeMetadata, format);
    } catch (Throwable t) {
        // Any other Error: drop the partial result and answer with a generic error.
        buf = null;
        result.clear();
        System.err.println("EAC executeQuery: " + t.getClass().getName());
        return errorResult(result, 500, "INTERNAL_ERROR", "Internal error",
            includeMetadata, format);
    } finally {
        // Always release connection back to pool
        if (resultSet != null) {
            // Cleanup runs after every return above: result set, then statement, then the
            // connection goes back to ConnectionManager; close failures are swallowed so they
            // cannot replace the response.
            try { resultSet.close(); } catch (SQLException e) {}
        }
        if (statement != null) {
            try { statement.close(); } catch (SQLException e) {}
        }
        if (connection != null) {
            try { ConnectionManager.releaseDefaultConnection(connection); } catch (Exception e) {}
        }
    }
}

//------------------- LICENSE CHECKING -------------------

public static String checkLicense(HttpServletRequest request, String eacVersion, String bbVersion, String username) {
    try {
        // The endpoint is api.jsp under this request's base URL, and the token hashes only that
        // URL's host name.
        String endpoint = getPath(request, "/api.jsp");
        String token = generateLicenseToken(endpoint);
        if (token == null) {
            return null;
        }
        
        // Optional fields are left out when null or empty; the body is written with
        // convertMapToJson.
        Map<String, Object> requestBody = new HashMap<>();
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
        
        // Make HTTP POST request to license check URL
        String licenseCheckUrl = getEnvConfigValue(request.getServletContext(), "LICENSE_CHECK_URL", null);
        if (licenseCheckUrl == null) {
            return null;
        }
        
        URL url = new URL(licenseCheckUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        // Connect and read each wait at most 10 seconds.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        
        // Write request body
        try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write(convertMapToJson(requestBody));
            writer.flush();
        }
        
        // getResponseCode sends the request; anything but 200 gives null.
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            return null;
        }
        
        // Read response body
        StringBuilder response = new StringBuilder();
        // Lines are joined without separators, which leaves JSON content unchanged.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        
        // Parse JSON response and extract "license" field
        JSONParser jsonParser = new JSONParser();
        // The cast needs a JSON object; any other shape throws and the catch returns null.
        JSONObject jsonResponse = (JSONObject) jsonParser.parse(response.toString());
        
        // A response without a license field gives null.
        Object licenseObj = jsonResponse.get("license");
        if (licenseObj == null) {
            return null;
        }
        
        // Convert to string - handle both string and boolean responses
        // A boolean becomes "true"/"false"; a string is used as-is
        // (could be "true", "false", or a permission list like "pl:ig,gg")
        if (licenseObj instanceof Boolean) {
            // Boolean true gives "true"; a string such as "pl:ig,gg" is returned unchanged for the
            // page to expand into permissions.
            return ((Boolean) licenseObj).booleanValue() ? "true" : "false";
        } else if (licenseObj instanceof String) {
            return (String) licenseObj;
        } else {
            return licenseObj.toString();
        }
    } catch (Exception e) {
        // Every failure gives null, which the page then treats as "true".
        System.err.println("Error checking license: " + e.getMessage());
        e.printStackTrace();
        return null;
    }
}

//------------------- LICENSE REGISTRATION -------------------

// Register a new license
public static String registerLicense(HttpServletRequest request, String licenseKey, String eacVersion, String bbVersion, String username) {
    try {
        // The flow is the same as checkLicense, except for the key and the register URL.
        String endpoint = getPath(request, "/api.jsp");
        String token = generateLicenseToken(endpoint);
        if (token == null) {
            return null;
        }
        
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("endpoint", endpoint);
        requestBody.put("token", token);
        // The key is always sent; a null key is written as JSON null.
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
        
        // Make HTTP POST request to license register URL
        String licenseRegisterUrl = getEnvConfigValue(request.getServletContext(), "LICENSE_REGISTER_URL", null);
        if (licenseRegisterUrl == null) {
            return null;
        }
        
        URL url = new URL(licenseRegisterUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        
        // Write request body
        try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write(convertMapToJson(requestBody));
            writer.flush();
        }
        
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            return null;
        }
        
        // Read response body
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        
        // Parse JSON response and extract "license" field
        JSONParser jsonParser = new JSONParser();
        JSONObject jsonResponse = (JSONObject) jsonParser.parse(response.toString());
        
        Object licenseObj = jsonResponse.get("license");
        if (licenseObj == null) {
            return null;
        }
        
        // Convert to string - handle both string and boolean responses
        if (licenseObj instanceof Boolean) {
            return ((Boolean) licenseObj).booleanValue() ? "true" : "false";
        } else if (licenseObj instanceof String) {
            return (String) licenseObj;
        } else {
            return licenseObj.toString();
        }
    } catch (Exception e) {
        // Any failure is logged and gives null.
        System.err.println("Error registering license: " + e.getMessage());
        e.printStackTrace();
        return null;
    }
}

  /**
   * Shared page-context factory, used to obtain and release each request's PageContext.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Resources the page depends on, with their timestamps, reported through getDependants.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Package and class imports, reported through the two getters below; they are filled once in the
   * static block.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    // Runs once at class load, so the sets are built before any request.
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(4);
    _jspx_dependants.put("/WEB-INF/config/taglibs/bbNG.tld", Long.valueOf(1793833916038L));
    _jspx_dependants.put("file:/home/builder/EAC/eac/.claude/worktrees/b2-release-6-2-324/apps/b2/b2-plugin/blackboard-libs/bb-taglibs.jar", Long.valueOf(1793833859295L));
    _jspx_dependants.put("/WEB-INF/util.jspf", Long.valueOf(1793833916014L));
    _jspx_dependants.put("jar:file:/home/builder/EAC/eac/.claude/worktrees/b2-release-6-2-324/apps/b2/b2-plugin/blackboard-libs/bb-taglibs.jar!/META-INF/loginUI.tld", Long.valueOf(1476866894000L));
    _jspx_imports_packages = new java.util.LinkedHashSet<java.lang.String>(59);
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_packages.add("blackboard.platform.session");
    _jspx_imports_packages.add("java.nio");
    _jspx_imports_packages.add("blackboard.persist");
    _jspx_imports_packages.add("blackboard.data");
    _jspx_imports_packages.add("java.util.zip");
    _jspx_imports_packages.add("java.security.spec");
    _jspx_imports_packages.add("java.net");
    _jspx_imports_packages.add("java.util.regex");
    _jspx_imports_packages.add("blackboard.persist.content");
    _jspx_imports_packages.add("blackboard.platform.log");
    _jspx_imports_packages.add("blackboard.persist.gradebook");
    _jspx_imports_packages.add("blackboard.data.gradebook.impl");
    _jspx_imports_packages.add("java.security");
    _jspx_imports_packages.add("blackboard.platform.intl");
    _jspx_imports_packages.add("blackboard.persist.user.impl");
    _jspx_imports_packages.add("blackboard.xml");
    _jspx_imports_packages.add("blackboard.platform.security");
    _jspx_imports_packages.add("blackboard.platform.context");
    _jspx_imports_packages.add("blackboard.data.navigation");
    _jspx_imports_packages.add("blackboard.persist.course");
    _jspx_imports_packages.add("blackboard.platform.plugin.impl");
    _jspx_imports_packages.add("java.lang");
    _jspx_imports_packages.add("blackboard.xss.request");
    _jspx_imports_packages.add("blackboard.data.content");
    _jspx_imports_packages.add("blackboard.platform.vxi.service");
    _jspx_imports_packages.add("java.sql");
    _jspx_imports_packages.add("javax.crypto");
    _jspx_imports_packages.add("blackboard.db");
    _jspx_imports_packages.add("java.util");
    _jspx_imports_packages.add("blackboard.persist.user");
    _jspx_imports_packages.add("blackboard.platform.vxi.persist.impl");
    _jspx_imports_packages.add("blackboard.persist.gradebook.impl");
    _jspx_imports_packages.add("blackboard.persist.navigation");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("blackboard.util");
    _jspx_imports_packages.add("java.nio.charset");
    _jspx_imports_packages.add("blackboard.data.gradebook");
    _jspx_imports_packages.add("org.json.simple");
    _jspx_imports_packages.add("blackboard.platform.plugin");
    _jspx_imports_packages.add("blackboard.platform.config");
    _jspx_imports_packages.add("blackboard.platform.filesystem");
    _jspx_imports_packages.add("java.math");
    _jspx_imports_packages.add("blackboard.platform.security.authentication");
    _jspx_imports_packages.add("blackboard.platform.persistence");
    _jspx_imports_packages.add("blackboard.platform.vxi.data");
    _jspx_imports_packages.add("blackboard.base");
    _jspx_imports_packages.add("blackboard.platform.context.impl");
    _jspx_imports_packages.add("javax.crypto.spec");
    _jspx_imports_packages.add("blackboard.platform");
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("java.text");
    _jspx_imports_packages.add("java.io");
    _jspx_imports_packages.add("blackboard.data.user");
    _jspx_imports_packages.add("blackboard.data.course");
    _jspx_imports_packages.add("org.json.simple.parser");
    _jspx_imports_packages.add("javax.net.ssl");
    _jspx_imports_packages.add("blackboard.platform.db");
    _jspx_imports_packages.add("blackboard.platform.security.EscapeUtility");
    _jspx_imports_classes = new java.util.LinkedHashSet<java.lang.String>(5);
    _jspx_imports_classes.add("java.util.Base64");
    _jspx_imports_classes.add("java.util.Properties");
    _jspx_imports_classes.add("java.util.Enumeration");
    _jspx_imports_classes.add("java.security.MessageDigest");
    _jspx_imports_classes.add("java.nio.charset.StandardCharsets");
  }

  /**
   * Both fields are volatile so the double-checked lazy setup below publishes them to other
   * threads.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    // Double-checked locking on this: the first caller creates the factory under the lock, and
    // later callers only read the volatile field.
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    // Same lazy pattern: one InstanceManager per servlet, created on first use.
    if (_jsp_instancemanager == null) {

      synchronized (this) { if (_jsp_instancemanager == null) {

        _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());

      }
    } }
    return _jsp_instancemanager;
  }

  /**
   * One handler pool per tag kind, created in _jspInit and released in _jspDestroy, so the two
   * must stay paired.
   */
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_bbNG_genericPage_authentication;
  private org.apache.jasper.runtime.TagHandlerPool _jspx_tagPool_bbNG_jsBlock;

  public void _jspInit() {
    _jspx_tagPool_bbNG_genericPage_authentication= org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _jspx_tagPool_bbNG_jsBlock= org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _jspx_tagPool_bbNG_genericPage_authentication.release();
    _jspx_tagPool_bbNG_jsBlock.release();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Only GET, POST and HEAD are served, except that error dispatches pass with any method.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method)
        && !javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET, POST or HEAD. Jasper also permits OPTIONS");
      return;
    }

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;



    try {
      response.setContentType("text/html;charset=UTF-8");
      // The page context names error.jsp as the error page, uses the session, and has an 8192-byte
      // buffer with autoflush; throwables caught below go through it.
      pageContext = _jspxFactory.getPageContext(this, request, response,
                  "error.jsp", true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n\n\n\n\n\n");
      out.write("\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write('\n');

	// Tell the New Relic agent to ignore this request
	request.setAttribute("com.newrelic.agent.IGNORE",true);
    
// host is the request URL from the platform context and is printed into the client script.
ContextManager ctxMgr = (ContextManager) BbServiceManager.lookupService(ContextManager.class);
String host = ctxMgr.getContext().getRequestUrl();
String input = request.getHeader("referer");
// JSONValue.escape escapes backslashes, double quotes and control characters, and single quotes
// are then escaped too, so the value can sit inside a single-quoted script literal below.
String myReferrer = input == null ? null : org.json.simple.JSONValue.escape(input).replace("'", "\\'");
// A missing or empty referrer throws "Error referrer", which goes to the error page.
if(myReferrer != null && !myReferrer.equals("")){
     BbSession bbSession=ctxMgr.getContext().getSession();
     // The user must be authenticated and not named GUEST in any letter case; otherwise "Error No
     // login" is thrown.
     if(bbSession.isAuthenticated()  && !bbSession.getUserName().toUpperCase().equals("GUEST")){
        // Get the language that blackboard is using from the rubrics bundle
        BbResourceBundle bbCommonBundle = BbServiceManager.getBundleManager().getBundle( "rubrics" );
        // Only an es_ES locale is kept; every other locale, es_MX included, becomes en_US.
        String langTemp = "en_US";
        String langcode = bbCommonBundle.getLocale().getLocale();
        if(langcode.equals("es_ES")) langTemp = langcode;
        // The six grid labels come from the bundle and are printed into the script's query object.
        String row1label = bbCommonBundle.getString("grid.row1.label");
        String row2label = bbCommonBundle.getString("grid.row2.label");
        String row3label = bbCommonBundle.getString("grid.row3.label");
        String col1label = bbCommonBundle.getString("grid.column1.label");
        String col2label = bbCommonBundle.getString("grid.column2.label");
        String col3label = bbCommonBundle.getString("grid.column3.label");
        // ----- EXTRACT PLUGIN INFO ----
        String pgId = "ea", pgHandle = "eacvis";
        PlugInManager pgm = (PlugInManager) BbServiceManager.lookupService(PlugInManager.class);
        // The plugin is found by vendor id and handle; cmsUrl is that plugin's URI stem and
        // prefixes the callback URL.
        PlugIn pg = pgm.getPlugIn(pgId, pgHandle);
        pg.getVersion().toString();
        String cmsUrl = PlugInUtil.getUriStem(pgId,pgHandle);
        ConfigurationService configManager = (ConfigurationService) BbServiceManager.lookupService(ConfigurationService.class);
        // The platform version is sent with the license check.
        String bbVersion = configManager.getBbProperty("bbconfig.version.number");
        // ----- EXTRACT BB SERVER INFO ----
        String username= null, sessionHash = null, uid = null;
        configManager = (ConfigurationService) BbServiceManager.lookupService(ConfigurationService.class);
        // The database type is passed to the client as dbtype.
        String dbtype = configManager.getBbProperty("bbconfig.database.type");
        username = bbSession.getUserName();
        Id userId = bbSession.getUserId(); 
        // The external id is split on underscores and its second part kept, so "_123_1" splits
        // into "", "123", "1" and uid is "123".
        uid = userId.toExternalString().split("_")[1];
        // The session's MD5 hash is passed to the client as sessionHash.
        sessionHash = bbSession.getBbSecureSessionIdMd5();
        // ---- CREATE CALLBACK URL ----
        String eacVersion = getVersion(application);
        String url = cmsUrl+"EACHome.html?v="+eacVersion;
        // ------ TOKEN GENERATION ----------
        String token = generateUserToken(uid, request);
        if(token == null) {
            // A missing token stops the page, which goes to the error page.
            throw new RuntimeException("Token generation failed");
        }
        // ----- CHECK LICENSE USING POST METHOD ------------ 
        String license = checkLicense(request, eacVersion, bbVersion, username);
        if(license == null){
            // Null, whether from missing config, a network failure, a non-200 status or a missing
            // field, counts as "true".
            license = "true";
        }
        // "false" gives an inactive page with all permissions off; "true" turns all eleven on;
        // "pl:ig,gg" is active with only ig and gg on; any other string is active with all off.
        boolean active = !"false".equals(license);
        boolean permSet = "true".equals(license);
        JSONObject permissions = new JSONObject();
        permissions.put("tt",permSet);
        permissions.put("rt",permSet);
        permissions.put("gt",permSet);
        permissions.put("ot",permSet);
        permissions.put("im",permSet);
        permissions.put("em",permSet);
        permissions.put("am",permSet);
        permissions.put("ig",permSet);
        permissions.put("eg",permSet);
        permissions.put("ag",permSet);
        permissions.put("gg",permSet);
        if(license.startsWith("pl:")){
            // Dropping the "pl:" prefix and splitting on commas adds each named permission as
            // true, including names outside the eleven defaults.
            String[] permList = license.substring(3).split(",");
            for(String perm : permList){
                permissions.put(perm,true);
            }
        }

      out.write('\n');
      out.write('\n');
      //  bbNG:genericPage
      blackboard.servlet.tags.ngui.GenericPageTag _jspx_th_bbNG_genericPage_0 = (blackboard.servlet.tags.ngui.GenericPageTag) _jspx_tagPool_bbNG_genericPage_authentication.get(blackboard.servlet.tags.ngui.GenericPageTag.class);
      boolean _jspx_th_bbNG_genericPage_0_reused = false;
      try {
        _jspx_th_bbNG_genericPage_0.setPageContext(_jspx_page_context);
        _jspx_th_bbNG_genericPage_0.setParent(null);
        _jspx_th_bbNG_genericPage_0.setAuthentication("N");
        int _jspx_eval_bbNG_genericPage_0 = _jspx_th_bbNG_genericPage_0.doStartTag();
        // SKIP_BODY skips the whole body; any result other than EVAL_BODY_INCLUDE sends the body
        // into a buffered writer owned by the tag.
        if (_jspx_eval_bbNG_genericPage_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
          Context bbContext = null;
          if (_jspx_eval_bbNG_genericPage_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = org.apache.jasper.runtime.JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_bbNG_genericPage_0);
          }
          bbContext = (Context)_jspx_page_context.findAttribute("bbContext");
          do {
            out.write("\n\n");
            // Markup with a logo, a loading note, a hidden success link and a hidden expiry
            // message; a click on the block calls go().
            out.write("<div style=\"width:100%; height:50%; display:flex; flex-direction:column; align-items:center; justify-content:center; font-size:200%; text-align:center;\" onclick=\"go()\">\n    <img alt=\"EAC Logo\" src=\"Images/eaclogo.png\" style=\"margin:24px;\"/>\n    <div id=\"loading\">\n        <p id=\"loading_text\">Loading...</p>\n    </div>\n    <div id=\"success\" style=\"display: none;\">\n        <p id=\"link_label\">Please click the following link:</p>\n        <p><a href=\"UI2/EacHome.html?v=");
            out.print( eacVersion );
            out.write("\" target= \"_blank\" id=\"link_text\">EAC Visual Data</a></p>\n    </div>\n    <div id=\"error\" style=\"display: none;\">\n        <p id=\"expired\">License expired.</p>\n        <p id=\"contact\">Contact your Blackboard administrator.</p>\n    </div>\n</div>\n\n");
            //  bbNG:jsBlock
            blackboard.servlet.tags.ngui.JavascriptBlockTag _jspx_th_bbNG_jsBlock_0 = (blackboard.servlet.tags.ngui.JavascriptBlockTag) _jspx_tagPool_bbNG_jsBlock.get(blackboard.servlet.tags.ngui.JavascriptBlockTag.class);
            boolean _jspx_th_bbNG_jsBlock_0_reused = false;
            try {
              _jspx_th_bbNG_jsBlock_0.setPageContext(_jspx_page_context);
              _jspx_th_bbNG_jsBlock_0.setParent(_jspx_th_bbNG_genericPage_0);
              int _jspx_eval_bbNG_jsBlock_0 = _jspx_th_bbNG_jsBlock_0.doStartTag();
              if (_jspx_eval_bbNG_jsBlock_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                if (_jspx_eval_bbNG_jsBlock_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                  out = org.apache.jasper.runtime.JspRuntimeLibrary.startBufferedBody(_jspx_page_context, _jspx_th_bbNG_jsBlock_0);
                }
                do {
                  // Loads helper libraries, language strings and the core script, with the version
                  // as the v parameter.
                  out.write("\n    <script type=\"text/javascript\" src=\"Lib/Polyfill/Helpers.min.js\"></script>\n    <script type=\"text/javascript\" src=\"Lib/Underscore_1.9.1/underscore-min.js\"></script>\n    <script type=\"text/javascript\" src=\"UI2/util.js?v=6.2.324\"></script>\n    <script type=\"text/javascript\" src=\"Lang/lang.js?v=");
                  out.print( eacVersion );
                  out.write("\"></script>\n    <script type=\"text/javascript\" src=\"Core/Core.js?v=");
                  out.print( eacVersion );
                  // Client-side BbUrl: a full BACKEND_URL is used as it is, a relative one is
                  // joined to the first one or two path segments, and without config the URL falls
                  // back to b2-api.jsp.
                  out.write("\"></script>\n    <script type=\"text/javascript\">\n        // Store original parameters\n        // Use BACKEND_URL from env.json (loaded by Core.js) - can be relative or full URL\n        let BbUrl;\n        if (window.EAC_ENV_CONFIG && window.EAC_ENV_CONFIG.BACKEND_URL) {\n            const backendUrl = window.EAC_ENV_CONFIG.BACKEND_URL;\n            if (backendUrl.startsWith('http://') || backendUrl.startsWith('https://')) {\n                // Full URL - use as-is\n                BbUrl = backendUrl;\n            } else {\n                // Relative URL - construct full URL\n                const pathParts = window.location.pathname.split('/');\n                const contextPath = '/' + pathParts[1] + (pathParts[2] ? '/' + pathParts[2] : '');\n                BbUrl = window.location.protocol + '//' + window.location.host + contextPath + (backendUrl.startsWith('/') ? backendUrl : '/' + backendUrl);\n            }\n        } else {\n            // Fallback to old behavior if env.json not loaded\n            const pathParts = window.location.pathname.split('/');\n");
                  out.write("            const contextPath = '/' + pathParts[1] + (pathParts[2] ? '/' + pathParts[2] : '');\n            BbUrl = window.location.protocol + '//' + window.location.host + contextPath + '/b2-api.jsp';\n        }\n        const key = 'EAC', BbLang = '");
                  out.print( langTemp );
                  // Server values are printed into single-quoted literals; active and perms go in
                  // unquoted, so perms becomes an object literal from the JSONObject's JSON text.
                  out.write("', ua = navigator.userAgent;\n        // Create query object with all data from JSP\n        // In JSP mode, BbUrl serves as the endpoint identifier for storage\n        const query = {\n            key: key,\n            BbUrl: BbUrl,\n            endpoint: BbUrl, // Use BbUrl as endpoint for storage keying (JSP mode)\n            lang: BbLang,\n            active: ");
                  out.print( active );
                  out.write(",\n            dbtype: '");
                  out.print( dbtype );
                  out.write("',\n            sessionHash: '");
                  out.print( sessionHash );
                  out.write("',\n            uid: '");
                  out.print( uid );
                  out.write("', // CRITICAL: Actual Blackboard user ID from session\n            username: '");
                  out.print( username );
                  out.write("',\n            url: '");
                  out.print( url );
                  out.write("',\n            referrer: '");
                  out.print( myReferrer );
                  out.write("',\n            token: '");
                  out.print( token );
                  out.write("',\n            perms: ");
                  out.print( permissions );
                  out.write(",\n            host: '");
                  out.print( host );
                  out.write("',\n            gridrow1label: '");
                  out.print( row1label );
                  out.write("',\n            gridcolumn1label: '");
                  out.print( col1label );
                  out.write("',\n            gridrow2label: '");
                  out.print( row2label );
                  out.write("',\n            gridcolumn2label: '");
                  out.print( col2label );
                  out.write("',\n            gridrow3label: '");
                  out.print( row3label );
                  out.write("',\n            gridcolumn3label: '");
                  out.print( col3label );
                  // The script stores query under the key EAC, takes the language from saved
                  // settings or query.lang, and maps any "es..." value to es and everything else
                  // to en.
                  out.write("',\n            isLegacy: true // Mark as JSP/legacy mode\n        };\n        window.name = key;\n        window.backed = false;\n        // Language and settings\n        var parent = window.opener, ui = 'UI2';\n        // storedObject is provided by UI2/util.js\n        // Store in legacy format for backward compatibility (initQuerySync uses this)\n        storedObject.set(key, query, true);\n\n        var savedSettings = storedObject.get(query.uid), settings = Util.normalizeSettings(savedSettings), lang = 'en', loading = true;\n        if (savedSettings && typeof savedSettings.language === 'string') lang = settings.language;\n        else if (query) lang = query.lang;\n        lang = typeof lang === 'string' && lang.startsWith('es') ? 'es' : 'en';\n        setLanguage(lang);\n\n        function go() {\n            if (loading) return;\n            // Use Util.openTab which handles the new distributed storage approach\n            // It will properly categorize and store: env config, tokens, and URL params\n            Util.openTab(ui+'/EacHome.html', query);\n");
                  // When active, the UI tab opens at once and the link is shown as a fallback;
                  // otherwise the expiry message is shown.
                  out.write("        }\n\n        document.getElementById('loading_text').innerText = Lang('grid.loadingOoo');\n        document.getElementById('loading').style.display = 'none';\n        loading = false;\n\n        if (!query.active) {\n            document.getElementById('expired').innerText = Lang('msg.expired');\n            document.getElementById('contact').innerText = Lang('msg.contact');\n            document.getElementById('error').style.display = '';\n        } else {\n            Util.openTab(ui+'/EacHome.html', query);\n            document.getElementById('link_label').innerText = Lang('link_label');\n            document.getElementById('link_text').innerText = Lang('link_new');\n            document.getElementById('success').style.display = '';\n        }\n    </script>\n");
                  // EVAL_BODY_AGAIN repeats the body; any other result ends the loop.
                  int evalDoAfterBody = _jspx_th_bbNG_jsBlock_0.doAfterBody();
                  if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
                    break;
                } while (true);
                // A buffered body is popped so out points back at the page writer.
                if (_jspx_eval_bbNG_jsBlock_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                  out = _jspx_page_context.popBody();
                }
              }
              // SKIP_PAGE ends the request at once; the finally block still releases the tag.
              if (_jspx_th_bbNG_jsBlock_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                return;
              }
              // The handler goes back to the pool, and the flag stops releaseTag from releasing it
              // a second time.
              _jspx_tagPool_bbNG_jsBlock.reuse(_jspx_th_bbNG_jsBlock_0);
              _jspx_th_bbNG_jsBlock_0_reused = true;
            } finally {
              org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_bbNG_jsBlock_0, _jsp_getInstanceManager(), _jspx_th_bbNG_jsBlock_0_reused);
            }
            out.write('\n');
            // bbContext is read again after each pass through the page tag body.
            int evalDoAfterBody = _jspx_th_bbNG_genericPage_0.doAfterBody();
            bbContext = (Context)_jspx_page_context.findAttribute("bbContext");
            if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
              break;
          } while (true);
          if (_jspx_eval_bbNG_genericPage_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
            out = _jspx_page_context.popBody();
          }
        }
        // SKIP_PAGE from the outer tag also ends the request, after its handler is released.
        if (_jspx_th_bbNG_genericPage_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
          return;
        }
        _jspx_tagPool_bbNG_genericPage_authentication.reuse(_jspx_th_bbNG_genericPage_0);
        _jspx_th_bbNG_genericPage_0_reused = true;
      } finally {
        org.apache.jasper.runtime.JspRuntimeLibrary.releaseTag(_jspx_th_bbNG_genericPage_0, _jsp_getInstanceManager(), _jspx_th_bbNG_genericPage_0_reused);
      }
      out.write('\n');
      out.write('\n');

		//cleanup

		if(ctxMgr != null)ctxMgr.releaseContext();
	
      out.write('\n');
    } else{
        throw new RuntimeException("Error No login");   
    }
  } else{
    throw new RuntimeException("Error referrer");
  }
  
          } catch( java.lang.Throwable t ) {
             // SkipPageException is a normal stop and is not handled as an error.
             if( !(t instanceof javax.servlet.jsp.SkipPageException)){
                out = _jspx_out;
                // If output is already committed it is flushed, otherwise the buffer is cleared so
                // the error page starts empty.
                if( out != null && out.getBufferSize() != 0 )
                   try {
                      if (response.isCommitted()) {
                        out.flush();
                      } else {
                        out.clearBuffer();
                      }
                   } catch( java.io.IOException e ) {}
                // handlePageException forwards to the error page; without a page context the
                // throwable is wrapped in a ServletException.
                if( _jspx_page_context != null ) _jspx_page_context.handlePageException( t );
                else throw new ServletException(t);
            }
         } finally {
            // The page context is released on every path, including errors.
            _jspxFactory.releasePageContext(_jspx_page_context);
         }
  }
}
