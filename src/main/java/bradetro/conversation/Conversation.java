/*
 * Represents a Thrift struct that carries no fields, so its only content on the wire is the struct
 * framing and a STOP marker. Reading discards every field the sender includes, writing emits none,
 * and equality, hashing and ordering treat all instances as the same value. It still goes through
 * the static schemes map like the other structs, so it can be nested, copied and serialized in the
 * same way.
 */
package bradetro.conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/** Thrift struct Conversation of the chat IDL: present in a DialogState while the dialog is open. */
public class Conversation implements TBase<Conversation, Conversation._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("Conversation");

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new ConversationStandardSchemeFactory());
  }

  /**
   * The enum has no constants, so null is the only value the field-based methods below can be
   * handed; isSet turns that into IllegalArgumentException, while the switches in setFieldValue
   * and getFieldValue throw NullPointerException on it.
   */
  public enum _Fields implements TFieldIdEnum {
    ;

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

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

  public Conversation() {
  }

  public Conversation(Conversation other) {
  }

  public Conversation deepCopy() {
    return new Conversation(this);
  }

  @Override
  public void clear() {
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch (field) {
    }
    throw new IllegalStateException();
  }

  /**
   * Any two Conversation instances are equal, which matches compareTo returning 0 for the same
   * class and a hashCode shared by all instances.
   */
  @Override
  public boolean equals(Object that) {
    return that instanceof Conversation && this.isEqualTo((Conversation)that);
  }

  public boolean isEqualTo(Conversation that) {
    return that != null;
  }

  /**
   * Every instance hashes to the hash of an empty list, which is 1 by the List contract, so equal
   * instances share a hash as equals requires.
   */
  @Override
  public int hashCode() {
    return new ArrayList<Object>().hashCode();
  }

  @Override
  public int compareTo(Conversation other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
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

  public void validate() throws TException {
  }

  private static class ConversationStandardSchemeFactory implements SchemeFactory {
    public ConversationStandardScheme getScheme() {
      return new ConversationStandardScheme();
    }
  }

  /**
   * Loops until STOP and skips each field by its declared type, so a sender that includes fields
   * in this struct is still accepted and those fields are dropped.
   */
  private static class ConversationStandardScheme extends StandardScheme<Conversation> {
    public void read(TProtocol iprot, Conversation struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) {
          break;
        }
        switch (schemeField.id) {
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    /**
     * Validate has nothing to check, so the output is always struct begin, STOP and struct end.
     */
    public void write(TProtocol oprot, Conversation struct) throws TException {
      struct.validate();
      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
