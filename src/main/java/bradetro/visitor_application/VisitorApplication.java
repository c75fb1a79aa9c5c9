/*
 * Holds a record of three required values (a list of capabilities, an application string and a key
 * string) and two optional strings (token and customToken), and moves it to and from Apache Thrift
 * protocols. A field counts as set exactly when it is non-null, so the isSet, unset and setIsSet
 * methods all read or clear the fields themselves rather than separate flags. read and write
 * choose a scheme by the protocol's scheme class from SCHEME_FACTORIES. The standard scheme writes
 * tagged fields and validates; the tuple scheme writes the required fields by position, then a
 * two-bit presence mask for the optional ones. Java serialization is routed through the compact
 * protocol, and equality, hashing and ordering all walk the fields in id order, checking presence
 * before value.
 */
package bradetro.visitor_application;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bradetro.capabilities.Capabilities;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class VisitorApplication implements Serializable, Cloneable, Comparable, TBase {
  private static final TStruct STRUCT_DESC = new TStruct("VisitorApplication");
  /**
   * Each descriptor pairs a wire name with a Thrift type code and a field id. The ids 1 to 5 must
   * stay in step with _Fields and the case labels in the standard reader, and 11 is the string
   * type code the reader checks before calling readString.
   */
  private static final TField TOKEN_FIELD_DESC = new TField("token", (byte)11, (short)1);
  /**
   * Type 15 is Thrift's list code; the list's elements go out as i32 values (code 8) taken from
   * each capability's getValue.
   */
  private static final TField CAPABILITIES_FIELD_DESC = new TField("capabilities", (byte)15, (short)2);
  private static final TField APPLICATION_FIELD_DESC = new TField("application", (byte)11, (short)3);
  private static final TField KEY_FIELD_DESC = new TField("key", (byte)11, (short)4);
  private static final TField CUSTOM_TOKEN_FIELD_DESC = new TField("customToken", (byte)11, (short)5);
  /**
   * Keyed by scheme class so that read and write can pick the standard or tuple implementation
   * from the protocol's getScheme result; filled once in the static block.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> SCHEME_FACTORIES;
  /**
   * Token and customToken are the only fields marked optional; the other three are required and
   * enforced by validate.
   */
  private static final _Fields[] OPTIONAL_FIELDS;
  /**
   * Per-field metadata, wrapped unmodifiable and registered with FieldMetaData in the static
   * block.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  /**
   * These fields may be assigned directly from outside; a null in any of them is what marks that
   * field as unset.
   */
  public List<Capabilities> capabilities;
  public String application;
  public String key;
  public String token;
  public String customToken;

  /**
   * Casts to VisitorApplication, so passing any other type throws ClassCastException before any
   * comparison happens.
   */
  public int compareTo(Object other) {
    return this.compareToTyped((VisitorApplication)other);
  }

  /**
   * Goes through the copy constructor, so the result has its own capabilities list while the list
   * elements and strings are shared.
   */
  public TBase deepCopy() {
    return this.copy();
  }

  /**
   * Returns null for ids outside 1 to 5, as _Fields.findByThriftId does.
   */
  public TFieldIdEnum fieldForId(int fieldId) {
    return this.findByThriftId(fieldId);
  }

  public Object getFieldValue(TFieldIdEnum field) {
    return this.getField((_Fields)field);
  }

  public boolean isSet(TFieldIdEnum field) {
    return this.isSetField((_Fields)field);
  }

  public void setFieldValue(TFieldIdEnum field, Object value) {
    this.setField((_Fields)field, value);
  }

  public VisitorApplication() {
  }

  /**
   * Fills the three required fields and leaves token and customToken null, i.e. unset, so an
   * instance built here passes validate as long as none of the arguments is null.
   */
  public VisitorApplication(List<Capabilities> capabilities, String application, String key) {
    this();
    this.capabilities = capabilities;
    this.application = application;
    this.key = key;
  }

  /**
   * Copies only fields that are set. Strings are shared by reference, while the capabilities list
   * is rebuilt element by element, so adding to or removing from the copy's list leaves the source
   * list untouched.
   */
  public VisitorApplication(VisitorApplication other) {
    if (other.isSetToken()) {
      this.token = other.token;
    }

    if (other.isSetCapabilities()) {
      List<Capabilities> capabilitiesCopy = new ArrayList(other.capabilities.size());
      for (Capabilities other_element : other.capabilities) {
        capabilitiesCopy.add(other_element);
      }

      this.capabilities = capabilitiesCopy;
    }

    if (other.isSetApplication()) {
      this.application = other.application;
    }

    if (other.isSetKey()) {
      this.key = other.key;
    }

    if (other.isSetCustomToken()) {
      this.customToken = other.customToken;
    }

  }

  public VisitorApplication copy() {
    return new VisitorApplication(this);
  }

  /**
   * Returns every field to the unset state, after which validate fails on the missing
   * capabilities.
   */
  public void clear() {
    this.token = null;
    this.capabilities = null;
    this.application = null;
    this.key = null;
    this.customToken = null;
  }

  public String getToken() {
    return this.token;
  }

  public VisitorApplication setToken(String token) {
    this.token = token;
    return this;
  }

  public void unsetToken() {
    this.token = null;
  }

  public boolean isSetToken() {
    return this.token != null;
  }

  /**
   * Passing false clears the token. Passing true changes nothing, because presence is derived from
   * the field being non-null, so the value must be assigned first; the other setXIsSet methods
   * follow the same rule.
   */
  public void setTokenIsSet(boolean value) {
    if (!value) {
      this.token = null;
    }

  }

  public List<Capabilities> getCapabilities() {
    return this.capabilities;
  }

  public VisitorApplication setCapabilities(List<Capabilities> capabilities) {
    this.capabilities = capabilities;
    return this;
  }

  public void unsetCapabilities() {
    this.capabilities = null;
  }

  public boolean isSetCapabilities() {
    return this.capabilities != null;
  }

  public void setCapabilitiesIsSet(boolean value) {
    if (!value) {
      this.capabilities = null;
    }

  }

  public String getApplication() {
    return this.application;
  }

  public VisitorApplication setApplication(String application) {
    this.application = application;
    return this;
  }

  public void unsetApplication() {
    this.application = null;
  }

  public boolean isSetApplication() {
    return this.application != null;
  }

  public void setApplicationIsSet(boolean value) {
    if (!value) {
      this.application = null;
    }

  }

  public String getKey() {
    return this.key;
  }

  public VisitorApplication setKey(String key) {
    this.key = key;
    return this;
  }

  public void unsetKey() {
    this.key = null;
  }

  public boolean isSetKey() {
    return this.key != null;
  }

  public void setKeyIsSet(boolean value) {
    if (!value) {
      this.key = null;
    }

  }

  public String getCustomToken() {
    return this.customToken;
  }

  public VisitorApplication setCustomToken(String customToken) {
    this.customToken = customToken;
    return this;
  }

  public void unsetCustomToken() {
    this.customToken = null;
  }

  public boolean isSetCustomToken() {
    return this.customToken != null;
  }

  public void setCustomTokenIsSet(boolean value) {
    if (!value) {
      this.customToken = null;
    }

  }

  /**
   * Dispatches on the field constant: a null value unsets the target, and anything else is cast to
   * the field's type, so a value of the wrong type throws ClassCastException and leaves the field
   * unchanged.
   */
  public void setField(_Fields field, Object value) {
    switch(field) {
      case TOKEN:
        if (value == null) {
          this.unsetToken();
        } else {
          this.setToken((String)value);
        }
        break;
      case CAPABILITIES:
        if (value == null) {
          this.unsetCapabilities();
        } else {
          // The raw List cast does not check element types, so a list holding non-Capabilities
          // elements is only caught later, when its elements are used as Capabilities.
          this.setCapabilities((List)value);
        }
        break;
      case APPLICATION:
        if (value == null) {
          this.unsetApplication();
        } else {
          this.setApplication((String)value);
        }
        break;
      case KEY:
        if (value == null) {
          this.unsetKey();
        } else {
          this.setKey((String)value);
        }
        break;
      case CUSTOM_TOKEN:
        if (value == null) {
          this.unsetCustomToken();
        } else {
          this.setCustomToken((String)value);
        }
    }

  }

  /**
   * Returns the raw field value, which is null for an unset field.
   */
  public Object getField(_Fields field) {
    switch(field) {
      case TOKEN:
        return this.getToken();
      case CAPABILITIES:
        return this.getCapabilities();
      case APPLICATION:
        return this.getApplication();
      case KEY:
        return this.getKey();
      case CUSTOM_TOKEN:
        return this.getCustomToken();
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * A null field is rejected with IllegalArgumentException before the switch is reached.
   */
  public boolean isSetField(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    } else {
      switch(field) {
        case TOKEN:
          return this.isSetToken();
        case CAPABILITIES:
          return this.isSetCapabilities();
        case APPLICATION:
          return this.isSetApplication();
        case KEY:
          return this.isSetKey();
        case CUSTOM_TOKEN:
          return this.isSetCustomToken();
        default:
          throw new IllegalStateException();
      }
    }
  }

  /**
   * Null or any object that is not a VisitorApplication is unequal; otherwise the comparison is
   * delegated to equalsTo.
   */
  public boolean equals(Object that) {
    return that == null ? false : (that instanceof VisitorApplication ? this.equalsTo((VisitorApplication)that) : false);
  }

  /**
   * Walks the fields in id order and returns false at the first mismatch. Two unset fields count
   * as equal, one set and one unset do not, and two set fields are compared with equals.
   */
  public boolean equalsTo(VisitorApplication that) {
    if (that == null) {
      return false;
    } else {
      boolean this_present_token = this.isSetToken();
      boolean that_present_token = that.isSetToken();
      if (!this_present_token && !that_present_token || this_present_token && that_present_token && this.token.equals(that.token)) {
        boolean this_present_capabilities = this.isSetCapabilities();
        boolean that_present_capabilities = that.isSetCapabilities();
        if (this_present_capabilities || that_present_capabilities) {
          if (!this_present_capabilities || !that_present_capabilities) {
            return false;
          }

          // List equality depends on order, so the same capabilities in a different order make the
          // two structs unequal.
          if (!this.capabilities.equals(that.capabilities)) {
            return false;
          }
        }

        boolean this_present_application = this.isSetApplication();
        boolean that_present_application = that.isSetApplication();
        if (!this_present_application && !that_present_application || this_present_application && that_present_application && this.application.equals(that.application)) {
          boolean this_present_key = this.isSetKey();
          boolean that_present_key = that.isSetKey();
          if (!this_present_key && !that_present_key || this_present_key && that_present_key && this.key.equals(that.key)) {
            boolean this_present_customToken = this.isSetCustomToken();
            boolean that_present_customToken = that.isSetCustomToken();
            return !this_present_customToken && !that_present_customToken ? true : this_present_customToken && that_present_customToken && this.customToken.equals(that.customToken);
          } else {
            return false;
          }
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Builds a list holding a presence flag for each field, followed by the value when it is set,
   * and hashes that list, so structs equal under equalsTo hash alike. For example, with only key
   * set to "k" the list is [false, false, false, true, "k", false].
   */
  public int hashCode() {
    List<Object> list = new ArrayList();
    boolean present_token = this.isSetToken();
    list.add(present_token);
    if (present_token) {
      list.add(this.token);
    }

    boolean present_capabilities = this.isSetCapabilities();
    list.add(present_capabilities);
    if (present_capabilities) {
      list.add(this.capabilities);
    }

    boolean present_application = this.isSetApplication();
    list.add(present_application);
    if (present_application) {
      list.add(this.application);
    }

    boolean present_key = this.isSetKey();
    list.add(present_key);
    if (present_key) {
      list.add(this.key);
    }

    boolean present_customToken = this.isSetCustomToken();
    list.add(present_customToken);
    if (present_customToken) {
      list.add(this.customToken);
    }

    return list.hashCode();
  }

  /**
   * When the runtime classes differ, orders by class name. Otherwise it goes field by field in id
   * order: an unset value sorts before a set one, because Boolean false compares below true, and
   * values are compared only when both are set. Example: if this has a token and other does not,
   * true compared to false gives 1 and this sorts after other without looking at later fields.
   */
  public int compareToTyped(VisitorApplication other) {
    if (!this.getClass().equals(other.getClass())) {
      return this.getClass().getName().compareTo(other.getClass().getName());
    } else {
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(this.isSetToken()).compareTo(other.isSetToken());
      if (lastComparison != 0) {
        return lastComparison;
      } else {
        if (this.isSetToken()) {
          lastComparison = TBaseHelper.compareTo(this.token, other.token);
          if (lastComparison != 0) {
            return lastComparison;
          }
        }

        lastComparison = Boolean.valueOf(this.isSetCapabilities()).compareTo(other.isSetCapabilities());
        if (lastComparison != 0) {
          return lastComparison;
        } else {
          if (this.isSetCapabilities()) {
            lastComparison = TBaseHelper.compareTo(this.capabilities, other.capabilities);
            if (lastComparison != 0) {
              return lastComparison;
            }
          }

          lastComparison = Boolean.valueOf(this.isSetApplication()).compareTo(other.isSetApplication());
          if (lastComparison != 0) {
            return lastComparison;
          } else {
            if (this.isSetApplication()) {
              lastComparison = TBaseHelper.compareTo(this.application, other.application);
              if (lastComparison != 0) {
                return lastComparison;
              }
            }

            lastComparison = Boolean.valueOf(this.isSetKey()).compareTo(other.isSetKey());
            if (lastComparison != 0) {
              return lastComparison;
            } else {
              if (this.isSetKey()) {
                lastComparison = TBaseHelper.compareTo(this.key, other.key);
                if (lastComparison != 0) {
                  return lastComparison;
                }
              }

              lastComparison = Boolean.valueOf(this.isSetCustomToken()).compareTo(other.isSetCustomToken());
              if (lastComparison != 0) {
                return lastComparison;
              } else {
                if (this.isSetCustomToken()) {
                  lastComparison = TBaseHelper.compareTo(this.customToken, other.customToken);
                  if (lastComparison != 0) {
                    return lastComparison;
                  }
                }

                // All five fields matched in both presence and value.
                return 0;
              }
            }
          }
        }
      }
    }
  }

  public _Fields findByThriftId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * The scheme class reported by the protocol selects the factory, so a tuple protocol decodes the
   * positional layout and other protocols decode tagged fields.
   */
  public void read(TProtocol iprot) throws TException {
    ((SchemeFactory)SCHEME_FACTORIES.get(iprot.getScheme())).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    ((SchemeFactory)SCHEME_FACTORIES.get(oprot.getScheme())).getScheme().write(oprot, this);
  }

  /**
   * Optional fields appear only when set, while the required fields always appear and are printed
   * as null when absent. For a freshly constructed instance the result is
   * VisitorApplication(capabilities:null, application:null, key:null).
   */
  public String toString() {
    StringBuilder sb = new StringBuilder("VisitorApplication(");
    boolean first = true;
    if (this.isSetToken()) {
      sb.append("token:");
      if (this.token == null) {
        sb.append("null");
      } else {
        sb.append(this.token);
      }

      first = false;
    }

    // The separator is needed only when token was printed before capabilities.
    if (!first) {
      sb.append(", ");
    }

    sb.append("capabilities:");
    if (this.capabilities == null) {
      sb.append("null");
    } else {
      sb.append(this.capabilities);
    }

    sb.append(", ");
    sb.append("application:");
    if (this.application == null) {
      sb.append("null");
    } else {
      sb.append(this.application);
    }

    sb.append(", ");
    sb.append("key:");
    if (this.key == null) {
      sb.append("null");
    } else {
      sb.append(this.key);
    }

    if (this.isSetCustomToken()) {
      sb.append(", ");
      sb.append("customToken:");
      if (this.customToken == null) {
        sb.append("null");
      } else {
        sb.append(this.customToken);
      }
    }

    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks the required fields in the order capabilities, application, key and throws for the
   * first one that is missing; optional fields are never checked. The message embeds toString so
   * the offending content can be seen.
   */
  public void validate() throws TException {
    if (this.capabilities == null) {
      throw new TProtocolException("Required field 'capabilities' was not present! Struct: " + this.toString());
    } else if (this.application == null) {
      throw new TProtocolException("Required field 'application' was not present! Struct: " + this.toString());
    } else if (this.key == null) {
      throw new TProtocolException("Required field 'key' was not present! Struct: " + this.toString());
    }
  }

  /**
   * Java serialization writes the struct with the compact protocol instead of default field
   * serialization, and protocol failures surface as an IOException wrapping the TException.
   * Because the standard scheme validates first, serializing an instance that lacks a required
   * field fails.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      this.write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException e) {
      throw new IOException(e);
    }
  }

  /**
   * Reads back what writeObject wrote. Because the standard reader validates at the end, a stream
   * lacking a required field raises IOException.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      this.read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException e) {
      throw new IOException(e);
    }
  }

  static {
    // Maps the two scheme classes to their factories before any read or write can run.
    SCHEME_FACTORIES = new HashMap();
    SCHEME_FACTORIES.put(StandardScheme.class, new VisitorApplication.VisitorApplicationStandardSchemeFactory());
    SCHEME_FACTORIES.put(TupleScheme.class, new VisitorApplication.VisitorApplicationTupleSchemeFactory());
    OPTIONAL_FIELDS = new _Fields[]{VisitorApplication._Fields.TOKEN, VisitorApplication._Fields.CUSTOM_TOKEN};
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap(_Fields.class);
    // In Thrift's metadata, requirement code 2 marks a field optional and 1 marks it required,
    // which agrees with OPTIONAL_FIELDS and validate. The string "Token" names the declared type
    // of both token fields.
    tmpMap.put(VisitorApplication._Fields.TOKEN, new FieldMetaData("token", (byte)2, new FieldValueMetaData((byte)11, "Token")));
    // The element metadata records the Capabilities class under Thrift's enum type code 16.
    tmpMap.put(VisitorApplication._Fields.CAPABILITIES, new FieldMetaData("capabilities", (byte)1, new ListMetaData((byte)15, new EnumMetaData((byte)16, Capabilities.class))));
    tmpMap.put(VisitorApplication._Fields.APPLICATION, new FieldMetaData("application", (byte)1, new FieldValueMetaData((byte)11)));
    tmpMap.put(VisitorApplication._Fields.KEY, new FieldMetaData("key", (byte)1, new FieldValueMetaData((byte)11)));
    tmpMap.put(VisitorApplication._Fields.CUSTOM_TOKEN, new FieldMetaData("customToken", (byte)2, new FieldValueMetaData((byte)11, "Token")));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(VisitorApplication.class, metaDataMap);
  }

  /**
   * The tuple layout carries no field ids. It writes the capabilities count and values, then
   * application and key without any condition, then a two-bit mask (bit 0 for token, bit 1 for
   * customToken), then whichever optional strings are set. Reader and writer must therefore agree
   * exactly on this order.
   */
  private static class VisitorApplicationTupleScheme extends TupleScheme<VisitorApplication> {
    public void write(TProtocol prot, VisitorApplication struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol)prot;
      // Required fields are written with no presence check, so capabilities, application and key
      // must all be non-null here.
      oprot.writeI32(struct.capabilities.size());
      for (Capabilities capability : struct.capabilities) {
        oprot.writeI32(capability.getValue());
      }

      oprot.writeString(struct.application);
      oprot.writeString(struct.key);
      // Example: with only customToken set, bit 1 alone is set and exactly one string follows the
      // mask; the reader sees bit 0 clear and assigns that string to customToken.
      BitSet optionals = new BitSet();
      if (struct.isSetToken()) {
        optionals.set(0);
      }

      if (struct.isSetCustomToken()) {
        optionals.set(1);
      }

      oprot.writeBitSet(optionals, 2);
      if (struct.isSetToken()) {
        oprot.writeString(struct.token);
      }

      if (struct.isSetCustomToken()) {
        oprot.writeString(struct.customToken);
      }

    }

    public void read(TProtocol prot, VisitorApplication struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol)prot;
      // The list header is rebuilt from the count alone, with element type 8 fixed, since the
      // tuple format does not send a type.
      TList list = new TList((byte)8, iprot.readI32());
      struct.capabilities = new ArrayList(list.size);

      for(int i = 0; i < list.size; ++i) {
        // Each i32 is mapped back to a Capabilities constant by its numeric value, the reverse of
        // getValue on write.
        Capabilities capability = Capabilities.findByValue(iprot.readI32());
        struct.capabilities.add(capability);
      }

      struct.setCapabilitiesIsSet(true);
      struct.application = iprot.readString();
      struct.setApplicationIsSet(true);
      struct.key = iprot.readString();
      struct.setKeyIsSet(true);
      // The mask width of 2 must match the width the writer used.
      BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.token = iprot.readString();
        struct.setTokenIsSet(true);
      }

      if (incoming.get(1)) {
        struct.customToken = iprot.readString();
        struct.setCustomTokenIsSet(true);
      }

    }
  }

  private static class VisitorApplicationTupleSchemeFactory implements SchemeFactory {
    public VisitorApplication.VisitorApplicationTupleScheme getScheme() {
      return new VisitorApplication.VisitorApplicationTupleScheme();
    }
  }

  private static class VisitorApplicationStandardScheme extends StandardScheme<VisitorApplication> {
    /**
     * Reads fields until the stop marker, whose type is 0, dispatching on field id. A field with
     * an unexpected type code or an unknown id is skipped rather than rejected, so extra fields
     * are tolerated, and a repeated id overwrites the earlier value.
     */
    public void read(TProtocol iprot, VisitorApplication struct) throws TException {
      iprot.readStructBegin();

      while(true) {
        TField schemeField = iprot.readFieldBegin();
        if (schemeField.type == 0) {
          iprot.readStructEnd();
          // Validation runs only after the whole struct has been consumed, so a missing required
          // field is reported once the input is already past this struct.
          struct.validate();
          return;
        }

        switch(schemeField.id) {
          case 1:
            if (schemeField.type == 11) {
              struct.token = iprot.readString();
              struct.setTokenIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2:
            if (schemeField.type == 15) {
              TList list = iprot.readListBegin();
              struct.capabilities = new ArrayList(list.size);

              for(int i = 0; i < list.size; ++i) {
                Capabilities capability = Capabilities.findByValue(iprot.readI32());
                struct.capabilities.add(capability);
              }

              iprot.readListEnd();
              struct.setCapabilitiesIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3:
            if (schemeField.type == 11) {
              struct.application = iprot.readString();
              struct.setApplicationIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4:
            if (schemeField.type == 11) {
              struct.key = iprot.readString();
              struct.setKeyIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5:
            if (schemeField.type == 11) {
              struct.customToken = iprot.readString();
              struct.setCustomTokenIsSet(true);
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }

        iprot.readFieldEnd();
      }
    }

    /**
     * Validates before writing anything, so an incomplete struct produces no partial output. Null
     * fields are left out, and for the optional fields the extra isSet check is the same as the
     * null check.
     */
    public void write(TProtocol oprot, VisitorApplication struct) throws TException {
      struct.validate();
      oprot.writeStructBegin(VisitorApplication.STRUCT_DESC);
      if (struct.token != null && struct.isSetToken()) {
        oprot.writeFieldBegin(VisitorApplication.TOKEN_FIELD_DESC);
        oprot.writeString(struct.token);
        oprot.writeFieldEnd();
      }

      if (struct.capabilities != null) {
        oprot.writeFieldBegin(VisitorApplication.CAPABILITIES_FIELD_DESC);
        // Elements are written as i32 values from getValue, matching the reader's findByValue.
        oprot.writeListBegin(new TList((byte)8, struct.capabilities.size()));
        for (Capabilities capability : struct.capabilities) {
          oprot.writeI32(capability.getValue());
        }

        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }

      if (struct.application != null) {
        oprot.writeFieldBegin(VisitorApplication.APPLICATION_FIELD_DESC);
        oprot.writeString(struct.application);
        oprot.writeFieldEnd();
      }

      if (struct.key != null) {
        oprot.writeFieldBegin(VisitorApplication.KEY_FIELD_DESC);
        oprot.writeString(struct.key);
        oprot.writeFieldEnd();
      }

      if (struct.customToken != null && struct.isSetCustomToken()) {
        oprot.writeFieldBegin(VisitorApplication.CUSTOM_TOKEN_FIELD_DESC);
        oprot.writeString(struct.customToken);
        oprot.writeFieldEnd();
      }

      // The stop marker ends the field list that the reader's loop waits for.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  private static class VisitorApplicationStandardSchemeFactory implements SchemeFactory {
    public VisitorApplication.VisitorApplicationStandardScheme getScheme() {
      return new VisitorApplication.VisitorApplicationStandardScheme();
    }
  }

  /**
   * Maps each field to its Thrift id and wire name; the ids must match the descriptors and the
   * reader's case labels.
   */
  public static enum _Fields implements TFieldIdEnum {
    TOKEN((short)1, "token"),
    CAPABILITIES((short)2, "capabilities"),
    APPLICATION((short)3, "application"),
    KEY((short)4, "key"),
    CUSTOM_TOKEN((short)5, "customToken");

    /**
     * Indexed by wire name and filled in the static block below, which runs after all constants
     * exist.
     */
    private static final Map<String, _Fields> byName = new HashMap();
    private final short thriftId;
    private final String fieldName;

    /**
     * Returns null rather than throwing for an unknown id.
     */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1:
          return TOKEN;
        case 2:
          return CAPABILITIES;
        case 3:
          return APPLICATION;
        case 4:
          return KEY;
        case 5:
          return CUSTOM_TOKEN;
        default:
          return null;
      }
    }

    public short getThriftFieldId() {
      return this.thriftId;
    }

    public String getFieldName() {
      return this.fieldName;
    }

    private _Fields(short thriftId, String fieldName) {
      this.thriftId = thriftId;
      this.fieldName = fieldName;
    }

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }

    }
  }
}
