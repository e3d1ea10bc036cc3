/*
 * Stand-in for the EAC licence server, which can't be had here: it answers every check and
 * registration with {"registered": false, "license": false}, so it always refuses.
 */
package learnhost;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseServerStub extends HttpServlet {

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setContentType("application/json");
    response.getWriter().write("{\"registered\": false, \"license\": false}");
  }
}
