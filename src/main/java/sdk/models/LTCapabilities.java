/*
 * Enumerates capability flags, each carrying a fixed integer code from 0 to 7 that getValue
 * returns.
 */
package sdk.models;

public enum LTCapabilities {
  CHAT(0),
  LEAD(1),
  CALL(2),
  INVITATION(3),
  COBROWSE(4),
  FILES_RECEIVE(5),
  FILES_SEND(6),
  OFFLINE(7);

  private final int value;

  private LTCapabilities(int value) {
    this.value = value;
  }

  public int getValue() { return value; }
}
