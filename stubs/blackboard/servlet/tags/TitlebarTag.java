/*
 * Stand-in for Blackboard Learn's bbUI:titleBar tag: a title bar with its icon and its body.
 */
package blackboard.servlet.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TitlebarTag extends BodyTagSupport {

  private String iconUrl;

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  @Override
  public int doStartTag() throws JspException {
    return ProductionDocTemplateTag.write(pageContext, "<h1><img alt=\"\" src=\"" + iconUrl + "\"/>", EVAL_BODY_INCLUDE);
  }

  @Override
  public int doEndTag() throws JspException {
    return ProductionDocTemplateTag.write(pageContext, "</h1>", EVAL_PAGE);
  }
}
