/*
 * Part of the stand-in Learn host: binds each request as the current context
 * for ContextManager while the request runs.
 */
package blackboard.platform.context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ContextFilter implements Filter {

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    ContextManager.REQUEST.set((HttpServletRequest) request);
    try {
      chain.doFilter(request, response);
    } finally {
      ContextManager.REQUEST.remove();
    }
  }
}
