/*
 * Holds one employee record as eight Thrift fields: five required strings, two optional strings
 * and an optional string-to-string map, with presence tracked only by whether each field is
 * non-null. read and write take the scheme class the protocol reports, look up a factory in the
 * shared schemes table, and hand the struct to either the standard scheme (fields tagged with id
 * and type) or the tuple scheme (fixed positions plus a presence bitset). validate throws while
 * any required field is null; the standard scheme calls it after every read and before every
 * write. Java serialization is routed through the same write and read using the compact protocol.
 */
package bradetro.employee;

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
import org.apache.thrift.protocol.TMap;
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

public class Employee implements Serializable, Cloneable, Comparable, TBase {
	/**
	 * Struct descriptor passed to writeStructBegin by the standard scheme.
	 */
	private static final TStruct structDesc = new TStruct("Employee");
	/**
	 * Each TField pairs a name, a Thrift wire type (11 is string, 13 is map) and a field id;
	 * readBody matches incoming ids 1 to 8 against the same numbers.
	 */
	private static final TField employeeIdField = new TField("employeeId", (byte) 11, (short) 1);
	private static final TField statusField = new TField("status", (byte) 11, (short) 2);
	private static final TField firstnameField = new TField("firstname", (byte) 11, (short) 3);
	private static final TField lastnameField = new TField("lastname", (byte) 11, (short) 4);
	private static final TField avatarField = new TField("avatar", (byte) 11, (short) 5);
	private static final TField phoneField = new TField("phone", (byte) 11, (short) 6);
	private static final TField emailField = new TField("email", (byte) 11, (short) 7);
	private static final TField optionsField = new TField("options", (byte) 13, (short) 8);
	/**
	 * No separate isset bit vector exists, so assigning null to any of these fields is the same as
	 * unsetting it.
	 */
	public String employeeId;
	public String status;
	public String firstname;
	public String lastname;
	public String avatar;
	public String phone;
	public String email;
	public Map<String, String> options;
	/**
	 * Filled once in the static block below, wrapped unmodifiable and registered with
	 * FieldMetaData for this class.
	 */
	public static final Map<_Fields, FieldMetaData> metaDataMap;
	/**
	 * The three fields whose metadata marks them optional, assigned in the static block.
	 */
	private static final _Fields optionals[];
	/**
	 * Keyed by the scheme class a protocol returns from getScheme; read and write look up their
	 * factory here.
	 */
	private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();


	/**
	 * Self-describing encoding: every field goes out with its id and type, so a reader can skip
	 * ids it does not know or types that do not match.
	 */
	private static class EmployeeStandardScheme extends StandardScheme {

		public void read(TProtocol iprot, TBase struct) throws TException {
			readBody(iprot, (Employee) struct);
		}

		public void write(TProtocol oprot, TBase struct) throws TException {
			writeBody(oprot, (Employee) struct);
		}

		/**
		 * Loops until the stop field, skipping unknown ids and mismatched types with
		 * TProtocolUtil.skip so input carrying extra fields still decodes. The struct is not
		 * cleared first, so a field absent from the input keeps whatever value it already had. A
		 * later duplicate of the same id overwrites the earlier value.
		 */
		public void readBody(TProtocol iprot, Employee struct) throws TException {
			iprot.readStructBegin();
			do {
				TField tfield = iprot.readFieldBegin();
				// Type 0 is the stop marker that ends the field list.
				if (tfield.type == 0) {
					break;
				}
				switch (tfield.id) {
					case 1:
						if (tfield.type == 11) {
							struct.employeeId = iprot.readString();
							struct.setEmployeeIdIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, tfield.type);
						}
						break;

					case 2:
						if (tfield.type == 11) {
							struct.status = iprot.readString();
							struct.setStatusIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, tfield.type);
						}
						break;

					case 3:
						if (tfield.type == 11) {
							struct.firstname = iprot.readString();
							struct.setFirstnameIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, tfield.type);
						}
						break;

					case 4:
						if (tfield.type == 11) {
							struct.lastname = iprot.readString();
							struct.setLastnameIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, tfield.type);
						}
						break;

					case 5:
						if (tfield.type == 11) {
							struct.avatar = iprot.readString();
							struct.setAvatarIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, tfield.type);
						}
						break;

					case 6:
						if (tfield.type == 11) {
							struct.phone = iprot.readString();
							struct.setPhoneIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, tfield.type);
						}
						break;

					case 7:
						if (tfield.type == 11) {
							struct.email = iprot.readString();
							struct.setEmailIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, tfield.type);
						}
						break;

					case 8:
						if (tfield.type == 13) {
							// The map header carries the entry count; capacity starts at twice
							// that, so 3 entries give 6. Repeated keys keep the last value read
							// because put replaces.
							TMap map = iprot.readMapBegin();
							struct.options = new HashMap(2 * map.size);
							for (int i = 0; i < map.size; i++) {
								String key = iprot.readString();
								String value = iprot.readString();
								struct.options.put(key, value);
							}

							iprot.readMapEnd();
							struct.setOptionsIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, tfield.type);
						}
						break;

					default:
						TProtocolUtil.skip(iprot, tfield.type);
						break;
				}
				iprot.readFieldEnd();
			} while (true);
			iprot.readStructEnd();
			// Runs only after the whole struct is consumed, so a missing required field fails
			// without leaving the protocol mid-struct.
			struct.validate();
		}

		/**
		 * Validates before writing anything, so an Employee missing a required field produces no
		 * partial output. Null fields are left out entirely rather than written as empty.
		 */
		public void writeBody(TProtocol oprot, Employee struct) throws TException {
			struct.validate();
			oprot.writeStructBegin(Employee.structDesc);
			if (struct.employeeId != null) {
				oprot.writeFieldBegin(Employee.employeeIdField);
				oprot.writeString(struct.employeeId);
				oprot.writeFieldEnd();
			}
			if (struct.status != null) {
				oprot.writeFieldBegin(Employee.statusField);
				oprot.writeString(struct.status);
				oprot.writeFieldEnd();
			}
			if (struct.firstname != null) {
				oprot.writeFieldBegin(Employee.firstnameField);
				oprot.writeString(struct.firstname);
				oprot.writeFieldEnd();
			}
			if (struct.lastname != null) {
				oprot.writeFieldBegin(Employee.lastnameField);
				oprot.writeString(struct.lastname);
				oprot.writeFieldEnd();
			}
			if (struct.avatar != null) {
				oprot.writeFieldBegin(Employee.avatarField);
				oprot.writeString(struct.avatar);
				oprot.writeFieldEnd();
			}
			if (struct.phone != null && struct.isSetPhone()) {
				oprot.writeFieldBegin(Employee.phoneField);
				oprot.writeString(struct.phone);
				oprot.writeFieldEnd();
			}
			if (struct.email != null && struct.isSetEmail()) {
				oprot.writeFieldBegin(Employee.emailField);
				oprot.writeString(struct.email);
				oprot.writeFieldEnd();
			}
			if (struct.options != null && struct.isSetOptions()) {
				oprot.writeFieldBegin(Employee.optionsField);
				// The header declares string keys and values and the count; entries follow in
				// HashMap iteration order, so the byte order of entries can differ between equal
				// maps.
				oprot.writeMapBegin(new TMap((byte) 11, (byte) 11, struct.options.size()));
				for (Map.Entry<String, String> entry : struct.options.entrySet()) {
					oprot.writeString(entry.getKey());
					oprot.writeString(entry.getValue());
				}

				oprot.writeMapEnd();
				oprot.writeFieldEnd();
			}
			// The stop field is what readBody's loop waits for; leaving it out would make the
			// reader run on into whatever follows the struct.
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}


		private EmployeeStandardScheme() {
		}
	}


	/**
	 * Hands out a new scheme instance on each call.
	 */
	private static class StandardSchemeFactory implements SchemeFactory {

		public EmployeeStandardScheme getScheme() {
			return new EmployeeStandardScheme();
		}

		private StandardSchemeFactory() {
		}
	}


	/**
	 * Compact positional encoding with no field ids or types, so writer and reader must agree
	 * exactly on field order. It casts to TTupleProtocol, so any other protocol gives a
	 * ClassCastException.
	 */
	private static class EmployeeTupleScheme extends TupleScheme {

		public void write(TProtocol prot, TBase struct) throws TException {
			writeTuple(prot, (Employee) struct);
		}

		public void read(TProtocol prot, TBase struct) throws TException {
			readTuple(prot, (Employee) struct);
		}

		/**
		 * Writes the five required strings in id order, then a 3-bit presence set, then each
		 * present optional in bit order. Example: phone set, email null, options with 2 entries
		 * gives bits 0 and 2, then the phone string, then the count 2 and two key-value string
		 * pairs. No validate call happens here.
		 */
		public void writeTuple(TProtocol prot, Employee struct) throws TException {
			TTupleProtocol oprot = (TTupleProtocol) prot;
			oprot.writeString(struct.employeeId);
			oprot.writeString(struct.status);
			oprot.writeString(struct.firstname);
			oprot.writeString(struct.lastname);
			oprot.writeString(struct.avatar);
			BitSet optionals = new BitSet();
			if (struct.isSetPhone()) {
				optionals.set(0);
			}
			if (struct.isSetEmail()) {
				optionals.set(1);
			}
			if (struct.isSetOptions()) {
				optionals.set(2);
			}
			// The width of 3 must equal the width readTuple passes to readBitSet.
			oprot.writeBitSet(optionals, 3);
			if (struct.isSetPhone()) {
				oprot.writeString(struct.phone);
			}
			if (struct.isSetEmail()) {
				oprot.writeString(struct.email);
			}
			if (struct.isSetOptions()) {
				// Only the entry count is written, not a map header, because key and value types
				// are fixed as strings on both sides.
				oprot.writeI32(struct.options.size());
				for (Map.Entry<String, String> entry : struct.options.entrySet()) {
					oprot.writeString(entry.getKey());
					oprot.writeString(entry.getValue());
				}

			}
		}

		/**
		 * Mirrors writeTuple step for step: five required strings read unconditionally, then the
		 * bitset, then only the optionals whose bit is set. Unlike readBody it never calls
		 * validate, and optionals with a clear bit keep their prior values.
		 */
		public void readTuple(TProtocol prot, Employee struct) throws TException {
			TTupleProtocol iprot = (TTupleProtocol) prot;
			struct.employeeId = iprot.readString();
			struct.setEmployeeIdIsSet(true);
			struct.status = iprot.readString();
			struct.setStatusIsSet(true);
			struct.firstname = iprot.readString();
			struct.setFirstnameIsSet(true);
			struct.lastname = iprot.readString();
			struct.setLastnameIsSet(true);
			struct.avatar = iprot.readString();
			struct.setAvatarIsSet(true);
			BitSet incoming = iprot.readBitSet(3);
			if (incoming.get(0)) {
				struct.phone = iprot.readString();
				struct.setPhoneIsSet(true);
			}
			if (incoming.get(1)) {
				struct.email = iprot.readString();
				struct.setEmailIsSet(true);
			}
			if (incoming.get(2)) {
				// The TMap only carries the count read as an i32; its types are fixed as string
				// and never come from the input.
				TMap map = new TMap((byte) 11, (byte) 11, iprot.readI32());
				struct.options = new HashMap(2 * map.size);
				for (int i = 0; i < map.size; i++) {
					String key = iprot.readString();
					String value = iprot.readString();
					struct.options.put(key, value);
				}

				struct.setOptionsIsSet(true);
			}
		}

		private EmployeeTupleScheme() {
		}
	}


	private static class TupleSchemeFactory implements SchemeFactory {

		public EmployeeTupleScheme getScheme() {
			return new EmployeeTupleScheme();
		}

		private TupleSchemeFactory() {
		}
	}


	/**
	 * Ties each Thrift field id and name to a constant; the generic TBase accessors cast their
	 * argument to this type.
	 */
	public enum _Fields implements TFieldIdEnum {

		EMPLOYEE_ID((short) 1, "employeeId"),
		STATUS((short) 2, "status"),
		FIRSTNAME((short) 3, "firstname"),
		LASTNAME((short) 4, "lastname"),
		AVATAR((short) 5, "avatar"),
		PHONE((short) 6, "phone"),
		EMAIL((short) 7, "email"),
		OPTIONS((short) 8, "options");
		/**
		 * Name-to-constant table, filled by the enum's static block after all constants exist.
		 */
		private static final Map<String, _Fields> byName = new HashMap();

		private final short thriftId;

		/**
		 * Any id outside 1 to 8 yields null rather than an exception, so callers must handle an
		 * unknown id.
		 */
		public static _Fields findByThriftId(int fieldId) {
			switch (fieldId) {
				case 1:
					return EMPLOYEE_ID;

				case 2:
					return STATUS;

				case 3:
					return FIRSTNAME;

				case 4:
					return LASTNAME;

				case 5:
					return AVATAR;

				case 6:
					return PHONE;

				case 7:
					return EMAIL;

				case 8:
					return OPTIONS;
			}
			return null;
		}


		public short getThriftFieldId() {
			return thriftId;
		}


		public String getFieldName() {
			return fieldName;
		}

		private final String fieldName;

		static {
			// Enum static initializers run after the constants are built, so each getFieldName
			// here already returns its final name.
			for (_Fields field : EnumSet.allOf(bradetro.employee.Employee._Fields.class)) {
				byName.put(field.getFieldName(), field);
			}
		}

		_Fields(short thriftId, String fieldName) {
			this.thriftId = thriftId;
			this.fieldName = fieldName;
		}
	}


	/**
	 * Casts without a check, so passing a non-Employee throws ClassCastException before
	 * compareFields runs.
	 */
	public int compareTo(Object other) {
		return compareFields(((Employee) (other)));
	}


	/**
	 * Delegates to copy, whose copy constructor gives the new object its own options map.
	 */
	public TBase deepCopy() {
		return copy();
	}


	/**
	 * Returns null for ids with no matching field, as findByThriftId does.
	 */
	public TFieldIdEnum fieldForId(int fieldId) {
		return getFieldForThriftId(fieldId);
	}


	/**
	 * Casts to _Fields, so a TFieldIdEnum of another struct throws ClassCastException.
	 */
	public Object getFieldValue(TFieldIdEnum field) {
		return getField((_Fields) field);
	}


	public boolean isSet(TFieldIdEnum field) {
		return isFieldSet((_Fields) field);
	}


	/**
	 * Null unsets the field; see assignField.
	 */
	public void setFieldValue(TFieldIdEnum field, Object value) {
		assignField((_Fields) field, value);
	}

	static {
		// Registers both scheme factories and builds the metadata; requirement 1 marks a required
		// field and 2 an optional one, matching the fields validate checks and the tuple bitset
		// covers.
		optionals = new _Fields[]{_Fields.PHONE, _Fields.EMAIL, _Fields.OPTIONS};
		schemes.put(org.apache.thrift.scheme.StandardScheme.class, new StandardSchemeFactory());
		schemes.put(org.apache.thrift.scheme.TupleScheme.class, new TupleSchemeFactory());
		Map tmpMap = new EnumMap(bradetro.employee.Employee._Fields.class);
		tmpMap.put(_Fields.EMPLOYEE_ID, new FieldMetaData("employeeId",
				(byte) 1, new FieldValueMetaData((byte) 11, "EmployeeId")));
		tmpMap.put(_Fields.STATUS, new FieldMetaData("status",
				(byte) 1, new FieldValueMetaData((byte) 11, "Status")));
		tmpMap.put(_Fields.FIRSTNAME, new FieldMetaData("firstname",
				(byte) 1, new FieldValueMetaData((byte) 11)));
		tmpMap.put(_Fields.LASTNAME, new FieldMetaData("lastname",
				(byte) 1, new FieldValueMetaData((byte) 11)));
		tmpMap.put(_Fields.AVATAR, new FieldMetaData("avatar",
				(byte) 1, new FieldValueMetaData((byte) 11, "Url")));
		tmpMap.put(_Fields.PHONE, new FieldMetaData("phone",
				(byte) 2, new FieldValueMetaData((byte) 11)));
		tmpMap.put(_Fields.EMAIL, new FieldMetaData("email",
				(byte) 2, new FieldValueMetaData((byte) 11)));
		tmpMap.put(_Fields.OPTIONS, new FieldMetaData("options",
				(byte) 2, new FieldValueMetaData((byte) 13, "Options")));
		metaDataMap = Collections.unmodifiableMap(tmpMap);
		// Makes the metadata retrievable through FieldMetaData by class.
		FieldMetaData.addStructMetaDataMap(bradetro.employee.Employee.class, metaDataMap);
	}

	public Employee() {
	}

	/**
	 * Strings are shared, which is harmless since they are immutable; options is copied into a new
	 * HashMap so later puts on either map do not reach the other. A field unset in other stays
	 * null here.
	 */
	public Employee(Employee other) {
		if (other.isSetEmployeeId()) {
			employeeId = other.employeeId;
		}
		if (other.isSetStatus())
			status = other.status;
		if (other.isSetFirstname())
			firstname = other.firstname;
		if (other.isSetLastname())
			lastname = other.lastname;
		if (other.isSetAvatar())
			avatar = other.avatar;
		if (other.isSetPhone())
			phone = other.phone;
		if (other.isSetEmail())
			email = other.email;
		if (other.isSetOptions())
			options = new HashMap<String, String>(other.options);
	}

	public Employee copy() {
		return new Employee(this);
	}


	/**
	 * Leaves every field null, so validate and both writes reject the struct until the five
	 * required fields are set again.
	 */
	public void clear() {
		employeeId = null;
		status = null;
		firstname = null;
		lastname = null;
		avatar = null;
		phone = null;
		email = null;
		options = null;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	/**
	 * Returns this so setters can be chained; passing null is the same as unsetting.
	 */
	public Employee setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
		return this;
	}

	public void unsetEmployeeId() {
		employeeId = null;
	}

	public boolean isSetEmployeeId() {
		return employeeId != null;
	}

	/**
	 * Only false has an effect, clearing the field; true leaves it unchanged, because presence
	 * comes from the value the readers assign just before calling this.
	 */
	public void setEmployeeIdIsSet(boolean value) {
		if (!value)
			employeeId = null;
	}

	public String getStatus() {
		return status;
	}

	public Employee setStatus(String status) {
		this.status = status;
		return this;
	}

	public void unsetStatus() {
		status = null;
	}

	public boolean isSetStatus() {
		return status != null;
	}

	public void setStatusIsSet(boolean value) {
		if (!value)
			status = null;
	}

	public String getFirstname() {
		return firstname;
	}

	public Employee setFirstname(String firstname) {
		this.firstname = firstname;
		return this;
	}

	public void unsetFirstname() {
		firstname = null;
	}

	public boolean isSetFirstname() {
		return firstname != null;
	}

	public void setFirstnameIsSet(boolean value) {
		if (!value)
			firstname = null;
	}

	public String getLastname() {
		return lastname;
	}

	public Employee setLastname(String lastname) {
		this.lastname = lastname;
		return this;
	}

	public void unsetLastname() {
		lastname = null;
	}

	public boolean isSetLastname() {
		return lastname != null;
	}

	public void setLastnameIsSet(boolean value) {
		if (!value)
			lastname = null;
	}

	public String getAvatar() {
		return avatar;
	}

	public Employee setAvatar(String avatar) {
		this.avatar = avatar;
		return this;
	}

	public void unsetAvatar() {
		avatar = null;
	}

	public boolean isSetAvatar() {
		return avatar != null;
	}

	public void setAvatarIsSet(boolean value) {
		if (!value)
			avatar = null;
	}

	public String getPhone() {
		return phone;
	}

	public Employee setPhone(String phone) {
		this.phone = phone;
		return this;
	}

	public void unsetPhone() {
		phone = null;
	}

	public boolean isSetPhone() {
		return phone != null;
	}

	public void setPhoneIsSet(boolean value) {
		if (!value)
			phone = null;
	}

	public String getEmail() {
		return email;
	}

	public Employee setEmail(String email) {
		this.email = email;
		return this;
	}

	public void unsetEmail() {
		email = null;
	}

	public boolean isSetEmail() {
		return email != null;
	}

	public void setEmailIsSet(boolean value) {
		if (!value)
			email = null;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	/**
	 * Keeps the caller's map itself, not a copy, so later changes the caller makes to it show up
	 * in this Employee.
	 */
	public Employee setOptions(Map<String, String> options) {
		this.options = options;
		return this;
	}

	public void unsetOptions() {
		options = null;
	}

	public boolean isSetOptions() {
		return options != null;
	}

	public void setOptionsIsSet(boolean value) {
		if (!value)
			options = null;
	}

	/**
	 * A null value unsets the field; any other value is cast to String, or to Map for OPTIONS, so
	 * a wrong type throws ClassCastException. The Map cast does not check entry types.
	 */
	public void assignField(_Fields field, Object value) {
		switch (field) {
			case EMPLOYEE_ID:
			{
				if (value == null) {
					unsetEmployeeId();
				} else {
					setEmployeeId((String) value);
				}
				return;
			}

			case STATUS:
			{
				if (value == null) {
					unsetStatus();
				} else {
					setStatus((String) value);
				}
				return;
			}

			case FIRSTNAME:
			{
				if (value == null) {
					unsetFirstname();
				} else {
					setFirstname((String) value);
				}
				return;
			}

			case LASTNAME:
			{
				if (value == null) {
					unsetLastname();
				} else {
					setLastname((String) value);
				}
				return;
			}

			case AVATAR:
			{
				if (value == null) {
					unsetAvatar();
				} else {
					setAvatar((String) value);
				}
				return;
			}

			case PHONE:
			{
				if (value == null) {
					unsetPhone();
				} else {
					setPhone((String) value);
				}
				return;
			}

			case EMAIL:
			{
				if (value == null) {
					unsetEmail();
				} else {
					setEmail((String) value);
				}
				return;
			}

			case OPTIONS:
			{
				if (value == null) {
					unsetOptions();
				} else {
					setOptions((Map) value);
				}
				return;
			}
		}
	}


	/**
	 * Returns the raw value, null when unset; a null field argument makes the enum switch throw
	 * NullPointerException.
	 */
	public Object getField(_Fields field) {
		switch (field) {
			case EMPLOYEE_ID:
				return getEmployeeId();

			case STATUS:
				return getStatus();

			case FIRSTNAME:
				return getFirstname();

			case LASTNAME:
				return getLastname();

			case AVATAR:
				return getAvatar();

			case PHONE:
				return getPhone();

			case EMAIL:
				return getEmail();

			case OPTIONS:
				return getOptions();
		}
		throw new IllegalStateException();
	}


	/**
	 * The explicit null check turns a null field into IllegalArgumentException before the switch.
	 */
	public boolean isFieldSet(_Fields field) {
		if (field == null) {
			throw new IllegalArgumentException();
		}
		switch (field) {
			case EMPLOYEE_ID:
				return isSetEmployeeId();

			case STATUS:
				return isSetStatus();

			case FIRSTNAME:
				return isSetFirstname();

			case LASTNAME:
				return isSetLastname();

			case AVATAR:
				return isSetAvatar();

			case PHONE:
				return isSetPhone();

			case EMAIL:
				return isSetEmail();

			case OPTIONS:
				return isSetOptions();
		}
		throw new IllegalStateException();
	}


	public boolean equals(Object that) {
		if (that == null)
			return false;
		if (that instanceof Employee) {
			return isEqualTo((Employee) that);
		} else {
			return false;
		}
	}

	/**
	 * For each field, both absent counts as equal, exactly one present means unequal, and both
	 * present compares with equals. Example: two records differing only in phone, one null and one
	 * set, return false at the phone check.
	 */
	public boolean isEqualTo(Employee that) {
		if (that == null) {
			return false;
		}
		boolean this_present_employeeId = isSetEmployeeId();
		boolean that_present_employeeId = that.isSetEmployeeId();
		if (this_present_employeeId || that_present_employeeId) {
			if (!this_present_employeeId || !that_present_employeeId) {
				return false;
			}
			if (!employeeId.equals(that.employeeId)) {
				return false;
			}
		}

		boolean this_present_status = isSetStatus();
		boolean that_present_status = that.isSetStatus();
		if (this_present_status || that_present_status) {
			if (!this_present_status || !that_present_status) {
				return false;
			}
			if (!status.equals(that.status)) {
				return false;
			}
		}

		boolean this_present_firstname = isSetFirstname();
		boolean that_present_firstname = that.isSetFirstname();
		if (this_present_firstname || that_present_firstname) {
			if (!this_present_firstname || !that_present_firstname) {
				return false;
			}
			if (!firstname.equals(that.firstname)) {
				return false;
			}
		}

		boolean this_present_lastname = isSetLastname();
		boolean that_present_lastname = that.isSetLastname();
		if (this_present_lastname || that_present_lastname) {
			if (!this_present_lastname || !that_present_lastname) {
				return false;
			}
			if (!lastname.equals(that.lastname)) {
				return false;
			}
		}

		boolean this_present_avatar = isSetAvatar();
		boolean that_present_avatar = that.isSetAvatar();
		if (this_present_avatar || that_present_avatar) {
			if (!this_present_avatar || !that_present_avatar) {
				return false;
			}
			if (!avatar.equals(that.avatar)) {
				return false;
			}
		}

		boolean this_present_phone = isSetPhone();
		boolean that_present_phone = that.isSetPhone();
		if (this_present_phone || that_present_phone) {
			if (!this_present_phone || !that_present_phone) {
				return false;
			}
			if (!phone.equals(that.phone)) {
				return false;
			}
		}

		boolean this_present_email = isSetEmail();
		boolean that_present_email = that.isSetEmail();
		if (this_present_email || that_present_email) {
			if (!this_present_email || !that_present_email) {
				return false;
			}
			if (!email.equals(that.email)) {
				return false;
			}
		}

		boolean this_present_options = isSetOptions();
		boolean that_present_options = that.isSetOptions();
		if (this_present_options || that_present_options) {
			if (!this_present_options || !that_present_options) {
				return false;
			}
			if (!options.equals(that.options)) {
				return false;
			}
		}

		return true;
	}


	/**
	 * Builds a list of each field's presence flag followed by its value when present, so structs
	 * equal under isEqualTo produce equal lists and hence equal hashes. An unset phone adds false
	 * and no value.
	 */
	public int hashCode() {
		List list = new ArrayList();
		boolean present_employeeId = isSetEmployeeId();
		list.add(Boolean.valueOf(present_employeeId));
		if (present_employeeId) {
			list.add(employeeId);
		}
		boolean present_status = isSetStatus();
		list.add(Boolean.valueOf(present_status));
		if (present_status) {
			list.add(status);
		}
		boolean present_firstname = isSetFirstname();
		list.add(Boolean.valueOf(present_firstname));
		if (present_firstname) {
			list.add(firstname);
		}
		boolean present_lastname = isSetLastname();
		list.add(Boolean.valueOf(present_lastname));
		if (present_lastname) {
			list.add(lastname);
		}
		boolean present_avatar = isSetAvatar();
		list.add(Boolean.valueOf(present_avatar));
		if (present_avatar) {
			list.add(avatar);
		}
		boolean present_phone = isSetPhone();
		list.add(Boolean.valueOf(present_phone));
		if (present_phone) {
			list.add(phone);
		}
		boolean present_email = isSetEmail();
		list.add(Boolean.valueOf(present_email));
		if (present_email) {
			list.add(email);
		}
		boolean present_options = isSetOptions();
		list.add(Boolean.valueOf(present_options));
		if (present_options) {
			list.add(options);
		}
		return list.hashCode();
	}


	/**
	 * Different classes order by class name. Otherwise fields are compared in id order, presence
	 * first (unset sorts before set because false precedes true) and then the value via
	 * TBaseHelper; the first nonzero result is returned, and 0 means every field matched.
	 */
	public int compareFields(Employee other) {
		if (!getClass().equals(other.getClass())) {
			return getClass().getName().compareTo(other.getClass().getName());
		}
		int lastComparison = 0;
		lastComparison = Boolean.valueOf(isSetEmployeeId()).compareTo(Boolean.valueOf(other.isSetEmployeeId()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetEmployeeId()) {
			lastComparison = TBaseHelper.compareTo(employeeId, other.employeeId);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetStatus()).compareTo(Boolean.valueOf(other.isSetStatus()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetStatus()) {
			lastComparison = TBaseHelper.compareTo(status, other.status);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetFirstname()).compareTo(Boolean.valueOf(other.isSetFirstname()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetFirstname()) {
			lastComparison = TBaseHelper.compareTo(firstname, other.firstname);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetLastname()).compareTo(Boolean.valueOf(other.isSetLastname()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetLastname()) {
			lastComparison = TBaseHelper.compareTo(lastname, other.lastname);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetAvatar()).compareTo(Boolean.valueOf(other.isSetAvatar()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetAvatar()) {
			lastComparison = TBaseHelper.compareTo(avatar, other.avatar);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetPhone()).compareTo(Boolean.valueOf(other.isSetPhone()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetPhone()) {
			lastComparison = TBaseHelper.compareTo(phone, other.phone);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetEmail()).compareTo(Boolean.valueOf(other.isSetEmail()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetEmail()) {
			lastComparison = TBaseHelper.compareTo(email, other.email);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetOptions()).compareTo(Boolean.valueOf(other.isSetOptions()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetOptions()) {
			lastComparison = TBaseHelper.compareTo(options, other.options);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}


	/**
	 * Returns null for an id with no matching field.
	 */
	public _Fields getFieldForThriftId(int fieldId) {
		return _Fields.findByThriftId(fieldId);
	}


	/**
	 * The protocol must report StandardScheme or TupleScheme as its scheme; any other class finds
	 * no factory and the chained call fails with NullPointerException.
	 */
	public void read(TProtocol iprot) throws TException {
		((SchemeFactory) schemes.get(iprot.getScheme())).getScheme().read(iprot, this);
	}


	/**
	 * Scheme selection follows the same lookup as read.
	 */
	public void write(TProtocol oprot) throws TException {
		((SchemeFactory) schemes.get(oprot.getScheme())).getScheme().write(oprot, this);
	}


	/**
	 * The five required fields always print, showing null when unset; the three optionals appear
	 * only when set. Example: phone set and the others unset ends with ", phone:" and the number
	 * before the closing parenthesis.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("Employee(");
		boolean first = true;
		sb.append("employeeId:");
		if (employeeId == null) {
			sb.append("null");
		} else {
			sb.append(employeeId);
		}
		first = false;
		if (!first) sb.append(", ");
		sb.append("status:");
		if (status == null) {
			sb.append("null");
		} else {
			sb.append(status);
		}
		first = false;
		if (!first) sb.append(", ");
		sb.append("firstname:");
		if (firstname == null) {
			sb.append("null");
		} else {
			sb.append(firstname);
		}
		first = false;
		if (!first) sb.append(", ");
		sb.append("lastname:");
		if (lastname == null) {
			sb.append("null");
		} else {
			sb.append(lastname);
		}
		first = false;
		if (!first) sb.append(", ");
		sb.append("avatar:");
		if (avatar == null) {
			sb.append("null");
		} else {
			sb.append(avatar);
		}
		first = false;
		if (isSetPhone()) {
			if (!first) sb.append(", ");
			sb.append("phone:");
			if (phone == null) {
				sb.append("null");
			} else {
				sb.append(phone);
			}
			first = false;
		}
		if (isSetEmail()) {
			if (!first) sb.append(", ");
			sb.append("email:");
			if (email == null) {
				sb.append("null");
			} else {
				sb.append(email);
			}
			first = false;
		}
		if (isSetOptions()) {
			if (!first) sb.append(", ");
			sb.append("options:");
			if (options == null) {
				sb.append("null");
			} else {
				sb.append(options);
			}
			first = false;
		}
		sb.append(")");
		return sb.toString();
	}


	/**
	 * Checks the required fields in id order and throws for the first null one, with the current
	 * toString in the message; optional fields are never checked.
	 */
	public void validate() throws TException {
		if (employeeId == null) {
			throw new TProtocolException("Required field 'employeeId' was not present! Struct: " + toString());
		}
		if (status == null) {
			throw new TProtocolException("Required field 'status' was not present! Struct: " + toString());
		}
		if (firstname == null) {
			throw new TProtocolException("Required field 'firstname' was not present! Struct: " + toString());
		}
		if (lastname == null) {
			throw new TProtocolException("Required field 'lastname' was not present! Struct: " + toString());
		}
		if (avatar == null) {
			throw new TProtocolException("Required field 'avatar' was not present! Struct: " + toString());
		} else {
			return;
		}
	}


	/**
	 * Java serialization goes through write with the compact protocol, whose standard scheme
	 * validates first, so serializing an Employee missing a required field surfaces as an
	 * IOException wrapping the TException.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			write(new TCompactProtocol(new TIOStreamTransport(out)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}


	/**
	 * Fills the fields from compact-protocol bytes; a stream lacking a required field fails
	 * validate and comes back as an IOException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			read(new TCompactProtocol(new TIOStreamTransport(in)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}


}
