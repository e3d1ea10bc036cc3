/*
 * Stand-in for Blackboard Learn's PlugIn: an installed Building Block and its version.
 */
package blackboard.platform.plugin;

public class PlugIn {

  private String version;

  PlugIn(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }
}
