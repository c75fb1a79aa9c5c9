/*
 * Models a Thrift struct that also serves as a throwable exception, carrying a required string
 * message and an optional 16-bit code. Presence of message is tracked by it being non-null, while
 * presence of code is tracked by bit 0 of a private byte, since a primitive short cannot be null.
 * The static block builds the field descriptors and metadata, and registers two serializers: a
 * tagged field-by-field scheme and a compact tuple scheme. read and write pick between them by the
 * protocol's scheme class. Java serialization is routed through the same Thrift encoding.
 */
package bradetro.error;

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

import org.apache.thrift.EncodingUtils;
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

public class Error extends TException implements Serializable, Cloneable, Comparable, TBase
{
    /**
     * Wire-level descriptors: name, Thrift type (11 is string, 6 is i16) and field id, as written
     * in field headers by the standard scheme.
     */
    private static final TStruct STRUCT_DESC;
    private static final TField MESSAGE_FIELD_DESC;
    private static final TField CODE_FIELD_DESC;
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemeFactories;
    public String message;
    public short code;
    /**
     * Bit 0 records whether code was explicitly set, so a code of 0 can be told apart from no code
     * at all.
     */
    private byte __isset_bitfield;
    private static final _Fields[] optionals;
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    @Override
	public int compareTo(final Object other) {
        // other must be an Error, or the cast throws ClassCastException before any comparison
        // happens.
        return this.compareError((Error)other);
    }

    @Override
    public TBase deepCopy() {
        return this.copy();
    }

    @Override
    public TFieldIdEnum fieldForId(final int fieldId) {
        return this.findByThriftId(fieldId);
    }

    @Override
  public Object getFieldValue(final TFieldIdEnum field) {
        return this.getValue((_Fields)field);
    }

    @Override
	public boolean isSet(final TFieldIdEnum field) {
        return this.isSetField((_Fields)field);
    }

    @Override
  public void setFieldValue(final TFieldIdEnum field, final Object value) {
        this.setValue((_Fields)field, value);
    }

    public Error() {
        this.__isset_bitfield = 0;
    }

    public Error(final Error other) {
        this.__isset_bitfield = 0;
        // Copies the presence bits so that an unset code stays unset in the copy. String message
        // is immutable, so sharing the reference is enough.
        this.__isset_bitfield = other.__isset_bitfield;
        if (other.isSetMessage()) {
            this.message = other.message;
        }
        this.code = other.code;
    }

    public Error copy() {
        return new Error(this);
    }

    @Override
	public void clear() {
        this.message = null;
        // Clearing the bit, not just zeroing the value, is what makes isSetCode report false
        // afterwards.
        this.setCodeIsSet(false);
        this.code = 0;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public Error setMessage(final String message) {
        this.message = message;
        return this;
    }

    public void unsetMessage() {
        this.message = null;
    }

    public boolean isSetMessage() {
        return this.message != null;
    }

    /**
     * Passing true does nothing, because presence of message is defined only by it being non-null;
     * only false has an effect, by nulling it.
     */
    public void setMessageIsSet(final boolean value) {
        if (!value) {
            this.message = null;
        }
    }

    public short getCode() {
        return this.code;
    }

    /**
     * Marks code as set even when the value is 0, so setCode((short)0) still makes it appear in
     * output.
     */
    public Error setCode(final short code) {
        this.code = code;
        this.setCodeIsSet(true);
        return this;
    }

    public void unsetCode() {
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 0);
    }

    public boolean isSetCode() {
        return EncodingUtils.testBit(this.__isset_bitfield, 0);
    }

    public void setCodeIsSet(final boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 0, value);
    }

    /**
     * Generic setter used through setFieldValue: a null value unsets the field. For CODE the value
     * must be a Short, since casting Object to short unboxes a Short and throws ClassCastException
     * for an Integer.
     */
    public void setValue(final _Fields field, final Object value) {
        switch (field) {
            case MESSAGE: {
                if (value == null) {
                    this.unsetMessage();
                }
                else {
                    this.setMessage((String)value);
                }
                return;
            }
            case CODE: {
                if (value == null) {
                    this.unsetCode();
                }
                else {
                    this.setCode((short)value);
                }
                return;
            }
        }
    }

    public Object getValue(final _Fields field) {
        switch (field) {
            case MESSAGE: {
                return this.getMessage();
            }
            case CODE: {
                // Returns a boxed Short even when code is unset, in which case the value is
                // whatever was last stored, 0 by default.
                return this.getCode();
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }

    public boolean isSetField(final _Fields field) {
        // A null field is rejected here explicitly, unlike in setValue and getValue.
        if (field == null) {
            throw new IllegalArgumentException();
        }
        switch (field) {
            case MESSAGE: {
                return this.isSetMessage();
            }
            case CODE: {
                return this.isSetCode();
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }

    @Override
	public boolean equals(final Object that) {
        return that != null && that instanceof Error && this.equalsError((Error)that);
    }

    /**
     * Two errors are equal only when message is absent in both, or present in both with equal
     * text, and code is likewise absent in both or present in both with the same value. Stored
     * values of unset fields are ignored: an unset code of 5 equals an unset code of 0.
     */
    public boolean equalsError(final Error that) {
    	boolean result = false;
        if (that != null) {
            final boolean this_present_message = this.isSetMessage();
            final boolean that_present_message = that.isSetMessage();
            if ((this_present_message || that_present_message) && (!this_present_message || !that_present_message || !this.message.equals(that.message))) {
            	//do nothing    
            }
            else {
	            final boolean this_present_code = this.isSetCode();
	            final boolean that_present_code = that.isSetCode();
	            if (this_present_code || that_present_code) {
	            	if (this_present_code && that_present_code) {
	            		if (this.code == that.code) {
	            			result = true;
	            		}
	            	}
	            } else {
	            	result = true;
	            }
            } 
        }
        return result;
    }


    @Override
	public int hashCode() {
		// Hashes presence flags plus only the values that are set, matching equalsError so equal
		// objects give equal hashes.
		final List<Object> list = new ArrayList<>();

        final boolean present_message = this.isSetMessage();
        list.add(present_message);
        if (present_message) {
            list.add(this.message);
        }

        final boolean present_code = this.isSetCode();
        list.add(present_code);
        if (present_code) {
            list.add(this.code);
        }
		return list.hashCode();
    }

    /**
     * Orders first by class name, then by message presence (unset sorts first because false
     * precedes true), then by message text, then by code presence, then by code value. Example:
     * messages "a" and "b" with no codes compare negative at the message step.
     */
    public int compareError(final Error other) {
        if (!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        }
        final int lastComparison = Boolean.valueOf(this.isSetMessage()).compareTo(other.isSetMessage());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetMessage()) {
			final int comparison = TBaseHelper.compareTo(this.message, other.message);
            if (comparison != 0) {
                return comparison;
            }
        }
        final int lastComparison2 = Boolean.valueOf(this.isSetCode()).compareTo(other.isSetCode());
        if (lastComparison2 != 0) {
            return lastComparison2;
        }
        if (this.isSetCode()) {
			final int comparison2 = TBaseHelper.compareTo(this.code, other.code);
            if (comparison2 != 0) {
                return comparison2;
            }
        }
        return 0;
    }

    public _Fields findByThriftId(final int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    @Override
	public void read(final TProtocol iprot) throws TException {
        // The protocol's getScheme result selects the StandardScheme or TupleScheme serializer
        // registered in the static block.
        schemeFactories.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    @Override
	public void write(final TProtocol oprot) throws TException {
        schemeFactories.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    @Override
	public String toString() {
        // Message is always printed, shown as null when absent, and code only when set. Example
        // output: Error(message:timeout, code:3).
        final StringBuilder sb = new StringBuilder("Error(");
        sb.append("message:");
        if (this.message == null) {
            sb.append("null");
        }
        else {
            sb.append(this.message);
        }
        if (this.isSetCode()) {
            sb.append(", ");
            sb.append("code:");
            sb.append(this.code);
        }
        sb.append(")");
        return sb.toString();
    }

    public void validate() throws TException {
        // Only message is required; code is optional, so its absence passes validation.
        if (this.message == null) {
            throw new TProtocolException("Required field 'message' was not present! Struct: " + this.toString());
        }
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        try {
            // Java serialization writes the Thrift compact encoding instead of default field
            // serialization, with TException wrapped as IOException.
            this.write(new TCompactProtocol(new TIOStreamTransport(out)));
        }
        catch (TException te) {
            throw new IOException(te);
        }
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Clears the presence bits first so that only a code actually present in the stream
            // ends up marked as set.
            this.__isset_bitfield = 0;
            this.read(new TCompactProtocol(new TIOStreamTransport(in)));
        }
        catch (TException te) {
            throw new IOException(te);
        }
    }

	static {
        STRUCT_DESC = new TStruct("Error");
        MESSAGE_FIELD_DESC = new TField("message", (byte)11, (short)1);
        CODE_FIELD_DESC = new TField("code", (byte)6, (short)2);
        schemeFactories = new HashMap<>();
        schemeFactories.put(StandardScheme.class, new StandardSchemeFactory());
        schemeFactories.put(TupleScheme.class, new TupleSchemeFactory());
        // CODE is the single optional field, matching the one-bit bitset used by the tuple scheme.
        optionals = new _Fields[] { _Fields.CODE };
        final Map<_Fields, FieldMetaData> tmpMap = new EnumMap<>(_Fields.class);
        tmpMap.put(_Fields.MESSAGE, new FieldMetaData("message", (byte)1, new FieldValueMetaData((byte)11)));
        tmpMap.put(_Fields.CODE, new FieldMetaData("code", (byte)2, new FieldValueMetaData((byte)6)));
        // Publishes the read-only field metadata globally, keyed by this class, for Thrift's
        // reflective tooling.
        FieldMetaData.addStructMetaDataMap(Error.class, metaDataMap = Collections.unmodifiableMap(tmpMap));
    }

	public enum _Fields implements TFieldIdEnum
    {
        MESSAGE((short)1, "message"),
        CODE((short)2, "code");

        private static final Map<String, _Fields> byName;
        private final short thriftFieldId;
        private final String fieldName;

        /**
         * Maps a wire field id to its constant and returns null for unknown ids, which lets
         * callers skip fields they do not recognize.
         */
        public static _Fields findByThriftId(final int fieldId) {
            switch (fieldId) {
                case 1: {
                    return _Fields.MESSAGE;
                }
                case 2: {
                    return _Fields.CODE;
                }
                default: {
                    return null;
                }
            }
        }

        private _Fields(final short thriftId, final String fieldName) {
            this.thriftFieldId = thriftId;
            this.fieldName = fieldName;
        }

        @Override
		public short getThriftFieldId() {
            return this.thriftFieldId;
        }

        @Override
		public String getFieldName() {
            return this.fieldName;
        }

		static {
            // Indexes every constant by its field name.
            byName = new HashMap<>();
            for (final _Fields field : EnumSet.allOf(_Fields.class)) {
                _Fields.byName.put(field.getFieldName(), field);
            }
        }
    }

    private static class StandardSchemeFactory implements SchemeFactory
    {

        @Override
		public IScheme getScheme() {
            return this.createScheme();
        }

        public StandardSchemeImpl createScheme() {
            return new StandardSchemeImpl();
        }
    }

    private static class StandardSchemeImpl extends StandardScheme<Error>
    {

        @Override
		public void read(final TProtocol iprot, final Error struct) throws TException {
            iprot.readStructBegin();
            while (true) {
                final TField schemeField = iprot.readFieldBegin();
                if (schemeField.type == 0) {
                    break;
                }
                switch (schemeField.id) {
                    case 1: {
                        if (schemeField.type != 11) {
                            TProtocolUtil.skip(iprot, schemeField.type);
                            break;
                        }
                        struct.message = iprot.readString();
                        struct.setMessageIsSet(true);
                        break;
                    }
                    case 2: {
                        if (schemeField.type != 6) {
                            TProtocolUtil.skip(iprot, schemeField.type);
                            break;
                        }
                        struct.code = iprot.readI16();
                        struct.setCodeIsSet(true);
                        break;
                    }
                    default: {
                        TProtocolUtil.skip(iprot, schemeField.type);
                        break;
                    }
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
            struct.validate();
        }

        @Override
		public void write(final TProtocol oprot, final Error struct) throws TException {
            // Validating before any bytes are written means an Error without a message is never
            // partially serialized.
            struct.validate();
            oprot.writeStructBegin(Error.STRUCT_DESC);
            if (struct.message != null) {
                oprot.writeFieldBegin(Error.MESSAGE_FIELD_DESC);
                oprot.writeString(struct.message);
                oprot.writeFieldEnd();
            }
            // Code is emitted only when its bit is set, so an unset code produces no field on the
            // wire.
            if (struct.isSetCode()) {
                oprot.writeFieldBegin(Error.CODE_FIELD_DESC);
                oprot.writeI16(struct.code);
                oprot.writeFieldEnd();
            }
            // The stop marker is what ends the reader's loop on the other side.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    private static class TupleSchemeFactory implements SchemeFactory
    {

        @Override
		public IScheme getScheme() {
            return this.createScheme();
        }

        public TupleSchemeImpl createScheme() {
            return new TupleSchemeImpl();
        }
    }

    private static class TupleSchemeImpl extends TupleScheme<Error>
    {

        @Override
		public void write(final TProtocol prot, final Error struct) throws TException {
            final TTupleProtocol oprot = (TTupleProtocol)prot;
            // Message is written without a presence check, because it is required and write is
            // expected to follow validation.
            oprot.writeString(struct.message);
            final BitSet optionals = new BitSet();
            if (struct.isSetCode()) {
                optionals.set(0);
            }
            // Bit 0 stands for CODE. Example: with code set to 7, bit 0 is 1 and the short 7
            // follows; with code unset, nothing follows the bitset.
            oprot.writeBitSet(optionals, 1);
            if (struct.isSetCode()) {
                oprot.writeI16(struct.code);
            }
        }

        @Override
		public void read(final TProtocol prot, final Error struct) throws TException {
            final TTupleProtocol iprot = (TTupleProtocol)prot;
            struct.message = iprot.readString();
            struct.setMessageIsSet(true);
            final BitSet incoming = iprot.readBitSet(1);
            // Reading the code only when the bit is on keeps the stream aligned with what the
            // writer emitted.
            if (incoming.get(0)) {
                struct.code = iprot.readI16();
                struct.setCodeIsSet(true);
            }
        }
    }
}
