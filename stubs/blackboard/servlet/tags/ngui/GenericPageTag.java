/*
 * Stand-in for Blackboard Learn's bbNG:genericPage tag: a plain HTML document around its body.
 */
package blackboard.servlet.tags.ngui;

import blackboard.servlet.tags.ProductionDocTemplateTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Wraps its body in a plain HTML document through an inner ProductionDocTemplateTag, which must
 * receive this tag's page context before its start tag. The authentication value is kept but never
 * checked, so this tag enforces no sign-in.
 */
public class GenericPageTag extends BodyTagSupport {

  private final ProductionDocTemplateTag document = new ProductionDocTemplateTag();
  private String authentication;

  public void setAuthentication(String authentication) {
    this.authentication = authentication;
  }

  @Override
  public int doStartTag() throws JspException {
    document.setPageContext(pageContext);
    return document.doStartTag();
  }

  @Override
  public int doEndTag() throws JspException {
    return document.doEndTag();
  }
}
