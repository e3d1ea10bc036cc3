package org.apache.jsp;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import blackboard.platform.plugin.PlugInUtil;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import learnhost.LearnHost;

import org.apache.catalina.startup.Tomcat;

/** The stand-in host as the start runs it, on the port that env.json's licence URLs name. */
final class TestHost {

  /**
   * Must come first: ENV reads through it, and static fields initialise in textual order.
   */
  private static final ServletContext APPLICATION = application();

  static final Map<String, Object> ENV = config_jsp.readEnvConfig(APPLICATION);
  /**
   * The host listens on the licence URL's port, so licence calls reach its /license context. A URL
   * without a port gives -1.
   */
  static final int PORT = portOf((String) ENV.get("LICENSE_CHECK_URL"));
  static final String STEM = PlugInUtil.getUriStem("ea", "eacvis");

  private static Tomcat tomcat;

  private TestHost() {
  }

  /**
   * Starts the host at most once per JVM, shared by all test classes. It is never stopped.
   */
  static synchronized void start() throws Exception {
    if (tomcat == null) {
      tomcat = LearnHost.start(PORT);
    }
  }

  /** GET of a page, with a Referer when one is given. */
  static HttpResponse<String> get(String page, String referer) throws Exception {
    // STEM ends with '/', so the page name is appended directly.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + STEM + page));
    if (referer != null) {
      request.header("Referer", referer);
    }
    // HttpClient follows no redirects by default, so a redirect comes back as is.
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** A request to the host's webapp, as the pages see it. */
  static HttpServletRequest request() {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getServletContext()).thenReturn(APPLICATION);
    when(request.getScheme()).thenReturn("http");
    when(request.getServerName()).thenReturn("localhost");
    when(request.getServerPort()).thenReturn(PORT);
    // The context path is the stem without its trailing slash.
    when(request.getContextPath()).thenReturn(STEM.substring(0, STEM.length() - 1));
    return request;
  }

  /** The webapp as the pages see it, where they read env.json. */
  private static ServletContext application() {
    ServletContext application = mock(ServletContext.class);
    // The path is relative to the working directory, so tests must run from the project root.
    when(application.getRealPath("/")).thenReturn("src/main/webapp");
    return application;
  }

  private static int portOf(String url) {
    try {
      return new URL(url).getPort();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
