/*
 * Stand-in for Blackboard Learn's bbNG:jsBlock tag: writes its body.
 */
package blackboard.servlet.tags.ngui;

import javax.servlet.jsp.tagext.BodyTagSupport;

public class JavascriptBlockTag extends BodyTagSupport {

  @Override
  public int doStartTag() {
    return EVAL_BODY_INCLUDE;
  }
}
