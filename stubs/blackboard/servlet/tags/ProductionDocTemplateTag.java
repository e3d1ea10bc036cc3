/*
 * Stand-in for Blackboard Learn's bbUI:docTemplate tag: a plain HTML document around its body.
 */
package blackboard.servlet.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ProductionDocTemplateTag extends TagSupport {

  @Override
  public int doStartTag() throws JspException {
    try {
      pageContext.getOut().write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body>");
    } catch (IOException e) {
      throw new JspException(e);
    }
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException {
    try {
      pageContext.getOut().write("</body></html>\n");
    } catch (IOException e) {
      throw new JspException(e);
    }
    return EVAL_PAGE;
  }
}
