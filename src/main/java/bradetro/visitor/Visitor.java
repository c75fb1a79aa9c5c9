/*
 * Carries one remote call, setName, between a client and a server over Thrift. NameServiceClient
 * sends a setName_args holding the name and blocks for a setName_result, rethrowing its error when
 * present. On the server, Processor registers a setName function under that method name; it
 * decodes the args, calls the Iface handler and packs any Error the handler throws into the result
 * it sends back. The two nested structs follow one pattern: a static scheme map, a _Fields id
 * enum, and a standard scheme that reads by field id and writes only set fields.
 */
package bradetro.visitor;

import java.util.HashMap;
import java.util.Map;

import bradetro.error.Error;
import bradetro.session.SessionClients;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/** Thrift service Visitor of the chat IDL: what the visitor tells about itself. */
public class Visitor {

  /**
   * Implemented by the server-side handler and by NameServiceClient; an Error thrown by the
   * handler travels back in setName_result.error.
   */
  public interface Iface {

    public void setName(String name) throws Error, TException;

  }

  public static class NameServiceClient extends SessionClients.SessionClientBase implements Iface {
    public NameServiceClient(TProtocol prot)
    {
      super(prot);
    }

    /**
     * Sends the request and then waits for the reply on the same protocol; a server-side Error
     * arrives here as a thrown Error, not as a return value.
     */
    public void setName(String name) throws Error, TException
    {
      send_setName(name);
      recv_setName();
    }

    /**
     * The method name passed to sendBase must equal the key the Processor registers, "setName", or
     * the server cannot route the call to its handler.
     */
    public void send_setName(String name) throws TException
    {
      setName_args args = new setName_args();
      args.setName(name);
      sendBase("setName", args);
    }

    /**
     * receiveBase fills result from the reply; setName returns nothing, so apart from normal
     * completion the only outcome handled here is rethrowing the declared Error.
     */
    public void recv_setName() throws Error, TException
    {
      setName_result result = new setName_result();
      receiveBase(result, "setName");
      if (result.error != null) {
        throw result.error;
      }
      return;
    }

  }

  /**
   * Wraps a handler so a Thrift server can dispatch incoming calls by method name through the map
   * built in getProcessMap.
   */
  public static class Processor<I extends Iface> extends TBaseProcessor<I> implements TProcessor {
    public Processor(I iface) {
      super(iface, getProcessMap(new HashMap<String, ProcessFunction<I, ? extends TBase>>()));
    }

    /**
     * Adds one entry per service method; a method added to Iface needs its own ProcessFunction
     * registered here under its exact wire name.
     */
    private static <I extends Iface> Map<String,  ProcessFunction<I, ? extends  TBase>> getProcessMap(Map<String,  ProcessFunction<I, ? extends  TBase>> processMap) {
      processMap.put("setName", new setName());
      return processMap;
    }

    public static class setName<I extends Iface> extends ProcessFunction<I, setName_args> {
      public setName() {
        super("setName");
      }

      public setName_args getEmptyArgsInstance() {
        return new setName_args();
      }

      /**
       * false makes the server write a setName_result back, which recv_setName on the client waits
       * for.
       */
      protected boolean isOneway() {
        return false;
      }

      /**
       * Only Error is caught and carried in the result; any other exception from the handler
       * leaves getResult and is handled by the processing framework.
       */
      public setName_result getResult(I iface, setName_args args) throws TException {
        setName_result result = new setName_result();
        try {
          iface.setName(args.name);
        } catch (Error error) {
          result.error = error;
        }
        return result;
      }
    }

  }

  /**
   * Request body of setName, with the name as field 1.
   */
  public static class setName_args implements TBase<setName_args, setName_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("setName_args");

    private static final TField NAME_FIELD_DESC = new TField("name", TType.STRING, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new setName_argsStandardSchemeFactory());
    }

    /**
     * validate accepts null here; write then omits field 1, and the server's handler receives
     * null.
     */
    public String name;

    public enum _Fields implements TFieldIdEnum {
      NAME((short)1, "name");

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      /**
       * Returns null for any id other than 1.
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

    public setName_args() {
    }

    public setName_args(setName_args other) {
      if (other.isSetName()) {
        this.name = other.name;
      }
    }

    public setName_args deepCopy() {
      return new setName_args(this);
    }

    @Override
    public void clear() {
      this.name = null;
    }

    /**
     * Returns this so setters can be chained.
     */
    public setName_args setName(String name) {
      this.name = name;
      return this;
    }

    public boolean isSetName() {
      return this.name != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case NAME:
        this.name = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case NAME:
        return this.name;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case NAME:
        return isSetName();
      }
      throw new IllegalStateException();
    }

    /**
     * An unset name sorts before a set one; two set names are compared through TBaseHelper.
     */
    @Override
    public int compareTo(setName_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetName()).compareTo(other.isSetName());
      if (lastComparison == 0 && isSetName()) {
        lastComparison = TBaseHelper.compareTo(this.name, other.name);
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

    public void validate() throws TException {
    }

    private static class setName_argsStandardSchemeFactory implements SchemeFactory {
      public setName_argsStandardScheme getScheme() {
        return new setName_argsStandardScheme();
      }
    }

    private static class setName_argsStandardScheme extends StandardScheme<setName_args> {
      /**
       * A field 1 that arrives with a non-string type is skipped and name stays null instead of
       * failing the read.
       */
      public void read(TProtocol iprot, setName_args struct) throws TException {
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
                struct.name = iprot.readString();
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

      public void write(TProtocol oprot, setName_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.name != null) {
          oprot.writeFieldBegin(NAME_FIELD_DESC);
          oprot.writeString(struct.name);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Reply body of setName: field 1 holds the handler's Error when it threw and is absent on
   * success.
   */
  public static class setName_result implements TBase<setName_result, setName_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("setName_result");

    private static final TField ERROR_FIELD_DESC = new TField("error", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new setName_resultStandardSchemeFactory());
    }

    public Error error;

    public enum _Fields implements TFieldIdEnum {
      ERROR((short)1, "error");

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

    public setName_result() {
    }

    /**
     * Builds a new Error from the original through Error's copy constructor instead of sharing the
     * reference.
     */
    public setName_result(setName_result other) {
      if (other.isSetError()) {
        this.error = new Error(other.error);
      }
    }

    public setName_result deepCopy() {
      return new setName_result(this);
    }

    @Override
    public void clear() {
      this.error = null;
    }

    public boolean isSetError() {
      return this.error != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case ERROR:
        this.error = (Error)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case ERROR:
        return this.error;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case ERROR:
        return isSetError();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(setName_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetError()).compareTo(other.isSetError());
      if (lastComparison == 0 && isSetError()) {
        lastComparison = TBaseHelper.compareTo(this.error, other.error);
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

    public void validate() throws TException {
    }

    private static class setName_resultStandardSchemeFactory implements SchemeFactory {
      public setName_resultStandardScheme getScheme() {
        return new setName_resultStandardScheme();
      }
    }

    private static class setName_resultStandardScheme extends StandardScheme<setName_result> {
      /**
       * A struct-typed field 1 is decoded into a fresh Error through its own read; a reply holding
       * only STOP means the call succeeded.
       */
      public void read(TProtocol iprot, setName_result struct) throws TException {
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
              if (schemeField.type == TType.STRUCT) {
                struct.error = new Error();
                struct.error.read(iprot);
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

      public void write(TProtocol oprot, setName_result struct) throws TException {
        // Field 1 is written only when error is set, so a successful call encodes as an empty
        // struct.
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.isSetError()) {
          oprot.writeFieldBegin(ERROR_FIELD_DESC);
          struct.error.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

}
