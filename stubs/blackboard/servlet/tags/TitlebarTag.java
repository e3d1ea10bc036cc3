/*
 * Stand-in for Blackboard Learn's bbUI:titleBar tag: a title bar with its icon and its body.
 */
package blackboard.servlet.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TitlebarTag extends BodyTagSupport {

  private String iconUrl;

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  @Override
  public int doStartTag() throws JspException {
    try {
      pageContext.getOut().write("<h1><img alt=\"\" src=\"" + iconUrl + "\"/>");
    } catch (IOException e) {
      throw new JspException(e);
    }
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException {
    try {
      pageContext.getOut().write("</h1>");
    } catch (IOException e) {
      throw new JspException(e);
    }
    return EVAL_PAGE;
  }
}
