/*
 * Stand-in for Blackboard Learn's PlugInUtil: the URI stem where Learn serves a Building Block.
 */
package blackboard.platform.plugin;

public class PlugInUtil {

  public static String getUriStem(String vendor, String handle) {
    return "/webapps/" + vendor + "-" + handle + "-BBLEARN/";
  }
}
