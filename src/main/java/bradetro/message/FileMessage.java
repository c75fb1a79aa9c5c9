/*
 * Holds a Thrift struct of two strings, a required text and an optional sender, and converts it to
 * and from any TProtocol. read and write look up the protocol's scheme class in the static schemes
 * map and hand off to FileMessageStandardScheme. That scheme walks fields by id and calls validate
 * after decoding and before encoding. The _Fields enum ties each field to its wire id, so
 * setFieldValue, getFieldValue and isSet can switch on it. A null field counts as unset in the
 * isSet methods, the copy constructor, compareTo and write.
 */
package bradetro.message;

import java.util.HashMap;
import java.util.Map;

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

/** Thrift struct FileMessage of the chat IDL: a file sent in the dialog. */
public class FileMessage implements TBase<FileMessage, FileMessage._Fields> {
  private static final TStruct STRUCT_DESC = new TStruct("FileMessage");

  /**
   * Ids 1 and 2 must stay in step with the _Fields constants and with the case labels in the read
   * switch.
   */
  private static final TField TEXT_FIELD_DESC = new TField("text", TType.STRING, (short)1);
  private static final TField SENDER_FIELD_DESC = new TField("sender", TType.STRING, (short)2);

  /**
   * Maps a protocol's scheme class to its factory; only StandardScheme is registered here, so read
   * and write resolve to FileMessageStandardScheme.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new FileMessageStandardSchemeFactory());
  }

  public String text;
  public String sender;

  public enum _Fields implements TFieldIdEnum {
    TEXT((short)1, "text"),
    SENDER((short)2, "sender");

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * Linear scan over the two constants; an id with no match, such as 3, yields null rather than
     * an exception.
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

  public FileMessage() {
  }

  /**
   * Copies only the fields that are set; Strings are immutable, so sharing the reference is enough
   * for an independent copy.
   */
  public FileMessage(FileMessage other) {
    if (other.isSetText()) {
      this.text = other.text;
    }
    if (other.isSetSender()) {
      this.sender = other.sender;
    }
  }

  public FileMessage deepCopy() {
    return new FileMessage(this);
  }

  @Override
  public void clear() {
    this.text = null;
    this.sender = null;
  }

  public String getText() {
    return this.text;
  }

  public boolean isSetText() {
    return this.text != null;
  }

  public String getSender() {
    return this.sender;
  }

  public boolean isSetSender() {
    return this.sender != null;
  }

  /**
   * Casts without checking, so a non-String value throws ClassCastException; passing null unsets
   * the field.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case TEXT:
      this.text = (String)value;
      break;
    case SENDER:
      this.sender = (String)value;
      break;
    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case TEXT:
      return this.text;
    case SENDER:
      return this.sender;
    }
    throw new IllegalStateException();
  }

  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch (field) {
    case TEXT:
      return isSetText();
    case SENDER:
      return isSetSender();
    }
    throw new IllegalStateException();
  }

  /**
   * Orders by class name when the classes differ, otherwise field by field in id order, stopping
   * at the first difference. Within a field an unset value sorts before a set one because Boolean
   * false precedes true: a message with text null against one with text "a" gives a negative
   * result, and sender is never compared.
   */
  @Override
  public int compareTo(FileMessage other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }
    int lastComparison = 0;
    lastComparison = Boolean.valueOf(isSetText()).compareTo(other.isSetText());
    if (lastComparison == 0 && isSetText()) {
      lastComparison = TBaseHelper.compareTo(this.text, other.text);
    }
    if (lastComparison != 0) {
      return lastComparison;
    }
    lastComparison = Boolean.valueOf(isSetSender()).compareTo(other.isSetSender());
    if (lastComparison == 0 && isSetSender()) {
      lastComparison = TBaseHelper.compareTo(this.sender, other.sender);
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
   * text is the one required field and sender may stay null; since this runs after every read and
   * before every write, a struct without text can neither be decoded nor sent.
   */
  public void validate() throws TException {
    if (text == null) {
      throw new TProtocolException("Required field 'text' was not present! Struct: " + toString());
    }
  }

  private static class FileMessageStandardSchemeFactory implements SchemeFactory {
    public FileMessageStandardScheme getScheme() {
      return new FileMessageStandardScheme();
    }
  }

  private static class FileMessageStandardScheme extends StandardScheme<FileMessage> {
    /**
     * Accepts fields in any order until the STOP marker; a known id with the wrong wire type, or
     * any unknown id, is skipped so its bytes are consumed and the stream stays aligned.
     */
    public void read(TProtocol iprot, FileMessage struct) throws TException {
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
              struct.text = iprot.readString();
            } else {
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2:
            if (schemeField.type == TType.STRING) {
              struct.sender = iprot.readString();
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
      // Runs only after the whole struct is consumed, so a missing text is reported once the
      // reader is already past this struct.
      struct.validate();
    }

    public void write(TProtocol oprot, FileMessage struct) throws TException {
      // Validates before writing anything, so an invalid struct emits no bytes; null fields are
      // left out rather than written empty, and the field stop ends the reader's loop.
      struct.validate();
      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.text != null) {
        oprot.writeFieldBegin(TEXT_FIELD_DESC);
        oprot.writeString(struct.text);
        oprot.writeFieldEnd();
      }
      if (struct.sender != null) {
        if (struct.isSetSender()) {
          oprot.writeFieldBegin(SENDER_FIELD_DESC);
          oprot.writeString(struct.sender);
          oprot.writeFieldEnd();
        }
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
