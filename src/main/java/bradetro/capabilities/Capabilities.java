/*
 * Maps each visitor capability to the fixed integer, 0 through 7, that stands for it on the wire,
 * and back.
 */
package bradetro.capabilities;

import org.apache.thrift.TEnum;

/** Thrift enum Capabilities of the chat IDL: what a visitor application can do. */
public enum Capabilities implements TEnum {
  CHAT(0),
  LEAD(1),
  CALL(2),
  INVITATION(3),
  COBROWSE(4),
  FILES_RECEIVE(5),
  FILES_SEND(6),
  OFFLINE(7);

  private final int value;

  private Capabilities(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Inverse of getValue; any number outside 0 to 7, such as 8 or -1, returns null, so callers
   * decoding wire values must handle a null result.
   */
  public static Capabilities findByValue(int value) {
    switch (value) {
      case 0:
        return CHAT;
      case 1:
        return LEAD;
      case 2:
        return CALL;
      case 3:
        return INVITATION;
      case 4:
        return COBROWSE;
      case 5:
        return FILES_RECEIVE;
      case 6:
        return FILES_SEND;
      case 7:
        return OFFLINE;
      default:
        return null;
    }
  }
}
