/*
 * Describes a visitor's device as a Thrift struct: an optional token plus a required capabilities
 * list, application, key, device id and device type. read and write route through the static
 * scheme map to VisitorDeviceStandardScheme, which maps capabilities and the device type to and
 * from 32-bit integers. That scheme calls validate after decoding and before encoding. The field
 * constructor fills the five required fields and leaves token to setToken, so such a struct can be
 * written at once when none of its arguments is null. The generic accessors switch on _Fields, and
 * a null field means unset throughout.
 */
package bradetro.visitor_device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bradetro.capabilities.Capabilities;
import bradetro.device.DeviceType;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/** Thrift struct VisitorDevice of the chat IDL: a visitor application identified by its device. */
public class VisitorDevice implements TBase<VisitorDevice, VisitorDevice._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("VisitorDevice");

  /**
   * Ids 1 to 6 must stay in step with _Fields and with the read switch; capabilities travels as a
   * list of I32 values and deviceType as a single I32.
   */
  private static final TField TOKEN_FIELD_DESC = new TField("token", TType.STRING, (short)1);
  private static final TField CAPABILITIES_FIELD_DESC = new TField("capabilities", TType.LIST, (short)2);
  private static final TField APPLICATION_FIELD_DESC = new TField("application", TType.STRING, (short)3);
  private static final TField KEY_FIELD_DESC = new TField("key", TType.STRING, (short)4);
  private static final TField DEVICE_ID_FIELD_DESC = new TField("deviceId", TType.STRING, (short)5);
  private static final TField DEVICE_TYPE_FIELD_DESC = new TField("deviceType", TType.I32, (short)6);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new VisitorDeviceStandardSchemeFactory());
  }

  public String token;
  /**
   * Each element goes on the wire as its integer value from getValue.
   */
  public List<Capabilities> capabilities;
  public String application;
  public String key;
  public String deviceId;
  public DeviceType deviceType;

  public enum _Fields implements TFieldIdEnum {
    TOKEN((short)1, "token"),
    CAPABILITIES((short)2, "capabilities"),
    APPLICATION((short)3, "application"),
    KEY((short)4, "key"),
    DEVICE_ID((short)5, "deviceId"),
    DEVICE_TYPE((short)6, "deviceType");

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * Linear scan; an id outside 1 to 6 yields null.
     */
    public static _Fields findByThriftId(int fieldId) {
      for (_Fields field : values()) {
        if (field._thriftId == fieldId) {
          return field;
        }
      }
      return null;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  public VisitorDevice() {
  }

  /**
   * Takes every required field but not token, which stays null until setToken; validate is not
   * called here, so a null argument only shows up as an exception on read or write.
   */
  public VisitorDevice(
    List<Capabilities> capabilities,
    String application,
    String key,
    String deviceId,
    DeviceType deviceType)
  {
    this();
    this.capabilities = capabilities;
    this.application = application;
    this.key = key;
    this.deviceId = deviceId;
    this.deviceType = deviceType;
  }

  public VisitorDevice(VisitorDevice other) {
    if (other.isSetToken()) {
      this.token = other.token;
    }
    if (other.isSetCapabilities()) {
      // The list itself is copied into a new ArrayList, so adding or removing entries on the copy
      // leaves the original list unchanged; the elements are not copied.
      this.capabilities = new ArrayList<Capabilities>(other.capabilities);
    }
    if (other.isSetApplication()) {
      this.application = other.application;
    }
    if (other.isSetKey()) {
      this.key = other.key;
    }
    if (other.isSetDeviceId()) {
      this.deviceId = other.deviceId;
    }
    if (other.isSetDeviceType()) {
      this.deviceType = other.deviceType;
    }
  }

  public VisitorDevice deepCopy() {
    return new VisitorDevice(this);
  }

  @Override
  public void clear() {
    this.token = null;
    this.capabilities = null;
    this.application = null;
    this.key = null;
    this.deviceId = null;
    this.deviceType = null;
  }

  /**
   * Returns this for chaining; besides setFieldValue, token is the one field with its own setter.
   */
  public VisitorDevice setToken(String token) {
    this.token = token;
    return this;
  }

  public boolean isSetToken() {
    return this.token != null;
  }

  public boolean isSetCapabilities() {
    return this.capabilities != null;
  }

  public boolean isSetApplication() {
    return this.application != null;
  }

  public boolean isSetKey() {
    return this.key != null;
  }

  public boolean isSetDeviceId() {
    return this.deviceId != null;
  }

  public boolean isSetDeviceType() {
    return this.deviceType != null;
  }

  /**
   * Each cast throws ClassCastException for a value of the wrong class; passing null unsets the
   * field.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case TOKEN:
      this.token = (String)value;
      break;
    case CAPABILITIES:
      this.capabilities = (List<Capabilities>)value;
      break;
    case APPLICATION:
      this.application = (String)value;
      break;
    case KEY:
      this.key = (String)value;
      break;
    case DEVICE_ID:
      this.deviceId = (String)value;
      break;
    case DEVICE_TYPE:
      this.deviceType = (DeviceType)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case TOKEN:
      return this.token;
    case CAPABILITIES:
      return this.capabilities;
    case APPLICATION:
      return this.application;
    case KEY:
      return this.key;
    case DEVICE_ID:
      return this.deviceId;
    case DEVICE_TYPE:
      return this.deviceType;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch (field) {
    case TOKEN:
      return isSetToken();
    case CAPABILITIES:
      return isSetCapabilities();
    case APPLICATION:
      return isSetApplication();
    case KEY:
      return isSetKey();
    case DEVICE_ID:
      return isSetDeviceId();
    case DEVICE_TYPE:
      return isSetDeviceType();
    }
    throw new IllegalStateException();
  }

  /**
   * Compares field by field in id order, token through deviceType, returning at the first
   * difference, and in each field unset sorts before set. For example, two devices that differ
   * only in that one has a token are ordered by that alone, the tokenless one first, and
   * capabilities are never examined.
   */
  @Override
  public int compareTo(VisitorDevice other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }
    int lastComparison = 0;
    lastComparison = Boolean.valueOf(isSetToken()).compareTo(other.isSetToken());
    if (lastComparison == 0 && isSetToken()) {
      lastComparison = TBaseHelper.compareTo(this.token, other.token);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetCapabilities()).compareTo(other.isSetCapabilities());
    if (lastComparison == 0 && isSetCapabilities()) {
      lastComparison = TBaseHelper.compareTo(this.capabilities, other.capabilities);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetApplication()).compareTo(other.isSetApplication());
    if (lastComparison == 0 && isSetApplication()) {
      lastComparison = TBaseHelper.compareTo(this.application, other.application);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetKey()).compareTo(other.isSetKey());
    if (lastComparison == 0 && isSetKey()) {
      lastComparison = TBaseHelper.compareTo(this.key, other.key);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetDeviceId()).compareTo(other.isSetDeviceId());
    if (lastComparison == 0 && isSetDeviceId()) {
      lastComparison = TBaseHelper.compareTo(this.deviceId, other.deviceId);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetDeviceType()).compareTo(other.isSetDeviceType());
    if (lastComparison == 0 && isSetDeviceType()) {
      lastComparison = TBaseHelper.compareTo(this.deviceType, other.deviceType);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * Checks the five required fields in id order and throws on the first null one; token may be
   * missing. An empty capabilities list passes, since only null is rejected.
   */
  public void validate() throws TException {
    if (capabilities == null) {
      throw new TProtocolException("Required field 'capabilities' was not present! Struct: " + toString());
    }
    if (application == null) {
      throw new TProtocolException("Required field 'application' was not present! Struct: " + toString());
    }
    if (key == null) {
      throw new TProtocolException("Required field 'key' was not present! Struct: " + toString());
    }
    if (deviceId == null) {
      throw new TProtocolException("Required field 'deviceId' was not present! Struct: " + toString());
    }
    if (deviceType == null) {
      throw new TProtocolException("Required field 'deviceType' was not present! Struct: " + toString());
    }
  }

  private static class VisitorDeviceStandardSchemeFactory implements SchemeFactory {
    public VisitorDeviceStandardScheme getScheme() {
      return new VisitorDeviceStandardScheme();
    }
  }

  private static class VisitorDeviceStandardScheme extends StandardScheme<VisitorDevice> {
    /**
     * Fields may arrive in any order until STOP; a known id with an unexpected wire type, or an
     * unknown id, is skipped so the stream stays aligned.
     */
    public void read(TProtocol iprot, VisitorDevice struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) {
          break;
        }
        switch (schemeField.id) {
          case 1:
            if (schemeField.type == TType.STRING) {
              struct.token = iprot.readString();
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2:
            if (schemeField.type == TType.LIST) {
              {
                // Pre-sizes the list with the declared count and reads exactly that many I32
                // values, turning each into a Capabilities through findByValue; with a declared
                // size of 2 the loop runs twice and the list ends with 2 entries. readListEnd must
                // follow to leave the list.
                TList _list1 = iprot.readListBegin();
                struct.capabilities = new ArrayList<Capabilities>(_list1.size);
                Capabilities _elem1;
                for (int _i1 = 0; _i1 < _list1.size; ++_i1)
                {
                  _elem1 = Capabilities.findByValue(iprot.readI32());
                  struct.capabilities.add(_elem1);
                }
                iprot.readListEnd();
              }
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3:
            if (schemeField.type == TType.STRING) {
              struct.application = iprot.readString();
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4:
            if (schemeField.type == TType.STRING) {
              struct.key = iprot.readString();
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5:
            if (schemeField.type == TType.STRING) {
              struct.deviceId = iprot.readString();
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6:
            if (schemeField.type == TType.I32) {
              // Stores the enum found for the integer; if this leaves deviceType null, validate
              // below rejects the struct.
              struct.deviceType = DeviceType.findByValue(iprot.readI32());
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Runs after STOP, so a device missing a required field fails with TProtocolException only
      // once all its bytes are consumed.
      struct.validate();
    }

    public void write(TProtocol oprot, VisitorDevice struct) throws TException {
      // Validates before writing anything, so every required field below is non-null and token is
      // the only field that can be left out.
      struct.validate();
      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.token != null) {
        if (struct.isSetToken()) {
          oprot.writeFieldBegin(TOKEN_FIELD_DESC);
          oprot.writeString(struct.token);
          oprot.writeFieldEnd();
        }
      }
      if (struct.capabilities != null) {
        oprot.writeFieldBegin(CAPABILITIES_FIELD_DESC);
        {
          // The list header records I32 as element type and the current size, which the reader
          // uses to pre-size its list and bound its loop.
          oprot.writeListBegin(new TList(TType.I32, struct.capabilities.size()));
          for (Capabilities _iter2 : struct.capabilities)
          {
            oprot.writeI32(_iter2.getValue());
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.application != null) {
        oprot.writeFieldBegin(APPLICATION_FIELD_DESC);
        oprot.writeString(struct.application);
        oprot.writeFieldEnd();
      }
      if (struct.key != null) {
        oprot.writeFieldBegin(KEY_FIELD_DESC);
        oprot.writeString(struct.key);
        oprot.writeFieldEnd();
      }
      if (struct.deviceId != null) {
        oprot.writeFieldBegin(DEVICE_ID_FIELD_DESC);
        oprot.writeString(struct.deviceId);
        oprot.writeFieldEnd();
      }
      if (struct.deviceType != null) {
        oprot.writeFieldBegin(DEVICE_TYPE_FIELD_DESC);
        oprot.writeI32(struct.deviceType.getValue());
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
