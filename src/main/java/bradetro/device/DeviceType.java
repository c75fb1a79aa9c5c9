package bradetro.device;

import org.apache.thrift.TEnum;

/** Thrift enum DeviceType of the chat IDL: the kind of device a visitor uses. */
public enum DeviceType implements TEnum {
  ANDROID(0);

  private final int value;

  private DeviceType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static DeviceType findByValue(int value) {
    switch (value) {
      case 0:
        return ANDROID;
      default:
        return null;
    }
  }
}
