/*
 * Stand-in for Blackboard Learn's PlugInManager: the installed Building Blocks are listed
 * in plugins.properties beside it as vendor.handle=version.
 */
package blackboard.platform.plugin;

import java.util.Locale;
import java.util.ResourceBundle;

public class PlugInManager {

  public PlugIn getPlugIn(String vendor, String handle) {
    ResourceBundle installed = ResourceBundle.getBundle("blackboard.platform.plugin.plugins", Locale.ROOT);
    String key = vendor + "." + handle;
    return installed.containsKey(key) ? new PlugIn(installed.getString(key)) : null;
  }
}
