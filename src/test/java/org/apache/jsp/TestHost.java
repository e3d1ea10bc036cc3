package org.apache.jsp;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import blackboard.platform.plugin.PlugInUtil;

import java.io.FileReader;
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
import org.json.simple.parser.JSONParser;

/** The stand-in host as the start runs it, on the port that env.json's licence URLs name. */
final class TestHost {

  static final Map<?, ?> ENV = readEnv();
  static final int PORT = portOf((String) ENV.get("LICENSE_CHECK_URL"));
  static final String STEM = PlugInUtil.getUriStem("ea", "eacvis");

  private static Tomcat tomcat;

  private TestHost() {
  }

  static synchronized void start() throws Exception {
    if (tomcat == null) {
      tomcat = LearnHost.start(PORT);
    }
  }

  /** GET of a page, with a Referer when one is given. */
  static HttpResponse<String> get(String page, String referer) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + STEM + page));
    if (referer != null) {
      request.header("Referer", referer);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** A request to the host's webapp, as the pages see it. */
  static HttpServletRequest request() {
    HttpServletRequest request = mock(HttpServletRequest.class);
    ServletContext application = mock(ServletContext.class);
    when(application.getRealPath("/")).thenReturn("src/main/webapp");
    when(request.getServletContext()).thenReturn(application);
    when(request.getScheme()).thenReturn("http");
    when(request.getServerName()).thenReturn("localhost");
    when(request.getServerPort()).thenReturn(PORT);
    when(request.getContextPath()).thenReturn(STEM.substring(0, STEM.length() - 1));
    return request;
  }

  private static Map<?, ?> readEnv() {
    try (FileReader reader = new FileReader("src/main/webapp/env.json")) {
      return (Map<?, ?>) new JSONParser().parse(reader);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static int portOf(String url) {
    try {
      return new URL(url).getPort();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
