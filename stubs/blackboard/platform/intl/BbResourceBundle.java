/*
 * Stand-in for Blackboard Learn's BbResourceBundle: its strings and its locale.
 */
package blackboard.platform.intl;

import java.util.ResourceBundle;

public class BbResourceBundle {

  private final ResourceBundle strings;
  private final BbLocale locale;

  BbResourceBundle(ResourceBundle strings, BbLocale locale) {
    this.strings = strings;
    this.locale = locale;
  }

  public BbLocale getLocale() {
    return locale;
  }

  public String getString(String key) {
    return strings.getString(key);
  }
}
