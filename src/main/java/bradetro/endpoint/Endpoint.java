/*
 * Holds the address of one endpoint as protocol, host, port and path, and converts it to and from
 * the Thrift wire format through the standard scheme nested at the bottom. The three strings use
 * null to mean unset, while the primitive double port keeps its set state in a bit of
 * __isset_bitfield, which the constructors, clear, setFieldValue and the reader keep in step with
 * the value. All four fields are required: validate rejects a null string before every write and
 * after every read, and the reader itself rejects input that never set the port, since validate
 * cannot tell a missing primitive from zero.
 */
package bradetro.endpoint;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/** Thrift struct Endpoint of the chat IDL: where one chat service is served (protocol://host:port path). */
public class Endpoint implements TBase<Endpoint, Endpoint._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("Endpoint");

  /**
   * Field ids 1 to 4 and wire types here must match the case labels and type checks in the reader
   * below; port travels as a DOUBLE.
   */
  private static final TField PROTOCOL_FIELD_DESC = new TField("protocol", TType.STRING, (short)1);
  private static final TField HOST_FIELD_DESC = new TField("host", TType.STRING, (short)2);
  private static final TField PORT_FIELD_DESC = new TField("port", TType.DOUBLE, (short)3);
  private static final TField PATH_FIELD_DESC = new TField("path", TType.STRING, (short)4);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new EndpointStandardSchemeFactory());
  }

  public String protocol;
  public String host;
  public double port;
  public String path;

  private static final int __PORT_ISSET_ID = 0;
  /**
   * Bit __PORT_ISSET_ID (bit 0) records whether port holds a value, since a double cannot be null;
   * 0 means nothing is set.
   */
  private byte __isset_bitfield = 0;

  public enum _Fields implements TFieldIdEnum {
    PROTOCOL((short)1, "protocol"),
    HOST((short)2, "host"),
    PORT((short)3, "port"),
    PATH((short)4, "path");

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * Scans the four constants linearly and returns null for an id none of them has, e.g. 5.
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

  public Endpoint() {
  }

  public Endpoint(
    String protocol,
    String host,
    double port,
    String path)
  {
    this();
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    // Marks port set even when the passed value is 0, so a zero port still counts as present.
    setPortIsSet(true);
    this.path = path;
  }

  public Endpoint(Endpoint other) {
    // Copying the whole bitfield carries the port's set state along with its value; the strings
    // are shared by reference, which is enough since String is immutable.
    __isset_bitfield = other.__isset_bitfield;
    if (other.isSetProtocol()) {
      this.protocol = other.protocol;
    }
    if (other.isSetHost()) {
      this.host = other.host;
    }
    this.port = other.port;
    if (other.isSetPath()) {
      this.path = other.path;
    }
  }

  public Endpoint deepCopy() {
    return new Endpoint(this);
  }

  @Override
  public void clear() {
    this.protocol = null;
    this.host = null;
    // Clearing the bit and zeroing port together restore the state of a fresh instance, in which
    // isSetPort is false.
    setPortIsSet(false);
    this.port = 0;
    this.path = null;
  }

  public String getProtocol() {
    return this.protocol;
  }

  public boolean isSetProtocol() {
    return this.protocol != null;
  }

  public String getHost() {
    return this.host;
  }

  public boolean isSetHost() {
    return this.host != null;
  }

  public double getPort() {
    return this.port;
  }

  public boolean isSetPort() {
    return EncodingUtils.testBit(__isset_bitfield, __PORT_ISSET_ID);
  }

  public void setPortIsSet(boolean value) {
    __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __PORT_ISSET_ID, value);
  }

  public String getPath() {
    return this.path;
  }

  public boolean isSetPath() {
    return this.path != null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case PROTOCOL:
      this.protocol = (String)value;
      break;
    case HOST:
      this.host = (String)value;
      break;
    case PORT:
      // A null value unsets the port and stores 0; any other value must be a Double, which is
      // unboxed.
      setPortIsSet(value != null);
      this.port = value == null ? 0 : (Double)value;
      break;
    case PATH:
      this.path = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case PROTOCOL:
      return this.protocol;
    case HOST:
      return this.host;
    case PORT:
      // Returns the boxed port even when its bit is clear, so an unset port reads back as 0.0; use
      // isSet to tell the two apart.
      return this.port;
    case PATH:
      return this.path;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch (field) {
    case PROTOCOL:
      return isSetProtocol();
    case HOST:
      return isSetHost();
    case PORT:
      return isSetPort();
    case PATH:
      return isSetPath();
    }
    throw new IllegalStateException();
  }

  @Override
  public int compareTo(Endpoint other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }
    int lastComparison = 0;
    // Orders field by field in id order, and within each field an unset value sorts before a set
    // one because false compares below true; e.g. a null protocol against "http" yields -1 without
    // looking at host.
    lastComparison = Boolean.valueOf(isSetProtocol()).compareTo(other.isSetProtocol());
    if (lastComparison == 0 && isSetProtocol()) {
      lastComparison = TBaseHelper.compareTo(this.protocol, other.protocol);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetHost()).compareTo(other.isSetHost());
    if (lastComparison == 0 && isSetHost()) {
      lastComparison = TBaseHelper.compareTo(this.host, other.host);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetPort()).compareTo(other.isSetPort());
    if (lastComparison == 0 && isSetPort()) {
      lastComparison = TBaseHelper.compareTo(this.port, other.port);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetPath()).compareTo(other.isSetPath());
    if (lastComparison == 0 && isSetPath()) {
      lastComparison = TBaseHelper.compareTo(this.path, other.path);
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
   * Checks only the string fields; the port's presence is enforced by the reader instead, since a
   * primitive double always has some value.
   */
  public void validate() throws TException {
    if (protocol == null) {
      throw new TProtocolException("Required field 'protocol' was not present! Struct: " + toString());
    }
    if (host == null) {
      throw new TProtocolException("Required field 'host' was not present! Struct: " + toString());
    }
    if (path == null) {
      throw new TProtocolException("Required field 'path' was not present! Struct: " + toString());
    }
  }

  private static class EndpointStandardSchemeFactory implements SchemeFactory {
    public EndpointStandardScheme getScheme() {
      return new EndpointStandardScheme();
    }
  }

  private static class EndpointStandardScheme extends StandardScheme<Endpoint> {
    public void read(TProtocol iprot, Endpoint struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) {
          break;
        }
        // A known id with an unexpected wire type is skipped rather than read, so a port sent as a
        // string leaves its bit clear and the check after the loop fails; a repeated id overwrites
        // the earlier value.
        switch (schemeField.id) {
          case 1:
            if (schemeField.type == TType.STRING) {
              struct.protocol = iprot.readString();
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2:
            if (schemeField.type == TType.STRING) {
              struct.host = iprot.readString();
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3:
            if (schemeField.type == TType.DOUBLE) {
              struct.port = iprot.readDouble();
              struct.setPortIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4:
            if (schemeField.type == TType.STRING) {
              struct.path = iprot.readString();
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
      // Runs before validate because this is the only place a missing port is detected; the reader
      // does not clear the struct first, so a reused instance keeps any port bit set earlier.
      if (!struct.isSetPort()) {
        throw new TProtocolException("Required field 'port' was not found in serialized data! Struct: " + toString());
      }
      struct.validate();
    }

    public void write(TProtocol oprot, Endpoint struct) throws TException {
      struct.validate();
      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.protocol != null) {
        oprot.writeFieldBegin(PROTOCOL_FIELD_DESC);
        oprot.writeString(struct.protocol);
        oprot.writeFieldEnd();
      }
      if (struct.host != null) {
        oprot.writeFieldBegin(HOST_FIELD_DESC);
        oprot.writeString(struct.host);
        oprot.writeFieldEnd();
      }
      // Port is written unconditionally, even when its bit is clear, because a primitive has no
      // null to test; the string fields are guarded by null checks although validate has already
      // rejected nulls.
      oprot.writeFieldBegin(PORT_FIELD_DESC);
      oprot.writeDouble(struct.port);
      oprot.writeFieldEnd();
      if (struct.path != null) {
        oprot.writeFieldBegin(PATH_FIELD_DESC);
        oprot.writeString(struct.path);
        oprot.writeFieldEnd();
      }
      // The stop marker ends the field list, matching the STOP check that ends the reader's loop.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
