/*
 * Stand-in for Blackboard Learn's BbLocale: a locale such as en_US.
 */
package blackboard.platform.intl;

public class BbLocale {

  private final String locale;

  BbLocale(String locale) {
    this.locale = locale;
  }

  public String getLocale() {
    return locale;
  }
}
