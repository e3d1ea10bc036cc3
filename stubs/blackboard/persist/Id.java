/*
 * Stand-in for Blackboard Learn's Id, held in Learn's external form _<n>_1.
 */
package blackboard.persist;

public class Id {

  private final String externalString;

  public Id(String externalString) {
    this.externalString = externalString;
  }

  public String toExternalString() {
    return externalString;
  }
}
