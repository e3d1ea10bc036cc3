/*
 * Stand-in for Blackboard Learn's bbData:context tag: puts the current Context in the page
 * attribute named by its id, and lets the body's failures through to the error page.
 */
package blackboard.servlet.tags.data;

import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;

import javax.servlet.jsp.tagext.TagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

public class ContextTag extends TagSupport implements TryCatchFinally {

  @Override
  public int doStartTag() {
    ContextManager contextManager = (ContextManager) BbServiceManager.lookupService(ContextManager.class);
    pageContext.setAttribute(id, contextManager.getContext());
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public void doCatch(Throwable t) throws Throwable {
    throw t;
  }

  @Override
  public void doFinally() {
  }
}
