/*
 * Defines a two-call visitor authentication service over Thrift: one call trades a
 * VisitorApplication and the other a VisitorDevice for an AuthenticationResult. On the calling
 * side AuthenticationServiceClient writes a call's args struct under the method name, then reads
 * the matching result struct and returns success, throws the service Error, or fails with
 * MISSING_RESULT. On the serving side Processor maps each method name to a ProcessFunction that
 * calls the Iface implementation and packs either its return value or a thrown Error into the
 * result struct. Each args and result struct serializes itself through one registered standard
 * scheme, validating before every write and after every read.
 */
package bradetro.authentication_public;

import java.util.HashMap;
import java.util.Map;

import bradetro.client.ServiceClients;
import bradetro.error.Error;
import bradetro.visitor_application.VisitorApplication;
import bradetro.visitor_device.VisitorDevice;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TApplicationException;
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

/** Thrift service AuthenticationPublic of the chat IDL: authenticates a visitor application or device. */
public class AuthenticationPublic {

  /**
   * Shared by the client stub, which implements it with remote calls, and by Processor, which
   * dispatches to a server implementation; Error here is the imported error type, not
   * java.lang.Error.
   */
  public interface Iface {

    public AuthenticationResult getVisitorApplicationToken(VisitorApplication application) throws Error, TException;

    public AuthenticationResult getVisitorDeviceToken(VisitorDevice device) throws Error, TException;

  }

  /**
   * Each call writes a request with sendBase and then reads the reply with receiveBase, both
   * inherited from ServiceClients.ServiceClientBase; callers that use the send_ and recv_ halves
   * directly must call recv_ after the matching send_.
   */
  public static class AuthenticationServiceClient extends ServiceClients.ServiceClientBase implements Iface {
    public AuthenticationServiceClient(TProtocol prot)
    {
      super(prot);
    }

    /**
     * Pairs the two halves back to back so the reply read is the one for this request.
     */
    public AuthenticationResult getVisitorApplicationToken(VisitorApplication application) throws Error, TException
    {
      send_getVisitorApplicationToken(application);
      return recv_getVisitorApplicationToken();
    }

    public void send_getVisitorApplicationToken(VisitorApplication application) throws TException
    {
      // The application is stored as given, without validation; a null application goes out as an
      // args struct with no field 1.
      getVisitorApplicationToken_args args = new getVisitorApplicationToken_args();
      args.setApplication(application);
      // This name string must equal the key Processor registers, or the server cannot route the
      // call.
      sendBase("getVisitorApplicationToken", args);
    }

    public AuthenticationResult recv_getVisitorApplicationToken() throws Error, TException
    {
      // A fresh result struct is filled from the reply; which of its fields are set tells which of
      // three outcomes the server produced.
      getVisitorApplicationToken_result result = new getVisitorApplicationToken_result();
      receiveBase(result, "getVisitorApplicationToken");
      // Success is checked first, so it wins even if error was decoded too.
      if (result.isSetSuccess()) {
        return result.success;
      }
      // Rethrows the service's declared error decoded from field 1, so callers catch it as a
      // checked exception.
      if (result.error != null) {
        throw result.error;
      }
      // Reached when neither field is set; for example a handler that returned null leaves success
      // unset on the server, and the client reports that as MISSING_RESULT.
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getVisitorApplicationToken failed: unknown result");
    }

    /**
     * Same send-then-receive pairing as the application call, carrying a VisitorDevice.
     */
    public AuthenticationResult getVisitorDeviceToken(VisitorDevice device) throws Error, TException
    {
      send_getVisitorDeviceToken(device);
      return recv_getVisitorDeviceToken();
    }

    public void send_getVisitorDeviceToken(VisitorDevice device) throws TException
    {
      getVisitorDeviceToken_args args = new getVisitorDeviceToken_args();
      args.setDevice(device);
      // Uses its own method name, which selects the getVisitorDeviceToken function in Processor.
      sendBase("getVisitorDeviceToken", args);
    }

    public AuthenticationResult recv_getVisitorDeviceToken() throws Error, TException
    {
      getVisitorDeviceToken_result result = new getVisitorDeviceToken_result();
      receiveBase(result, "getVisitorDeviceToken");
      // Checks in the same order as recv_getVisitorApplicationToken: success, then error, then
      // MISSING_RESULT.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.error != null) {
        throw result.error;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getVisitorDeviceToken failed: unknown result");
    }

  }

  /**
   * Dispatches incoming calls by method name to the handler I; the map built once in the
   * constructor is handed to TBaseProcessor.
   */
  public static class Processor<I extends Iface> extends TBaseProcessor<I> implements TProcessor {
    public Processor(I iface) {
      super(iface, getProcessMap(new HashMap<String, ProcessFunction<I, ? extends TBase>>()));
    }

    /**
     * Fills and returns the caller's map; the keys must match the names the client sends, and a
     * method added to Iface also needs an entry here.
     */
    private static <I extends Iface> Map<String,  ProcessFunction<I, ? extends  TBase>> getProcessMap(Map<String,  ProcessFunction<I, ? extends  TBase>> processMap) {
      processMap.put("getVisitorApplicationToken", new getVisitorApplicationToken());
      processMap.put("getVisitorDeviceToken", new getVisitorDeviceToken());
      return processMap;
    }

    /**
     * Server half of getVisitorApplicationToken: provides an empty args struct to decode into,
     * then turns the decoded args into a result struct.
     */
    public static class getVisitorApplicationToken<I extends Iface> extends ProcessFunction<I, getVisitorApplicationToken_args> {
      public getVisitorApplicationToken() {
        super("getVisitorApplicationToken");
      }

      /**
       * A new instance per call, so decoded args from one request never leak into the next.
       */
      public getVisitorApplicationToken_args getEmptyArgsInstance() {
        return new getVisitorApplicationToken_args();
      }

      /**
       * Not one-way, so a reply is written and the client's recv_ call has something to read.
       */
      protected boolean isOneway() {
        return false;
      }

      /**
       * Only the declared Error is captured into result.error; any other exception from the
       * handler leaves getResult and is not packed into the result.
       */
      public getVisitorApplicationToken_result getResult(I iface, getVisitorApplicationToken_args args) throws TException {
        getVisitorApplicationToken_result result = new getVisitorApplicationToken_result();
        try {
          // A null return from the handler leaves success unset, which the client then reports as
          // MISSING_RESULT.
          result.success = iface.getVisitorApplicationToken(args.application);
        } catch (Error error) {
          result.error = error;
        }
        return result;
      }
    }

    public static class getVisitorDeviceToken<I extends Iface> extends ProcessFunction<I, getVisitorDeviceToken_args> {
      public getVisitorDeviceToken() {
        super("getVisitorDeviceToken");
      }

      public getVisitorDeviceToken_args getEmptyArgsInstance() {
        return new getVisitorDeviceToken_args();
      }

      protected boolean isOneway() {
        return false;
      }

      /**
       * Same capture rule as the application function: a declared Error goes into field 1,
       * anything else propagates.
       */
      public getVisitorDeviceToken_result getResult(I iface, getVisitorDeviceToken_args args) throws TException {
        getVisitorDeviceToken_result result = new getVisitorDeviceToken_result();
        try {
          // Receives null if the request had no field 1, since the args reader leaves device null
          // then.
          result.success = iface.getVisitorDeviceToken(args.device);
        } catch (Error error) {
          result.error = error;
        }
        return result;
      }
    }

  }

  /**
   * Request struct for getVisitorApplicationToken: one optional struct field with id 1.
   */
  public static class getVisitorApplicationToken_args implements TBase<getVisitorApplicationToken_args, getVisitorApplicationToken_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("getVisitorApplicationToken_args");

    private static final TField APPLICATION_FIELD_DESC = new TField("application", TType.STRUCT, (short)1);

    /**
     * Only the standard scheme is registered; read and write look up the protocol's scheme class
     * here.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new getVisitorApplicationToken_argsStandardSchemeFactory());
    }

    public VisitorApplication application;

    public enum _Fields implements TFieldIdEnum {
      APPLICATION((short)1, "application");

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

    public getVisitorApplicationToken_args() {
    }

    /**
     * The nested VisitorApplication is rebuilt through its copy constructor, so the copy holds a
     * distinct object instead of sharing other's.
     */
    public getVisitorApplicationToken_args(getVisitorApplicationToken_args other) {
      if (other.isSetApplication()) {
        this.application = new VisitorApplication(other.application);
      }
    }

    public getVisitorApplicationToken_args deepCopy() {
      return new getVisitorApplicationToken_args(this);
    }

    @Override
    public void clear() {
      this.application = null;
    }

    /**
     * Returns this so calls can be chained; nothing is checked until write.
     */
    public getVisitorApplicationToken_args setApplication(VisitorApplication application) {
      this.application = application;
      return this;
    }

    public boolean isSetApplication() {
      return this.application != null;
    }

    /**
     * Null clears the field; any value that is not a VisitorApplication fails the cast.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case APPLICATION:
        this.application = (VisitorApplication)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case APPLICATION:
        return this.application;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case APPLICATION:
        return isSetApplication();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getVisitorApplicationToken_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      // An unset application sorts before a set one; two set ones are ordered by
      // TBaseHelper.compareTo on the nested structs.
      lastComparison = Boolean.valueOf(isSetApplication()).compareTo(other.isSetApplication());
      if (lastComparison == 0 && isSetApplication()) {
        lastComparison = TBaseHelper.compareTo(this.application, other.application);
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
     * Absence is allowed; only a present application is checked, by its own validate.
     */
    public void validate() throws TException {
      if (application != null) {
        application.validate();
      }
    }

    private static class getVisitorApplicationToken_argsStandardSchemeFactory implements SchemeFactory {
      public getVisitorApplicationToken_argsStandardScheme getScheme() {
        return new getVisitorApplicationToken_argsStandardScheme();
      }
    }

    private static class getVisitorApplicationToken_argsStandardScheme extends StandardScheme<getVisitorApplicationToken_args> {
      public void read(TProtocol iprot, getVisitorApplicationToken_args struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        // Reads until STOP; field 1 of type STRUCT becomes a VisitorApplication decoded in place,
        // and every other field is skipped whole.
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == TType.STOP) {
            break;
          }
          switch (schemeField.id) {
            case 1:
              if (schemeField.type == TType.STRUCT) {
                // A new instance is made before reading, so a repeated field 1 replaces the
                // earlier value instead of merging into it.
                struct.application = new VisitorApplication();
                struct.application.read(iprot);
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
        // Checks the decoded nested struct only after the whole args struct is consumed.
        struct.validate();
      }

      public void write(TProtocol oprot, getVisitorApplicationToken_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        // A null application writes no field at all, leaving an empty args struct.
        if (struct.application != null) {
          oprot.writeFieldBegin(APPLICATION_FIELD_DESC);
          struct.application.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Reply struct: success carries the return value and error the declared exception; the server's
   * getResult sets at most one of them.
   */
  public static class getVisitorApplicationToken_result implements TBase<getVisitorApplicationToken_result, getVisitorApplicationToken_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("getVisitorApplicationToken_result");

    /**
     * Id 0 is the slot Thrift uses for a call's return value, kept apart from declared exceptions,
     * which start at 1.
     */
    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);
    private static final TField ERROR_FIELD_DESC = new TField("error", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new getVisitorApplicationToken_resultStandardSchemeFactory());
    }

    public AuthenticationResult success;
    public Error error;

    public enum _Fields implements TFieldIdEnum {
      SUCCESS((short)0, "success"),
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

    public getVisitorApplicationToken_result() {
    }

    /**
     * Each present side is copied into a new object, so the copy shares no nested struct with
     * other.
     */
    public getVisitorApplicationToken_result(getVisitorApplicationToken_result other) {
      if (other.isSetSuccess()) {
        this.success = new AuthenticationResult(other.success);
      }
      if (other.isSetError()) {
        this.error = new Error(other.error);
      }
    }

    public getVisitorApplicationToken_result deepCopy() {
      return new getVisitorApplicationToken_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.error = null;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public boolean isSetError() {
      return this.error != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (AuthenticationResult)value;
        break;
      case ERROR:
        this.error = (Error)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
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
      case SUCCESS:
        return isSetSuccess();
      case ERROR:
        return isSetError();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getVisitorApplicationToken_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      // Order: presence of success, then its value, then presence and value of error.
      lastComparison = Boolean.valueOf(isSetSuccess()).compareTo(other.isSetSuccess());
      if (lastComparison == 0 && isSetSuccess()) {
        lastComparison = TBaseHelper.compareTo(this.success, other.success);
      }
      if (lastComparison != 0) {
        return lastComparison;
      }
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

    /**
     * Only a present success is checked; error is not validated and neither field is required.
     */
    public void validate() throws TException {
      if (success != null) {
        success.validate();
      }
    }

    private static class getVisitorApplicationToken_resultStandardSchemeFactory implements SchemeFactory {
      public getVisitorApplicationToken_resultStandardScheme getScheme() {
        return new getVisitorApplicationToken_resultStandardScheme();
      }
    }

    private static class getVisitorApplicationToken_resultStandardScheme extends StandardScheme<getVisitorApplicationToken_result> {
      public void read(TProtocol iprot, getVisitorApplicationToken_result struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == TType.STOP) {
            break;
          }
          switch (schemeField.id) {
            // Id 0 with STRUCT type decodes the return value; a mismatched type is skipped,
            // leaving success unset, so the client reports MISSING_RESULT unless error is set.
            case 0:
              if (schemeField.type == TType.STRUCT) {
                struct.success = new AuthenticationResult();
                struct.success.read(iprot);
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 1:
              if (schemeField.type == TType.STRUCT) {
                // Decoded like any struct and later thrown by recv_getVisitorApplicationToken.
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

      public void write(TProtocol oprot, getVisitorApplicationToken_result struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        // Each present field is written; if both were set both would go out, and the client would
        // return success and ignore error.
        if (struct.isSetSuccess()) {
          oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
          struct.success.write(oprot);
          oprot.writeFieldEnd();
        }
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

  /**
   * Request struct for getVisitorDeviceToken, with the same layout as the application args but a
   * VisitorDevice in field 1.
   */
  public static class getVisitorDeviceToken_args implements TBase<getVisitorDeviceToken_args, getVisitorDeviceToken_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("getVisitorDeviceToken_args");

    private static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new getVisitorDeviceToken_argsStandardSchemeFactory());
    }

    public VisitorDevice device;

    public enum _Fields implements TFieldIdEnum {
      DEVICE((short)1, "device");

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

    public getVisitorDeviceToken_args() {
    }

    /**
     * The device is copied into a new VisitorDevice, so the copy does not share it with other.
     */
    public getVisitorDeviceToken_args(getVisitorDeviceToken_args other) {
      if (other.isSetDevice()) {
        this.device = new VisitorDevice(other.device);
      }
    }

    public getVisitorDeviceToken_args deepCopy() {
      return new getVisitorDeviceToken_args(this);
    }

    @Override
    public void clear() {
      this.device = null;
    }

    /**
     * Chaining setter used by send_getVisitorDeviceToken; the device is not checked here.
     */
    public getVisitorDeviceToken_args setDevice(VisitorDevice device) {
      this.device = device;
      return this;
    }

    public boolean isSetDevice() {
      return this.device != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case DEVICE:
        this.device = (VisitorDevice)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case DEVICE:
        return this.device;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case DEVICE:
        return isSetDevice();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getVisitorDeviceToken_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      // An unset device sorts first; set devices are compared through TBaseHelper.compareTo.
      lastComparison = Boolean.valueOf(isSetDevice()).compareTo(other.isSetDevice());
      if (lastComparison == 0 && isSetDevice()) {
        lastComparison = TBaseHelper.compareTo(this.device, other.device);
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
     * An absent device passes; a present one must pass its own validate.
     */
    public void validate() throws TException {
      if (device != null) {
        device.validate();
      }
    }

    private static class getVisitorDeviceToken_argsStandardSchemeFactory implements SchemeFactory {
      public getVisitorDeviceToken_argsStandardScheme getScheme() {
        return new getVisitorDeviceToken_argsStandardScheme();
      }
    }

    private static class getVisitorDeviceToken_argsStandardScheme extends StandardScheme<getVisitorDeviceToken_args> {
      public void read(TProtocol iprot, getVisitorDeviceToken_args struct) throws TException {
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
              // Only a STRUCT-typed field 1 is decoded; a field 1 of any other type is skipped and
              // device stays null.
              if (schemeField.type == TType.STRUCT) {
                struct.device = new VisitorDevice();
                struct.device.read(iprot);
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
        // Validation runs once the STOP marker and the struct end are read.
        struct.validate();
      }

      public void write(TProtocol oprot, getVisitorDeviceToken_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        // A null device omits field 1, so the server's handler receives null.
        if (struct.device != null) {
          oprot.writeFieldBegin(DEVICE_FIELD_DESC);
          struct.device.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Reply struct for getVisitorDeviceToken, with the same two-field layout as
   * getVisitorApplicationToken_result.
   */
  public static class getVisitorDeviceToken_result implements TBase<getVisitorDeviceToken_result, getVisitorDeviceToken_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("getVisitorDeviceToken_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);
    private static final TField ERROR_FIELD_DESC = new TField("error", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new getVisitorDeviceToken_resultStandardSchemeFactory());
    }

    public AuthenticationResult success;
    public Error error;

    public enum _Fields implements TFieldIdEnum {
      SUCCESS((short)0, "success"),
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

    public getVisitorDeviceToken_result() {
    }

    public getVisitorDeviceToken_result(getVisitorDeviceToken_result other) {
      if (other.isSetSuccess()) {
        this.success = new AuthenticationResult(other.success);
      }
      // Error is copied through its copy constructor as well, so the copy owns its own Error
      // instance.
      if (other.isSetError()) {
        this.error = new Error(other.error);
      }
    }

    public getVisitorDeviceToken_result deepCopy() {
      return new getVisitorDeviceToken_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.error = null;
    }

    public boolean isSetSuccess() {
      return this.success != null;
    }

    public boolean isSetError() {
      return this.error != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (AuthenticationResult)value;
        break;
      case ERROR:
        this.error = (Error)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;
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
      case SUCCESS:
        return isSetSuccess();
      case ERROR:
        return isSetError();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(getVisitorDeviceToken_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      // Presence, then value, with success before error, as in the application result.
      lastComparison = Boolean.valueOf(isSetSuccess()).compareTo(other.isSetSuccess());
      if (lastComparison == 0 && isSetSuccess()) {
        lastComparison = TBaseHelper.compareTo(this.success, other.success);
      }
      if (lastComparison != 0) {
        return lastComparison;
      }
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

    /**
     * Nothing is required: a reply with neither field still validates, and the client then raises
     * MISSING_RESULT.
     */
    public void validate() throws TException {
      if (success != null) {
        success.validate();
      }
    }

    private static class getVisitorDeviceToken_resultStandardSchemeFactory implements SchemeFactory {
      public getVisitorDeviceToken_resultStandardScheme getScheme() {
        return new getVisitorDeviceToken_resultStandardScheme();
      }
    }

    private static class getVisitorDeviceToken_resultStandardScheme extends StandardScheme<getVisitorDeviceToken_result> {
      public void read(TProtocol iprot, getVisitorDeviceToken_result struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == TType.STOP) {
            break;
          }
          switch (schemeField.id) {
            case 0:
              if (schemeField.type == TType.STRUCT) {
                struct.success = new AuthenticationResult();
                struct.success.read(iprot);
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 1:
              if (schemeField.type == TType.STRUCT) {
                // The decoded error becomes the exception that recv_getVisitorDeviceToken throws.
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

      public void write(TProtocol oprot, getVisitorDeviceToken_result struct) throws TException {
        // Validation comes before writeStructBegin, so an invalid nested success aborts before any
        // of this struct is written.
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.isSetSuccess()) {
          oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
          struct.success.write(oprot);
          oprot.writeFieldEnd();
        }
        // Written after success; the order on the wire follows this code, while the reader accepts
        // either order because it switches on id.
        if (struct.isSetError()) {
          oprot.writeFieldBegin(ERROR_FIELD_DESC);
          struct.error.write(oprot);
          oprot.writeFieldEnd();
        }
        // STOP closes the field list for the reader's loop.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

}
