/*
 * Stand-in for Blackboard Learn's User: the system role comes from the system property
 * bb.role (SYSTEM_ADMIN by default, or NONE).
 */
package blackboard.data.user;

public class User {

  public enum SystemRole { SYSTEM_ADMIN, NONE }

  public SystemRole getSystemRole() {
    return SystemRole.valueOf(System.getProperty("bb.role", "SYSTEM_ADMIN"));
  }
}
