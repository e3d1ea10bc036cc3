/*
 * Stand-in for Blackboard Learn's ConfigurationService: reads bbconfig.properties beside it.
 */
package blackboard.platform.config;

import java.util.Locale;
import java.util.ResourceBundle;

public class ConfigurationService {

  public String getBbProperty(String key) {
    return ResourceBundle.getBundle("blackboard.platform.config.bbconfig", Locale.ROOT).getString(key);
  }
}
