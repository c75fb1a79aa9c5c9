package bradetro.bradetro_service;

import org.apache.thrift.TEnum;

/**
 * Available Bradetro services
 */
public enum BradetroService implements TEnum {
  
  /**
   * Dialog service
   */
  DIALOG(0),
  
  /**
   * Visitor service
   */
  VISITOR(1),
  
  /**
   * Presence service
   */
  PRESENCE(2),
  
  /**
   * Notification service
   */
  NOTIFICATION(3),
  
  /**
   * Push notification service
   */
  PUSH_NOTIFICATION(4),
  
  /**
   * Offline Visitor Service
   */
  OFFLINE_VISITOR(5),
  
  /**
   * Offline Operator Service
   */
  OFFLINE_OPERATOR(6),
  
  /**
   * File Service
   */
  FILE(7),
  
  /**
   * AutoReply Service
   */
  AUTOREPLY(8);

  /**
   * The integer is the value used on the wire. Changing an existing number breaks compatibility
   * with peers already using it.
   */
  private final int value;

  private BradetroService(final int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value.
   */
  @Override
public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value.
   * @return null if the value is not found.
   */
  public static BradetroService findByValue(final int value) { 
    // Any value outside 0..8 yields null, for example 9. Callers must handle null rather than
    // expect an exception.
    BradetroService result = null;
    switch (value) {
      case 0:
        result = DIALOG;
      break;
      case 1:
        result = VISITOR;
      break;
      case 2:
        result = PRESENCE;
      break;
      case 3:
        result = NOTIFICATION;
      break;
      case 4:
        result = PUSH_NOTIFICATION;
      break;
      case 5:
        result = OFFLINE_VISITOR;
      break;
      case 6:
        result = OFFLINE_OPERATOR;
      break;
      case 7:
        result = FILE;
      break;
      case 8:
        result = AUTOREPLY;
      break;
    default:
		break;
    }
    return result;
  }
}
