/*
 * Stand-in for Blackboard Learn's BundleManager: a bundle is the properties file of that name
 * beside it, in the locale of the system property bb.locale (default en_US).
 */
package blackboard.platform.intl;

import java.util.Locale;
import java.util.ResourceBundle;

public class BundleManager {

  public BbResourceBundle getBundle(String name) {
    return new BbResourceBundle(
        ResourceBundle.getBundle("blackboard.platform.intl." + name, Locale.ROOT),
        new BbLocale(System.getProperty("bb.locale", "en_US")));
  }
}
