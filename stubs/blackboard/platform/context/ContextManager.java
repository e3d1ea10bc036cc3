/*
 * Stand-in for Blackboard Learn's ContextManager: the context is the current request's,
 * bound by ContextFilter, which the stand-in host adds.
 */
package blackboard.platform.context;

import javax.servlet.http.HttpServletRequest;

public class ContextManager {

  static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

  public Context getContext() {
    return new Context(REQUEST.get());
  }

  public void releaseContext() {
    REQUEST.remove();
  }
}
