/*
 * Stand-in for Blackboard Learn's bbUI:breadcrumb tag: writes its body.
 */
package blackboard.servlet.tags;

import javax.servlet.jsp.tagext.BodyTagSupport;

public class BreadcrumbTag extends BodyTagSupport {

  @Override
  public int doStartTag() {
    return EVAL_BODY_INCLUDE;
  }
}
