/*
 * Stand-in for Blackboard Learn's Context: the session, the user and the URL of one request.
 */
package blackboard.platform.context;

import blackboard.data.user.User;
import blackboard.platform.session.BbSession;

import javax.servlet.http.HttpServletRequest;

public class Context {

  private final HttpServletRequest request;

  Context(HttpServletRequest request) {
    this.request = request;
  }

  public BbSession getSession() {
    return new BbSession(request.getSession());
  }

  public User getUser() {
    return new User();
  }

  public String getRequestUrl() {
    return request.getRequestURL().toString();
  }
}
