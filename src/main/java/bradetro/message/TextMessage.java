/*
 * Holds a message record with four string fields (id, text, timestamp and an optional sender) and
 * serializes it through Apache Thrift. A field counts as set exactly when it is non-null, so the
 * unset and isSet helpers, equality, hashing, ordering and toString all rest on null checks. read
 * and write choose a scheme from schemeFactories by the protocol's scheme class. The standard
 * scheme tags each field with its id and type, while the tuple scheme writes the three required
 * strings in a fixed order followed by a one-bit mask for sender. Java serialization goes through
 * the same Thrift path using the compact protocol.
 */
package bradetro.message;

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

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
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

public class TextMessage implements Serializable, Cloneable, Comparable, TBase
{
	/**
	 * Struct descriptor written at the start of each standard-scheme write.
	 */
	private static final TStruct structDesc = new TStruct("TextMessage");
	/**
	 * Type 11 is Thrift's string type, and the last argument is the field id; ids 1 to 4 must stay
	 * in step with _Fields and with the cases in readStandard.
	 */
	private static final TField idField = new TField("id", (byte)11, (short)1);
	private static final TField textField = new TField("text", (byte)11, (short)2);
	private static final TField timestampField = new TField("timestamp", (byte)11, (short)3);
	private static final TField senderField = new TField("sender", (byte)11, (short)4);
	/**
	 * Keyed by scheme class; read and write look up the protocol's getScheme() here, so a scheme
	 * class with no entry makes the lookup return null.
	 */
	private static final Map<Class<? extends IScheme>, SchemeFactory> schemeFactories = new HashMap<>();

	public String id;

	/**
	 * Casts and delegates to compareWith, so the argument must be a TextMessage.
	 */
	public int compareTo(Object other)
	{
		return compareWith((TextMessage)other);
	}

	static
	{
		// Both schemes are registered once when the class loads, before any read or write can run.
		schemeFactories.put(StandardScheme.class, new StandardSchemeFactory());
		schemeFactories.put(TupleScheme.class, new TupleSchemeFactory());
	}

	public String text;

	/**
	 * Resolves a numeric Thrift id through findByThriftId; ids without a matching constant give
	 * null.
	 */
	public _Fields fieldForId(int fieldId)
	{
		return fieldById(fieldId);
	}

	public String timestamp;

	/**
	 * Same as copy; the fields are immutable Strings, so sharing their references is enough for a
	 * deep copy.
	 */
	public TBase deepCopy()
	{
		return copy();
	}

	public String sender;

	public Object getFieldValue(TFieldIdEnum field)
	{
		return getField((_Fields)field);
	}

	/**
	 * SENDER is the only field that validate lets be absent.
	 */
	private static final _Fields[] optionalFields;

	/**
	 * Per-field metadata keyed by _Fields, also registered with FieldMetaData for this class in
	 * the static block below.
	 */
	public static final Map<_Fields, FieldMetaData> metaDataMap;

	public boolean isSet(TFieldIdEnum field)
	{
		return isSetField((_Fields)field);
	}

	static {
		optionalFields = (new _Fields[] {
			_Fields.SENDER });
		Map<_Fields, FieldMetaData> tempMap = new EnumMap<>(_Fields.class);
		// Requirement 1 marks a field required and 2 marks it optional, in line with validate
		// checking only id, text and timestamp; the extra name in the value metadata is a typedef
		// label, and the stored value is still a plain string.
		tempMap.put(_Fields.ID, new FieldMetaData("id", (byte)1, new FieldValueMetaData((byte)11)));
		tempMap.put(_Fields.TEXT, new FieldMetaData("text", (byte)1, new FieldValueMetaData((byte)11)));
		tempMap.put(_Fields.TIMESTAMP, new FieldMetaData("timestamp", (byte)1, new FieldValueMetaData((byte)11, "Timestamp")));
		tempMap.put(_Fields.SENDER, new FieldMetaData("sender", (byte)2, new FieldValueMetaData((byte)11, "EmployeeId")));
		// Wrapped unmodifiable so callers cannot change the shared metadata.
		metaDataMap = Collections.unmodifiableMap(tempMap);
		FieldMetaData.addStructMetaDataMap(TextMessage.class, metaDataMap);
	}

	public void setFieldValue(TFieldIdEnum field, Object value)
	{
		setField((_Fields)field, value);
	}

	public TextMessage()
	{
	}

	/**
	 * Copies only set fields; unset ones stay null, which gives the same result because set means
	 * non-null.
	 */
	public TextMessage(TextMessage other)
	{
		if(other.isSetId())
			id = other.id;
		if(other.isSetText())
			text = other.text;
		if(other.isSetTimestamp())
			timestamp = other.timestamp;
		if(other.isSetSender())
			sender = other.sender;
	}

	public TextMessage copy()
	{
		return new TextMessage(this);
	}

	/**
	 * Afterwards the message fails validate until id, text and timestamp are assigned again.
	 */
	public void clear()
	{
		id = null;
		text = null;
		timestamp = null;
		sender = null;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Returns this so setters chain, e.g. new TextMessage().setId("a").setText("b"); passing null
	 * has the same effect as unsetId.
	 */
	public TextMessage setId(String id)
	{
		this.id = id;
		return this;
	}

	public void unsetId()
	{
		id = null;
	}

	public boolean isSetId()
	{
		return id != null;
	}

	/**
	 * Only false has an effect, clearing id; true leaves the field untouched because presence
	 * comes from the value being non-null, so the caller must assign the value itself, as
	 * readTuple does before calling this.
	 */
	public void setIdIsSet(boolean value)
	{
		if(!value)
			id = null;
	}

	public String getText()
	{
		return text;
	}

	public TextMessage setText(String text)
	{
		this.text = text;
		return this;
	}

	public void unsetText()
	{
		text = null;
	}

	public boolean isSetText()
	{
		return text != null;
	}

	public void setTextIsSet(boolean value)
	{
		if(!value)
			text = null;
	}

	public String getTimestamp()
	{
		return timestamp;
	}

	public TextMessage setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
		return this;
	}

	public void unsetTimestamp()
	{
		timestamp = null;
	}

	public boolean isSetTimestamp()
	{
		return timestamp != null;
	}

	public void setTimestampIsSet(boolean value)
	{
		if(!value)
			timestamp = null;
	}

	public String getSender()
	{
		return sender;
	}

	public TextMessage setSender(String sender)
	{
		this.sender = sender;
		return this;
	}

	public void unsetSender()
	{
		sender = null;
	}

	public boolean isSetSender()
	{
		return sender != null;
	}

	public void setSenderIsSet(boolean value)
	{
		if(!value)
			sender = null;
	}

	/**
	 * A null value unsets the field; any other value is cast to String, so a non-String value
	 * throws ClassCastException.
	 */
	public void setField(_Fields field, Object value)
	{
		switch(field)
		{
		case ID:
			if(value == null)
				unsetId();
			else
				setId((String)value);
			break;

		case TEXT:
			if(value == null)
				unsetText();
			else
				setText((String)value);
			break;

		case TIMESTAMP:
			if(value == null)
				unsetTimestamp();
			else
				setTimestamp((String)value);
			break;

		case SENDER:
			if(value == null)
				unsetSender();
			else
				setSender((String)value);
			break;
		}
	}

	/**
	 * Each constant has a case; the trailing throw is reached only by a constant with no case.
	 */
	public Object getField(_Fields field)
	{
		switch(field)
		{
		case ID:
			return getId();

		case TEXT:
			return getText();

		case TIMESTAMP:
			return getTimestamp();

		case SENDER:
			return getSender();
		}
		throw new IllegalStateException();
	}

	public boolean isSetField(_Fields field)
	{
		// Unlike getField, a null field is rejected up front with IllegalArgumentException.
		if(field == null)
			throw new IllegalArgumentException();
		switch(field)
		{
		case ID:
			return isSetId();

		case TEXT:
			return isSetText();

		case TIMESTAMP:
			return isSetTimestamp();

		case SENDER:
			return isSetSender();
		}
		throw new IllegalStateException();
	}

	public boolean equals(Object that)
	{
		if(that == null)
			return false;
		if(that instanceof TextMessage)
			return equalsMessage((TextMessage)that);
		else
			return false;
	}

	/**
	 * Each field passes when both sides are absent, fails when only one side is present, and
	 * otherwise compares by String.equals; e.g. sender null vs null passes, "x" vs null returns
	 * false.
	 */
	public boolean equalsMessage(TextMessage that)
	{
		if(that == null)
			return false;
		boolean this_present_id = isSetId();
		boolean that_present_id = that.isSetId();
		if(this_present_id || that_present_id)
		{
			if(!this_present_id || !that_present_id)
				return false;
			if(!id.equals(that.id))
				return false;
		}
		boolean this_present_text = isSetText();
		boolean that_present_text = that.isSetText();
		if(this_present_text || that_present_text)
		{
			if(!this_present_text || !that_present_text)
				return false;
			if(!text.equals(that.text))
				return false;
		}
		boolean this_present_timestamp = isSetTimestamp();
		boolean that_present_timestamp = that.isSetTimestamp();
		if(this_present_timestamp || that_present_timestamp)
		{
			if(!this_present_timestamp || !that_present_timestamp)
				return false;
			if(!timestamp.equals(that.timestamp))
				return false;
		}
		boolean this_present_sender = isSetSender();
		boolean that_present_sender = that.isSetSender();
		if(this_present_sender || that_present_sender)
		{
			if(!this_present_sender || !that_present_sender)
				return false;
			if(!sender.equals(that.sender))
				return false;
		}
		return true;
	}

	/**
	 * Adds a presence flag per field, followed by the value only when present, so messages equal
	 * under equalsMessage hash alike; a fully empty message hashes the list [false, false, false,
	 * false].
	 */
	public int hashCode()
	{
		List list = new ArrayList();
		boolean present_id = isSetId();
		list.add(Boolean.valueOf(present_id));
		if(present_id)
			list.add(id);
		boolean present_text = isSetText();
		list.add(Boolean.valueOf(present_text));
		if(present_text)
			list.add(text);
		boolean present_timestamp = isSetTimestamp();
		list.add(Boolean.valueOf(present_timestamp));
		if(present_timestamp)
			list.add(timestamp);
		boolean present_sender = isSetSender();
		list.add(Boolean.valueOf(present_sender));
		if(present_sender)
			list.add(sender);
		return list.hashCode();
	}

	/**
	 * Orders by id, then text, timestamp and sender; for each field an unset value sorts before a
	 * set one (Boolean false before true), set values compare as strings through TBaseHelper, and
	 * the first nonzero result decides.
	 */
	public int compareWith(TextMessage other)
	{
		// Objects of different runtime classes are ordered by class name, not by field contents.
		if(!getClass().equals(other.getClass()))
			return getClass().getName().compareTo(other.getClass().getName());
		int lastComparison = 0;
		lastComparison = Boolean.valueOf(isSetId()).compareTo(Boolean.valueOf(other.isSetId()));
		if(lastComparison != 0)
			return lastComparison;
		if(isSetId())
		{
			lastComparison = TBaseHelper.compareTo(id, other.id);
			if(lastComparison != 0)
				return lastComparison;
		}
		lastComparison = Boolean.valueOf(isSetText()).compareTo(Boolean.valueOf(other.isSetText()));
		if(lastComparison != 0)
			return lastComparison;
		if(isSetText())
		{
			lastComparison = TBaseHelper.compareTo(text, other.text);
			if(lastComparison != 0)
				return lastComparison;
		}
		lastComparison = Boolean.valueOf(isSetTimestamp()).compareTo(Boolean.valueOf(other.isSetTimestamp()));
		if(lastComparison != 0)
			return lastComparison;
		if(isSetTimestamp())
		{
			lastComparison = TBaseHelper.compareTo(timestamp, other.timestamp);
			if(lastComparison != 0)
				return lastComparison;
		}
		lastComparison = Boolean.valueOf(isSetSender()).compareTo(Boolean.valueOf(other.isSetSender()));
		if(lastComparison != 0)
			return lastComparison;
		if(isSetSender())
		{
			lastComparison = TBaseHelper.compareTo(sender, other.sender);
			if(lastComparison != 0)
				return lastComparison;
		}
		return 0;
	}

	public _Fields fieldById(int fieldId)
	{
		return _Fields.findByThriftId(fieldId);
	}

	public void read(TProtocol iprot)
		throws TException
	{
		// The standard read ends with validate, so a stream missing id, text or timestamp throws
		// TProtocolException here.
		schemeFactories.get(iprot.getScheme()).getScheme().read(iprot, this);
	}

	public void write(TProtocol oprot)
		throws TException
	{
		schemeFactories.get(oprot.getScheme()).getScheme().write(oprot, this);
	}

	/**
	 * id, text and timestamp always print, with null shown as "null"; sender appears only when
	 * set, e.g. TextMessage(id:1, text:hi, timestamp:null).
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder("TextMessage(");
		sb.append("id:");
		if(id == null)
			sb.append("null");
		else
			sb.append(id);
		sb.append(", ");
		sb.append("text:");
		if(text == null)
			sb.append("null");
		else
			sb.append(text);
		sb.append(", ");
		sb.append("timestamp:");
		if(timestamp == null)
		{
			sb.append("null");
		} else
		{
			sb.append(timestamp);
		}
		if(isSetSender())
		{
			sb.append(", ");
			sb.append("sender:");
			if(sender == null)
				sb.append("null");
			else
				sb.append(sender);
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Checks id, text and timestamp in that order and throws on the first missing one, embedding
	 * toString in the message; sender is never checked.
	 */
	public void validate()
		throws TException
	{
		if(id == null)
			throw new TProtocolException((new StringBuilder()).append("Required field 'id' was not present! Struct: ").append(toString()).toString());
		if(text == null)
			throw new TProtocolException((new StringBuilder()).append("Required field 'text' was not present! Struct: ").append(toString()).toString());
		if(timestamp == null)
		{
			throw new TProtocolException((new StringBuilder()).append("Required field 'timestamp' was not present! Struct: ").append(toString()).toString());
		} else
		{
			return;
		}
	}

	/**
	 * Writes the compact Thrift encoding to the object stream; the compact protocol uses the
	 * standard scheme, so validate runs and an incomplete message cannot be serialized, and a
	 * TException surfaces as IOException.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		try
		{
			write(new TCompactProtocol(new TIOStreamTransport(out)));
		}
		catch(TException te)
		{
			throw new IOException(te);
		}
	}

	/**
	 * Reads the compact encoding back through readStandard, which ends with validate.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		try
		{
			read(new TCompactProtocol(new TIOStreamTransport(in)));
		}
		catch(TException te)
		{
			throw new IOException(te);
		}
	}


	private static class TextMessageTupleScheme extends TupleScheme
	{
		public void read(TProtocol prot, TBase struct)
			throws TException
		{
			readTuple(prot, (TextMessage)struct);
		}

		public void write(TProtocol prot, TBase struct)
			throws TException
		{
			writeTuple(prot, (TextMessage)struct);
		}

		/**
		 * The layout carries no field ids, only id, text and timestamp in that order, then a
		 * one-bit set where bit 0 means sender follows, so readTuple must read in exactly this
		 * order.
		 */
		public void writeTuple(TProtocol prot, TextMessage struct)
			throws TException
		{
			TTupleProtocol oprot = (TTupleProtocol)prot;
			oprot.writeString(struct.id);
			oprot.writeString(struct.text);
			oprot.writeString(struct.timestamp);
			BitSet optionals = new BitSet();
			if(struct.isSetSender())
				optionals.set(0);
			oprot.writeBitSet(optionals, 1);
			if(struct.isSetSender())
				oprot.writeString(struct.sender);
		}

		public void readTuple(TProtocol prot, TextMessage struct)
			throws TException
		{
			// Unlike the standard read, this path does not call validate.
			TTupleProtocol iprot = (TTupleProtocol)prot;
			struct.id = iprot.readString();
			struct.setIdIsSet(true);
			struct.text = iprot.readString();
			struct.setTextIsSet(true);
			struct.timestamp = iprot.readString();
			struct.setTimestampIsSet(true);
			// When bit 0 is clear, sender keeps whatever value the struct already held.
			BitSet incoming = iprot.readBitSet(1);
			if(incoming.get(0))
			{
				struct.sender = iprot.readString();
				struct.setSenderIsSet(true);
			}
		}
	}


	private static class TupleSchemeFactory
		implements SchemeFactory
	{
		public TextMessageTupleScheme getScheme()
		{
			return new TextMessageTupleScheme();
		}
	}


	private static class TextMessageStandardScheme extends StandardScheme
	{
		public void read(TProtocol iprot, TBase struct)
			throws TException
		{
			readStandard(iprot, (TextMessage)struct);
		}

		public void write(TProtocol oprot, TBase struct)
			throws TException
		{
			writeStandard(oprot, (TextMessage)struct);
		}

		/**
		 * Loops over tagged fields until a field of type 0 (the stop marker) arrives; ids 1 to 4
		 * with string type 11 are stored, while a mismatched type or an unknown id is skipped with
		 * TProtocolUtil.skip so the read continues past it.
		 */
		public void readStandard(TProtocol iprot, TextMessage struct)
			throws TException
		{
			iprot.readStructBegin();
			do
			{
				TField schemeField = iprot.readFieldBegin();
				if(schemeField.type == 0)
					break;
				switch(schemeField.id)
				{
				case 1:
					if(schemeField.type == 11)
					{
						struct.id = iprot.readString();
						struct.setIdIsSet(true);
					} else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;

				case 2:
					if(schemeField.type == 11)
					{
						struct.text = iprot.readString();
						struct.setTextIsSet(true);
					} else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;

				case 3:
					if(schemeField.type == 11)
					{
						struct.timestamp = iprot.readString();
						struct.setTimestampIsSet(true);
					} else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;

				case 4:
					if(schemeField.type == 11)
					{
						struct.sender = iprot.readString();
						struct.setSenderIsSet(true);
					} else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;

				default:
					TProtocolUtil.skip(iprot, schemeField.type);
					break;
				}
				// Called after every field, skipped ones included, so the protocol stays aligned
				// for the next readFieldBegin.
				iprot.readFieldEnd();
			} while(true);
			iprot.readStructEnd();
			// Runs only after the whole struct is consumed, so an incomplete message still leaves
			// the stream positioned after it.
			struct.validate();
		}

		public void writeStandard(TProtocol oprot, TextMessage struct)
			throws TException
		{
			// Validating first means a message missing a required field throws before any bytes
			// are written.
			struct.validate();
			oprot.writeStructBegin(TextMessage.structDesc);
			// Null fields are left out of the encoding entirely, which readStandard treats as
			// unset.
			if(struct.id != null)
			{
				oprot.writeFieldBegin(TextMessage.idField);
				oprot.writeString(struct.id);
				oprot.writeFieldEnd();
			}
			if(struct.text != null)
			{
				oprot.writeFieldBegin(TextMessage.textField);
				oprot.writeString(struct.text);
				oprot.writeFieldEnd();
			}
			if(struct.timestamp != null)
			{
				oprot.writeFieldBegin(TextMessage.timestampField);
				oprot.writeString(struct.timestamp);
				oprot.writeFieldEnd();
			}
			if(struct.sender != null && struct.isSetSender())
			{
				oprot.writeFieldBegin(TextMessage.senderField);
				oprot.writeString(struct.sender);
				oprot.writeFieldEnd();
			}
			// The stop field is the end marker that readStandard loops until it sees.
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
	}


	private static class StandardSchemeFactory
		implements SchemeFactory
	{
		public TextMessageStandardScheme getScheme()
		{
			return new TextMessageStandardScheme();
		}
	}


	/**
	 * Each constant pairs a Thrift field id with its name; the name map is filled from every
	 * constant in the static block.
	 */
	public static enum _Fields
		implements TFieldIdEnum
	{

		ID((short)1, "id"),
		TEXT((short)2, "text"),
		TIMESTAMP((short)3, "timestamp"),
		SENDER((short)4, "sender");

		private static final Map<String, _Fields> byName;
		private final short thriftFieldId;
		private final String fieldName;

		/**
		 * Ids outside 1 to 4 return null.
		 */
		public static _Fields findByThriftId(int fieldId)
		{
			switch(fieldId)
			{
			case 1:
				return ID;

			case 2:
				return TEXT;

			case 3:
				return TIMESTAMP;

			case 4:
				return SENDER;
			}
			return null;
		}

		public short getThriftFieldId()
		{
			return thriftFieldId;
		}

		public String getFieldName()
		{
			return fieldName;
		}

		static
		{
			byName = new HashMap<>();
			for(_Fields field : EnumSet.allOf(_Fields.class))
			{
				byName.put(field.getFieldName(), field);
			}

		}

		private _Fields(short thriftFieldId, String fieldName)
		{
			this.thriftFieldId = thriftFieldId;
			this.fieldName = fieldName;
		}
	}

}
