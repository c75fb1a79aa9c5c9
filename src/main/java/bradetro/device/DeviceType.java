package bradetro.device;

import org.apache.thrift.TEnum;

/** Thrift enum DeviceType of the chat IDL: the kind of device a visitor uses. */
public enum DeviceType implements TEnum {
  ANDROID(0);

  private final int value;

  private DeviceType(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static DeviceType findByValue(int value) { 
    switch (value) {
      case 0:
        return ANDROID;
      default:
        return null;
    }
  }
}
