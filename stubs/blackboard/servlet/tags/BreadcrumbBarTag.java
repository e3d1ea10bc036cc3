/*
 * Stand-in for Blackboard Learn's bbUI:breadcrumbBar tag: writes its body.
 */
package blackboard.servlet.tags;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Keeps environment and handle without using them, and writes only the tag's body, with no
 * breadcrumb output of its own.
 */
public class BreadcrumbBarTag extends TagSupport {

  private String environment;
  private String handle;

  public void setEnvironment(String environment) {
    this.environment = environment;
  }

  public void setHandle(String handle) {
    this.handle = handle;
  }

  @Override
  public int doStartTag() {
    return EVAL_BODY_INCLUDE;
  }
}
