/*
 * Stand-in for Blackboard Learn's bbUI:docTemplate tag: a plain HTML document around its body.
 */
package blackboard.servlet.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ProductionDocTemplateTag extends TagSupport {

  @Override
  public int doStartTag() throws JspException {
    return write(pageContext, "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body>", EVAL_BODY_INCLUDE);
  }

  @Override
  public int doEndTag() throws JspException {
    return write(pageContext, "</body></html>\n", EVAL_PAGE);
  }

  /** Writes the text to the page and answers the tag's result. */
  static int write(PageContext pageContext, String text, int result) throws JspException {
    try {
      pageContext.getOut().write(text);
    } catch (IOException e) {
      throw new JspException(e);
    }
    return result;
  }
}
