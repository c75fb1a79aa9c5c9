/*
 * Holds the outcome of a successful authentication as a two-field Thrift struct and converts it to
 * and from a Thrift protocol. Reading and writing go through the static schemes map to a
 * StandardScheme, which walks the fields by id and calls validate, so both token and endpoints
 * must be non-null before a write and after a read. The endpoints map travels as i32 keys, taken
 * from each key's getValue, paired with Endpoint structs that read and write themselves.
 */
package bradetro.authentication_public;

import java.util.HashMap;
import java.util.Map;

import bradetro.bradetro_service.BradetroService;
import bradetro.endpoint.Endpoint;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/** Thrift struct AuthenticationResult of the chat IDL: the visitor's token and the endpoints of its services. */
public class AuthenticationResult implements TBase<AuthenticationResult, AuthenticationResult._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("AuthenticationResult");

  /**
   * Field ids 1 and 2 here are the ids the reader's switch matches on; changing one side without
   * the other makes the reader skip the field, and validation then fails.
   */
  private static final TField TOKEN_FIELD_DESC = new TField("token", TType.STRING, (short)1);
  private static final TField ENDPOINTS_FIELD_DESC = new TField("endpoints", TType.MAP, (short)2);

  /**
   * Only StandardScheme is registered, so read and write work only with protocols whose getScheme
   * reports that class; the shared factory builds a new scheme object on each call.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new AuthenticationResultStandardSchemeFactory());
  }

  public String token;
  public Map<BradetroService,Endpoint> endpoints;

  public enum _Fields implements TFieldIdEnum {
    TOKEN((short)1, "token"),
    ENDPOINTS((short)2, "endpoints");

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * Scans every constant in turn; an id with no constant, such as 3, yields null.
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

  public AuthenticationResult() {
  }

  /**
   * Stores the given string and map references as they are; the map is not copied, so later
   * changes made through the caller's reference show up in this struct.
   */
  public AuthenticationResult(
    String token,
    Map<BradetroService,Endpoint> endpoints)
  {
    this();
    this.token = token;
    this.endpoints = endpoints;
  }

  /**
   * Unset fields stay null in the copy; the token string is shared, while the map is rebuilt with
   * the same keys and a new Endpoint per value from Endpoint's copy constructor, so editing an
   * endpoint in the copy leaves the source untouched.
   */
  public AuthenticationResult(AuthenticationResult other) {
    if (other.isSetToken()) {
      this.token = other.token;
    }
    if (other.isSetEndpoints()) {
      Map<BradetroService,Endpoint> __this__endpoints = new HashMap<BradetroService,Endpoint>(other.endpoints.size());
      for (Map.Entry<BradetroService, Endpoint> other_element : other.endpoints.entrySet()) {
        __this__endpoints.put(other_element.getKey(), new Endpoint(other_element.getValue()));
      }
      this.endpoints = __this__endpoints;
    }
  }

  public AuthenticationResult deepCopy() {
    return new AuthenticationResult(this);
  }

  @Override
  public void clear() {
    this.token = null;
    this.endpoints = null;
  }

  public String getToken() {
    return this.token;
  }

  public boolean isSetToken() {
    return this.token != null;
  }

  public Map<BradetroService,Endpoint> getEndpoints() {
    return this.endpoints;
  }

  public boolean isSetEndpoints() {
    return this.endpoints != null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case TOKEN:
      this.token = (String)value;
      break;
    case ENDPOINTS:
      this.endpoints = (Map<BradetroService,Endpoint>)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case TOKEN:
      return this.token;
    case ENDPOINTS:
      return this.endpoints;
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
    case ENDPOINTS:
      return isSetEndpoints();
    }
    throw new IllegalStateException();
  }

  /**
   * Orders first by class name, then field by field in id order, with an unset field ranking
   * before a set one; for example, an instance with no token compares as -1 against one whose
   * token is set, and endpoints are never looked at.
   */
  @Override
  public int compareTo(AuthenticationResult other) {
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
    lastComparison = Boolean.valueOf(isSetEndpoints()).compareTo(other.isSetEndpoints());
    if (lastComparison == 0 && isSetEndpoints()) {
      lastComparison = TBaseHelper.compareTo(this.endpoints, other.endpoints);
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
   * Both fields are required: read calls this after consuming the struct and write calls it before
   * emitting anything, so a missing field makes either side throw TProtocolException instead of
   * producing a partial struct.
   */
  public void validate() throws TException {
    if (token == null) {
      throw new TProtocolException("Required field 'token' was not present! Struct: " + toString());
    }
    if (endpoints == null) {
      throw new TProtocolException("Required field 'endpoints' was not present! Struct: " + toString());
    }
  }

  private static class AuthenticationResultStandardSchemeFactory implements SchemeFactory {
    public AuthenticationResultStandardScheme getScheme() {
      return new AuthenticationResultStandardScheme();
    }
  }

  private static class AuthenticationResultStandardScheme extends StandardScheme<AuthenticationResult> {
    public void read(TProtocol iprot, AuthenticationResult struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // A STOP marker ends the field list; fields may arrive in any order, and a repeated id
        // overwrites the earlier value.
        if (schemeField.type == TType.STOP) {
          break;
        }
        switch (schemeField.id) {
          case 1:
            // A field whose id matches but whose wire type differs is skipped, leaving the member
            // null, which validate then rejects.
            if (schemeField.type == TType.STRING) {
              struct.token = iprot.readString();
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2:
            if (schemeField.type == TType.MAP) {
              {
                TMap _map3 = iprot.readMapBegin();
                // Sizing at twice the entry count keeps the HashMap from resizing while it fills;
                // for 3 entries the capacity 6 rounds up to a table of 8 with a threshold of 6.
                struct.endpoints = new HashMap<BradetroService,Endpoint>(2*_map3.size);
                BradetroService _key3;
                Endpoint _val3;
                for (int _i3 = 0; _i3 < _map3.size; ++_i3)
                {
                  // Each entry is an i32 key passed to BradetroService.findByValue, followed by an
                  // Endpoint struct that reads its own fields from the same protocol.
                  _key3 = BradetroService.findByValue(iprot.readI32());
                  _val3 = new Endpoint();
                  _val3.read(iprot);
                  struct.endpoints.put(_key3, _val3);
                }
                iprot.readMapEnd();
              }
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
      struct.validate();
    }

    public void write(TProtocol oprot, AuthenticationResult struct) throws TException {
      struct.validate();
      oprot.writeStructBegin(STRUCT_DESC);
      // These null checks never skip a field here, because validate above has already thrown if
      // either member was null.
      if (struct.token != null) {
        oprot.writeFieldBegin(TOKEN_FIELD_DESC);
        oprot.writeString(struct.token);
        oprot.writeFieldEnd();
      }
      if (struct.endpoints != null) {
        oprot.writeFieldBegin(ENDPOINTS_FIELD_DESC);
        {
          // The map header declares i32 keys, struct values and the entry count, which the reader
          // uses as its loop bound.
          oprot.writeMapBegin(new TMap(TType.I32, TType.STRUCT, struct.endpoints.size()));
          for (Map.Entry<BradetroService, Endpoint> _iter4 : struct.endpoints.entrySet())
          {
            oprot.writeI32(_iter4.getKey().getValue());
            _iter4.getValue().write(oprot);
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
