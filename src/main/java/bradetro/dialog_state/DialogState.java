/*
 * DialogState is a Thrift-style record holding two optional nested structs, a Conversation and an
 * Employee, and it can be written to and rebuilt from Thrift protocols. A field counts as present
 * exactly when it is non-null, and every accessor, equals, hashCode, compareTo and both wire
 * schemes rely on that single rule. read and write look up a scheme factory by the protocol's
 * scheme class. The standard scheme emits tagged fields ending in a stop marker, while the tuple
 * scheme emits a two-bit presence mask followed by the present structs. Java serialization is
 * routed through the compact protocol, so both paths share the same encoding logic.
 */
package bradetro.dialog_state;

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
import java.util.Map;

import bradetro.conversation.Conversation;
import bradetro.employee.Employee;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class DialogState implements Serializable, Cloneable, Comparable<DialogState>, TBase<DialogState, DialogState._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("DialogState");
    private static final TField CONVERSATION_FIELD_DESC = new TField("conversation", (byte)12, (short)1);
    private static final TField EMPLOYEE_FIELD_DESC = new TField("employee", (byte)12, (short)2);
    /**
     * Keyed by the class that TProtocol.getScheme() returns; if a protocol reports a scheme class
     * not registered here, get returns null and read or write fails with a NullPointerException.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap();
    private static final _Fields[] optionals;
    /**
     * No separate isset bits exist; null means absent, so assigning null directly to this public
     * field is the same as unsetting it.
     */
    public Conversation conversation;
    public Employee employee;
    /**
     * Registered globally with FieldMetaData in the static block, so Thrift utilities can look up
     * this struct's field layout by class.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    static {
    	// Both factories must be in the map before any read or write call, which the static
    	// initializer guarantees on class load.
    	schemes.put(StandardScheme.class, new DialogState.DialogStateStandardSchemeFactory());
        schemes.put(TupleScheme.class, new DialogState.DialogStateTupleSchemeFactory());
        optionals = new _Fields[]{_Fields.CONVERSATION, _Fields.EMPLOYEE};
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap(_Fields.class);
        // In Thrift's constants, requirement type 2 marks the field as optional and type 12 marks
        // it as a nested struct.
        tmpMap.put(_Fields.CONVERSATION, new FieldMetaData("conversation", (byte)2, new StructMetaData((byte)12, Conversation.class)));
        tmpMap.put(_Fields.EMPLOYEE, new FieldMetaData("employee", (byte)2, new StructMetaData((byte)12, Employee.class)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(DialogState.class, metaDataMap);
    }

    public DialogState() {
    }

    /**
     * Present fields are deep-copied through the nested types' copy constructors, and absent
     * fields stay null; passing a null argument throws a NullPointerException.
     */
    public DialogState(DialogState other) {
        if(other.isConversationSet()) {
            this.conversation = new Conversation(other.conversation);
        }

        if(other.isEmployeeSet()) {
            this.employee = new Employee(other.employee);
        }
    }

    public DialogState deepCopy() {
        return new DialogState(this);
    }

    /**
     * Resets both fields to absent, returning the instance to the same state as the no-argument
     * constructor.
     */
    public void clear() {
        this.conversation = null;
        this.employee = null;
    }

    public Conversation getConversation() {
        return this.conversation;
    }

    public DialogState setConversation(Conversation conversation) {
        this.conversation = conversation;
        return this;
    }

    public void unsetConversation() {
        this.conversation = null;
    }

    public boolean isConversationSet() {
        return this.conversation != null;
    }

    /**
     * Passing true changes nothing because presence follows from the field being non-null; the
     * readers call it with true only after they have already assigned the field.
     */
    public void setConversationIsSet(boolean value) {
        if(!value) {
            this.conversation = null;
        }

    }

    public Employee getEmployee() {
        return this.employee;
    }

    public DialogState setEmployee(Employee employee) {
        this.employee = employee;
        return this;
    }

    public void unsetEmployee() {
        this.employee = null;
    }

    public boolean isEmployeeSet() {
        return this.employee != null;
    }

    public void setEmployeeIsSet(boolean value) {
        if(!value) {
            this.employee = null;
        }

    }

    /**
     * A null value unsets the field, and a value of the wrong type throws ClassCastException. A
     * null field throws NullPointerException because Java cannot switch on a null enum.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch(field) {
            case CONVERSATION:
                if(value == null) {
                    this.unsetConversation();
                } else {
                    this.setConversation((Conversation)value);
                }
                break;
            case EMPLOYEE:
                if(value == null) {
                    this.unsetEmployee();
                } else {
                    this.setEmployee((Employee)value);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns null for an unset field, so callers cannot tell "unset" from "set to null" through
     * this method.
     */
    public Object getFieldValue(_Fields field) {
        switch(field) {
            case CONVERSATION:
                return this.getConversation();
            case EMPLOYEE:
                return this.getEmployee();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Unlike setFieldValue, a null field is rejected explicitly with IllegalArgumentException
     * instead of failing in the switch.
     */
    public boolean isSet(_Fields field) {
        if(field == null) {
            throw new IllegalArgumentException();
        } else {
            switch(field) {
                case CONVERSATION:
                    return this.isConversationSet();
                case EMPLOYEE:
                    return this.isEmployeeSet();
                default:
                    throw new IllegalStateException();
            }
        }
    }

    public boolean equals(Object that) {
        return that == null?false:(that instanceof DialogState?this.isEqualTo((DialogState)that):false);
    }

    /**
     * Two states are equal when each field is absent in both, or present in both and equal by the
     * nested isEqualTo.
     */
    public boolean isEqualTo(DialogState that) {
        if(that == null) {
            return false;
        } else {
            boolean this_present_conversation = this.isConversationSet();
            boolean that_present_conversation = that.isConversationSet();
            // If both are absent, the first clause is false and the comparison moves on. If only
            // one is present, the second clause is true and the method returns false. If both are
            // present, the nested comparison decides.
            if((this_present_conversation || that_present_conversation) && (!this_present_conversation || !that_present_conversation || !this.conversation.isEqualTo(that.conversation))) {
                return false;
            } else {
                boolean this_present_employee = this.isEmployeeSet();
                boolean that_present_employee = that.isEmployeeSet();
                return (this_present_employee || that_present_employee) && (!this_present_employee || !that_present_employee || !this.employee.isEqualTo(that.employee))?false:true;
            }
        }
    }

    /**
     * Each presence flag is added before the optional value, mirroring equals. An empty state
     * hashes the list [false, false], and one with only an employee hashes [false, true,
     * employee].
     */
    public int hashCode() {
        ArrayList list = new ArrayList();
        boolean present_conversation = this.isConversationSet();
        list.add(Boolean.valueOf(present_conversation));
        if(present_conversation) {
            list.add(this.conversation);
        }

        boolean present_employee = this.isEmployeeSet();
        list.add(Boolean.valueOf(present_employee));
        if(present_employee) {
            list.add(this.employee);
        }

        return list.hashCode();
    }

    /**
     * Fields are compared in id order, and at each field an absent value sorts before a present
     * one because Boolean false precedes true. For example, a state with only an employee orders
     * before one with a conversation. A null argument throws NullPointerException from getClass.
     */
    public int compareTo(DialogState other) {
        if(!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        } else {
            int lastComparison = Boolean.valueOf(this.isConversationSet()).compareTo(Boolean.valueOf(other.isConversationSet()));
            if(lastComparison != 0) {
                return lastComparison;
            } else {
                if(this.isConversationSet()) {
                    lastComparison = TBaseHelper.compareTo(this.conversation, other.conversation);
                    if(lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = Boolean.valueOf(this.isEmployeeSet()).compareTo(Boolean.valueOf(other.isEmployeeSet()));
                if(lastComparison != 0) {
                    return lastComparison;
                } else {
                    if(this.isEmployeeSet()) {
                        lastComparison = TBaseHelper.compareTo(this.employee, other.employee);
                        if(lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    return 0;
                }
            }
        }
    }

    /**
     * Returns null for any id other than 1 or 2, as findByThriftId does.
     */
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * The protocol picks the encoding: a tuple protocol selects the tuple scheme, and the other
     * protocols select the standard scheme.
     */
    public void read(TProtocol iprot) throws TException {
        schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
        schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("DialogState(");
        boolean first = true;
        if(this.isConversationSet()) {
            sb.append("conversation:");
            if(this.conversation == null) {
                sb.append("null");
            } else {
                sb.append(this.conversation);
            }

            first = false;
        }

        if(this.isEmployeeSet()) {
            if(!first) {
                sb.append(", ");
            }

            sb.append("employee:");
            if(this.employee == null) {
                sb.append("null");
            } else {
                sb.append(this.employee);
            }
        }

        sb.append(")");
        return sb.toString();
    }

    public void validate() throws TException {
        if(this.conversation != null) {
            this.conversation.validate();
        }

        if(this.employee != null) {
            this.employee.validate();
        }

    }

    /**
     * Java serialization writes the Thrift compact encoding to the object stream and wraps any
     * TException in an IOException so the method keeps the required signature.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            this.write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Deserialization fills the fields through the same compact-protocol read, so the stream must
     * have been produced by writeObject.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            this.read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    public static enum _Fields implements TFieldIdEnum {
        CONVERSATION((short)1, "conversation"),
        EMPLOYEE((short)2, "employee");

        private static final Map<String, _Fields> byName = new HashMap();
        private final short thriftId;
        private final String fieldName;

        /**
         * Ids are matched by a literal switch, so adding a constant also requires adding a case
         * here.
         */
        public static _Fields findByThriftId(int fieldId) {
            switch(fieldId) {
                case 1:
                    return CONVERSATION;
                case 2:
                    return EMPLOYEE;
                default:
                    return null;
            }
        }

        private _Fields(short thriftId, String fieldName) {
            this.thriftId = thriftId;
            this.fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return this.thriftId;
        }

        public String getFieldName() {
            return this.fieldName;
        }

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }

        }
    }

    private static class DialogStateStandardScheme extends StandardScheme<DialogState> {
        private DialogStateStandardScheme() {
        }

        /**
         * The loop runs until a field of type 0, Thrift's stop marker, arrives. Only then is the
         * struct end consumed and validate run, so a partly read struct is never validated.
         */
        public void read(TProtocol iprot, DialogState struct) throws TException {
            iprot.readStructBegin();

            while(true) {
                TField schemeField = iprot.readFieldBegin();
                if(schemeField.type == 0) {
                    iprot.readStructEnd();
                    struct.validate();
                    return;
                }

                // Unknown ids, and known ids carrying a type other than struct, are skipped, so
                // the rest of the input can still be parsed.
                switch(schemeField.id) {
                    case 1:
                        if(schemeField.type == 12) {
                            // A new instance is built for every occurrence, so if the same id
                            // appears twice in the input, the later value replaces the earlier
                            // one.
                            struct.conversation = new Conversation();
                            struct.conversation.read(iprot);
                            struct.setConversationIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2:
                        if(schemeField.type == 12) {
                            struct.employee = new Employee();
                            struct.employee.read(iprot);
                            struct.setEmployeeIsSet(true);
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
         * validate runs before anything is written, so a nested struct that fails validation
         * aborts the write before the struct header goes out.
         */
        public void write(TProtocol oprot, DialogState struct) throws TException {
            struct.validate();
            oprot.writeStructBegin(DialogState.STRUCT_DESC);
            // Both tests check the same null condition. An absent field is omitted entirely rather
            // than written as an empty value.
            if(struct.conversation != null && struct.isConversationSet()) {
                oprot.writeFieldBegin(DialogState.CONVERSATION_FIELD_DESC);
                struct.conversation.write(oprot);
                oprot.writeFieldEnd();
            }

            if(struct.employee != null && struct.isEmployeeSet()) {
                oprot.writeFieldBegin(DialogState.EMPLOYEE_FIELD_DESC);
                struct.employee.write(oprot);
                oprot.writeFieldEnd();
            }

            // The stop marker is what ends the field loop in read; without it, the reader would
            // continue into whatever bytes follow.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    private static class DialogStateStandardSchemeFactory implements SchemeFactory {
        private DialogStateStandardSchemeFactory() {
        }

        /**
         * Each call returns a fresh scheme object, and the scheme itself holds no state between
         * calls.
         */
        public DialogState.DialogStateStandardScheme getScheme() {
            return new DialogState.DialogStateStandardScheme();
        }

    }

    private static class DialogStateTupleScheme extends TupleScheme<DialogState> {
        private DialogStateTupleScheme() {
        }

        /**
         * The cast means this scheme works only with a TTupleProtocol, which is the only protocol
         * the scheme map routes here.
         */
        public void write(TProtocol prot, DialogState struct) throws TException {
            TTupleProtocol oprot = (TTupleProtocol)prot;
            BitSet optionals = new BitSet();
            if(struct.isConversationSet()) {
                // Bit 0 stands for conversation and bit 1 for employee. With only an employee set,
                // the mask is {1} and only the employee's bytes follow.
                optionals.set(0);
            }

            if(struct.isEmployeeSet()) {
                optionals.set(1);
            }

            // The mask is written with a fixed width of 2, and no field ids or types follow, so
            // the reader must use the same width and the same field order.
            oprot.writeBitSet(optionals, 2);
            if(struct.isConversationSet()) {
                struct.conversation.write(oprot);
            }

            if(struct.isEmployeeSet()) {
                struct.employee.write(oprot);
            }

        }

        public void read(TProtocol prot, DialogState struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol)prot;
            // The mask is read with the same width of 2 that write uses, and its bits select which
            // structs follow in conversation-then-employee order.
            BitSet incoming = iprot.readBitSet(2);
            // A field whose bit is clear is left untouched rather than reset, so reading into a
            // reused instance can keep an old value.
            if(incoming.get(0)) {
                struct.conversation = new Conversation();
                struct.conversation.read(iprot);
                struct.setConversationIsSet(true);
            }

            if(incoming.get(1)) {
                struct.employee = new Employee();
                struct.employee.read(iprot);
                struct.setEmployeeIsSet(true);
            }

        }

    }

    private static class DialogStateTupleSchemeFactory implements SchemeFactory {
        private DialogStateTupleSchemeFactory() {
        }

        public DialogState.DialogStateTupleScheme getScheme() {
            return new DialogState.DialogStateTupleScheme();
        }

    }
}
