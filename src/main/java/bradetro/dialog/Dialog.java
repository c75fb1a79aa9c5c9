/*
 * Defines the dialog RPC service for both sides of a Thrift connection. DialogClient splits each
 * call into a send step that writes a method-specific _args struct under the method name and a
 * recv step that reads the matching _result struct, then returns its success value, throws its
 * Error, or reports a missing result. Processor maps each method name to a handler that reads the
 * _args struct, calls the Iface implementation and packs the return value or the caught Error into
 * a _result struct. Each _args and _result struct serializes through its own StandardScheme, found
 * via a static schemes map keyed by scheme class.
 */
package bradetro.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bradetro.dialog_state.DialogState;
import bradetro.error.Error;
import bradetro.message.TextMessage;
import bradetro.session.SessionClients;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/** Thrift service Dialog of the chat IDL: the visitor's dialog with an operator. */
public class Dialog {

  /**
   * Implemented by DialogClient for callers and by the server-side handler wrapped in Processor;
   * each method may throw the service's Error type, plus TException for transport or protocol
   * failures.
   */
  public interface Iface {

    public DialogState openDialog(DialogAttributes attributes) throws Error, TException;

    public DialogState closeDialog() throws Error, TException;

    public TextMessage sendMessage(String text) throws Error, TException;

    public void confirmMessage(String id) throws Error, TException;

    /**
     * from and count are 16-bit values, so each is limited to -32768 through 32767 both in Java
     * and on the wire; how they select messages is up to the implementation.
     */
    public List<TextMessage> getMessageHistory(short from, short count) throws Error, TException;

  }

  /**
   * Each public call runs send_ then recv_ on the same protocol, so it blocks until the reply for
   * that method has been read; when the halves are called separately, each send_ must be followed
   * by its own recv_ before another call's reply is read.
   */
  public static class DialogClient extends SessionClients.SessionClientBase implements Iface {
    public DialogClient(TProtocol prot)
    {
      super(prot);
    }

    public DialogState openDialog(DialogAttributes attributes) throws Error, TException
    {
      send_openDialog(attributes);
      return recv_openDialog();
    }

    /**
     * The argument is stored by reference and written straight away; a null attributes value is
     * allowed and simply leaves field 1 out of the message.
     */
    public void send_openDialog(DialogAttributes attributes) throws TException
    {
      openDialog_args args = new openDialog_args();
      args.setAttributes(attributes);
      // sendBase writes a call message named openDialog with this args struct as its body; the
      // name must match the key registered in Processor's map for the server to dispatch it.
      sendBase("openDialog", args);
    }

    /**
     * receiveBase reads the reply header and, when the server answered with an exception message,
     * throws it as a TApplicationException; otherwise it fills result from the body.
     */
    public DialogState recv_openDialog() throws Error, TException
    {
      openDialog_result result = new openDialog_result();
      receiveBase(result, "openDialog");
      // Success is checked before error, so a reply carrying both yields the DialogState; a reply
      // carrying neither, for instance because the implementation returned null and the result
      // writer skipped the unset field, ends in MISSING_RESULT.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.error != null) {
        throw result.error;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "openDialog failed: unknown result");
    }

    public DialogState closeDialog() throws Error, TException
    {
      send_closeDialog();
      return recv_closeDialog();
    }

    /**
     * closeDialog takes no arguments, so the request body is an empty struct made of a STOP marker
     * only.
     */
    public void send_closeDialog() throws TException
    {
      closeDialog_args args = new closeDialog_args();
      sendBase("closeDialog", args);
    }

    public DialogState recv_closeDialog() throws Error, TException
    {
      closeDialog_result result = new closeDialog_result();
      // Same reply handling as openDialog: success wins over error, and neither present gives
      // MISSING_RESULT.
      receiveBase(result, "closeDialog");
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.error != null) {
        throw result.error;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "closeDialog failed: unknown result");
    }

    /**
     * Returns the TextMessage the server produced for the sent text, not an object built locally
     * from it.
     */
    public TextMessage sendMessage(String text) throws Error, TException
    {
      send_sendMessage(text);
      return recv_sendMessage();
    }

    /**
     * A null text is accepted and simply left out of the message, since sendMessage_args writes
     * the field only when set and its validate checks nothing.
     */
    public void send_sendMessage(String text) throws TException
    {
      sendMessage_args args = new sendMessage_args();
      args.setText(text);
      sendBase("sendMessage", args);
    }

    public TextMessage recv_sendMessage() throws Error, TException
    {
      sendMessage_result result = new sendMessage_result();
      receiveBase(result, "sendMessage");
      // The returned TextMessage has already passed its own validate, because sendMessage_result
      // validates success while reading.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.error != null) {
        throw result.error;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "sendMessage failed: unknown result");
    }

    /**
     * There is no return value, but recv_confirmMessage still waits for the reply so that a
     * server-side Error reaches the caller.
     */
    public void confirmMessage(String id) throws Error, TException
    {
      send_confirmMessage(id);
      recv_confirmMessage();
    }

    public void send_confirmMessage(String id) throws TException
    {
      confirmMessage_args args = new confirmMessage_args();
      args.setId(id);
      sendBase("confirmMessage", args);
    }

    /**
     * A void method's result struct has only the error field, so no MISSING_RESULT case exists: a
     * reply without an error means the call succeeded.
     */
    public void recv_confirmMessage() throws Error, TException
    {
      confirmMessage_result result = new confirmMessage_result();
      receiveBase(result, "confirmMessage");
      if (result.error != null) {
        throw result.error;
      }
      return;
    }

    public List<TextMessage> getMessageHistory(short from, short count) throws Error, TException
    {
      send_getMessageHistory(from, count);
      return recv_getMessageHistory();
    }

    /**
     * Both setters mark their isset bits, but the args writer sends from and count regardless of
     * those bits.
     */
    public void send_getMessageHistory(short from, short count) throws TException
    {
      getMessageHistory_args args = new getMessageHistory_args();
      args.setFrom(from);
      args.setCount(count);
      sendBase("getMessageHistory", args);
    }

    public List<TextMessage> recv_getMessageHistory() throws Error, TException
    {
      getMessageHistory_result result = new getMessageHistory_result();
      receiveBase(result, "getMessageHistory");
      // A reply with a zero-length list still sets success to an empty, non-null list, so it is
      // returned rather than treated as a missing result.
      if (result.isSetSuccess()) {
        return result.success;
      }
      if (result.error != null) {
        throw result.error;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getMessageHistory failed: unknown result");
    }

  }

  /**
   * TBaseProcessor looks up each incoming message name in the map built here and hands the message
   * to that ProcessFunction; a name not in the map is handled inside TBaseProcessor, not by this
   * class.
   */
  public static class Processor<I extends Iface> extends TBaseProcessor<I> implements TProcessor {
    public Processor(I iface) {
      // The handler map is built once per Processor, and the same handler objects serve every
      // request it dispatches.
      super(iface, getProcessMap(new HashMap<String, ProcessFunction<I, ? extends TBase>>()));
    }

    /**
     * Fills and returns the map it is given, which is why the constructor passes a fresh HashMap;
     * the keys are the exact method names the client's sendBase calls use.
     */
    private static <I extends Iface> Map<String,  ProcessFunction<I, ? extends  TBase>> getProcessMap(Map<String,  ProcessFunction<I, ? extends  TBase>> processMap) {
      processMap.put("openDialog", new openDialog());
      processMap.put("closeDialog", new closeDialog());
      processMap.put("sendMessage", new sendMessage());
      processMap.put("confirmMessage", new confirmMessage());
      processMap.put("getMessageHistory", new getMessageHistory());
      return processMap;
    }

    /**
     * One instance per Processor handles every openDialog request and keeps no state between them.
     */
    public static class openDialog<I extends Iface> extends ProcessFunction<I, openDialog_args> {
      public openDialog() {
        super("openDialog");
      }

      /**
       * The incoming arguments are read into this fresh instance, so fields absent from the
       * message stay at their defaults.
       */
      public openDialog_args getEmptyArgsInstance() {
        return new openDialog_args();
      }

      /**
       * Returning false means a reply is always written, which the client's recv_openDialog waits
       * for.
       */
      protected boolean isOneway() {
        return false;
      }

      public openDialog_result getResult(I iface, openDialog_args args) throws TException {
        openDialog_result result = new openDialog_result();
        // The imported bradetro.error.Error takes precedence over java.lang.Error, so this catch
        // handles only the service's declared error, which travels back as field 1 of the result;
        // any other exception leaves getResult.
        try {
          // args.attributes is passed on as read, which is null when the client left field 1 out.
          result.success = iface.openDialog(args.attributes);
        } catch (Error error) {
          result.error = error;
        }
        return result;
      }
    }

    /**
     * Handler for closeDialog; its args struct is empty, so only the method name selects it.
     */
    public static class closeDialog<I extends Iface> extends ProcessFunction<I, closeDialog_args> {
      public closeDialog() {
        super("closeDialog");
      }

      public closeDialog_args getEmptyArgsInstance() {
        return new closeDialog_args();
      }

      protected boolean isOneway() {
        return false;
      }

      public closeDialog_result getResult(I iface, closeDialog_args args) throws TException {
        closeDialog_result result = new closeDialog_result();
        try {
          // The implementation's DialogState becomes the success field; a null return leaves it
          // unset, which the client reports as MISSING_RESULT.
          result.success = iface.closeDialog();
        } catch (Error error) {
          result.error = error;
        }
        return result;
      }
    }

    /**
     * Handler for sendMessage, turning the received text into the implementation's TextMessage or
     * its Error.
     */
    public static class sendMessage<I extends Iface> extends ProcessFunction<I, sendMessage_args> {
      public sendMessage() {
        super("sendMessage");
      }

      public sendMessage_args getEmptyArgsInstance() {
        return new sendMessage_args();
      }

      protected boolean isOneway() {
        return false;
      }

      public sendMessage_result getResult(I iface, sendMessage_args args) throws TException {
        sendMessage_result result = new sendMessage_result();
        try {
          // args.text is null when the client sent no text field, and is handed to the
          // implementation as it is.
          result.success = iface.sendMessage(args.text);
        } catch (Error error) {
          result.error = error;
        }
        return result;
      }
    }

    /**
     * Handler for confirmMessage; since the method is void, the result only ever carries an Error.
     */
    public static class confirmMessage<I extends Iface> extends ProcessFunction<I, confirmMessage_args> {
      public confirmMessage() {
        super("confirmMessage");
      }

      public confirmMessage_args getEmptyArgsInstance() {
        return new confirmMessage_args();
      }

      protected boolean isOneway() {
        return false;
      }

      /**
       * On normal return the result stays empty, and its writer then emits only the STOP marker,
       * which the client reads as success.
       */
      public confirmMessage_result getResult(I iface, confirmMessage_args args) throws TException {
        confirmMessage_result result = new confirmMessage_result();
        try {
          iface.confirmMessage(args.id);
        } catch (Error error) {
          result.error = error;
        }
        return result;
      }
    }

    /**
     * Handler for getMessageHistory, passing the two shorts read from the request straight to the
     * implementation.
     */
    public static class getMessageHistory<I extends Iface> extends ProcessFunction<I, getMessageHistory_args> {
      public getMessageHistory() {
        super("getMessageHistory");
      }

      public getMessageHistory_args getEmptyArgsInstance() {
        return new getMessageHistory_args();
      }

      protected boolean isOneway() {
        return false;
      }

      public getMessageHistory_result getResult(I iface, getMessageHistory_args args) throws TException {
        getMessageHistory_result result = new getMessageHistory_result();
        try {
          // from and count are 0 when the client omitted them, because the fresh args instance
          // starts with both shorts at 0.
          result.success = iface.getMessageHistory(args.from, args.count);
        } catch (Error error) {
          result.error = error;
        }
        return result;
      }
    }

  }

  /**
   * Argument envelope for openDialog with a single struct field, attributes, under id 1; the
   * client writes it and the server reads it through the same scheme.
   */
  public static class openDialog_args implements TBase<openDialog_args, openDialog_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("openDialog_args");

    /**
     * The id 1 and STRUCT type here must match the case the reader tests, or the attributes arrive
     * as a skipped field.
     */
    private static final TField ATTRIBUTES_FIELD_DESC = new TField("attributes", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new openDialog_argsStandardSchemeFactory());
    }

    public DialogAttributes attributes;

    public enum _Fields implements TFieldIdEnum {
      ATTRIBUTES((short)1, "attributes");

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

    public openDialog_args() {
    }

    /**
     * The copy gets its own DialogAttributes instance from the copy constructor; an unset source
     * leaves it null.
     */
    public openDialog_args(openDialog_args other) {
      if (other.isSetAttributes()) {
        this.attributes = new DialogAttributes(other.attributes);
      }
    }

    public openDialog_args deepCopy() {
      return new openDialog_args(this);
    }

    @Override
    public void clear() {
      this.attributes = null;
    }

    /**
     * Returns this so calls can be chained; passing null unsets the field.
     */
    public openDialog_args setAttributes(DialogAttributes attributes) {
      this.attributes = attributes;
      return this;
    }

    public boolean isSetAttributes() {
      return this.attributes != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case ATTRIBUTES:
        this.attributes = (DialogAttributes)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case ATTRIBUTES:
        return this.attributes;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case ATTRIBUTES:
        return isSetAttributes();
      }
      throw new IllegalStateException();
    }

    /**
     * Unset ranks before set; when both sides are set, the attribute structs decide through
     * TBaseHelper.compareTo.
     */
    @Override
    public int compareTo(openDialog_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetAttributes()).compareTo(other.isSetAttributes());
      if (lastComparison == 0 && isSetAttributes()) {
        lastComparison = TBaseHelper.compareTo(this.attributes, other.attributes);
      }
      if (lastComparison != 0) {
        return lastComparison;
      }
      return 0;
    }

    public _Fields fieldForId(int fieldId) {
      return _Fields.findByThriftId(fieldId);
    }

    /**
     * Dispatches on the protocol's scheme class; only StandardScheme is registered, so a protocol
     * reporting another scheme finds no factory in the map.
     */
    public void read(TProtocol iprot) throws TException {
      schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
      schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    /**
     * A present DialogAttributes must pass its own validate, while an absent one is accepted.
     */
    public void validate() throws TException {
      if (attributes != null) {
        attributes.validate();
      }
    }

    private static class openDialog_argsStandardSchemeFactory implements SchemeFactory {
      public openDialog_argsStandardScheme getScheme() {
        return new openDialog_argsStandardScheme();
      }
    }

    private static class openDialog_argsStandardScheme extends StandardScheme<openDialog_args> {
      public void read(TProtocol iprot, openDialog_args struct) throws TException {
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
              // Field 1 is read only when its wire type is STRUCT; any other type is skipped so
              // the stream stays aligned on the next field header.
              if (schemeField.type == TType.STRUCT) {
                struct.attributes = new DialogAttributes();
                struct.attributes.read(iprot);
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

      public void write(TProtocol oprot, openDialog_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        // An unset attributes field is left out entirely rather than written as an empty struct.
        if (struct.attributes != null) {
          oprot.writeFieldBegin(ATTRIBUTES_FIELD_DESC);
          struct.attributes.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Reply envelope for openDialog: field 0 holds the returned DialogState and field 1 the service
   * Error; the processor sets at most one of them, while the client checks success first.
   */
  public static class openDialog_result implements TBase<openDialog_result, openDialog_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("openDialog_result");

    /**
     * Id 0 marks the method's return value and id 1 the declared Error; the reader below switches
     * on these same numbers and types.
     */
    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);
    private static final TField ERROR_FIELD_DESC = new TField("error", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new openDialog_resultStandardSchemeFactory());
    }

    public DialogState success;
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

      /**
       * Scans both constants, so 0 yields SUCCESS, 1 yields ERROR and any other id null.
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

    public openDialog_result() {
    }

    /**
     * Each set field gets a new object through its copy constructor; unset fields stay null.
     */
    public openDialog_result(openDialog_result other) {
      if (other.isSetSuccess()) {
        this.success = new DialogState(other.success);
      }
      if (other.isSetError()) {
        this.error = new Error(other.error);
      }
    }

    public openDialog_result deepCopy() {
      return new openDialog_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.error = null;
    }

    /**
     * The client treats a non-null success as the answer, so this check alone decides whether
     * recv_openDialog returns a value.
     */
    public boolean isSetSuccess() {
      return this.success != null;
    }

    public boolean isSetError() {
      return this.error != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (DialogState)value;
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

    /**
     * Compares success before error, each with unset ranking first; a result holding only an error
     * compares as -1 against one holding a success, because false sorts before true on
     * isSetSuccess.
     */
    @Override
    public int compareTo(openDialog_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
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
     * Only success is validated; an Error field, if present, is passed through without checks.
     */
    public void validate() throws TException {
      if (success != null) {
        success.validate();
      }
    }

    private static class openDialog_resultStandardSchemeFactory implements SchemeFactory {
      public openDialog_resultStandardScheme getScheme() {
        return new openDialog_resultStandardScheme();
      }
    }

    /**
     * Reads every field until STOP, keeping the last value if an id repeats, then validates the
     * nested DialogState.
     */
    private static class openDialog_resultStandardScheme extends StandardScheme<openDialog_result> {
      public void read(TProtocol iprot, openDialog_result struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == TType.STOP) {
            break;
          }
          // Both known cases build the nested struct first and let it read its own fields from the
          // stream.
          switch (schemeField.id) {
            case 0:
              if (schemeField.type == TType.STRUCT) {
                struct.success = new DialogState();
                struct.success.read(iprot);
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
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

      /**
       * Writes success before error and each only when set; with both unset the reply is just a
       * STOP marker.
       */
      public void write(TProtocol oprot, openDialog_result struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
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
   * Empty argument envelope for closeDialog; its _Fields enum has no constants, so the field-based
   * accessors can only be reached with null.
   */
  public static class closeDialog_args implements TBase<closeDialog_args, closeDialog_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("closeDialog_args");

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new closeDialog_argsStandardSchemeFactory());
    }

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

    public closeDialog_args() {
    }

    /**
     * Nothing to copy, since the struct has no fields.
     */
    public closeDialog_args(closeDialog_args other) {
    }

    public closeDialog_args deepCopy() {
      return new closeDialog_args(this);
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
     * Instances of this class compare as 0 to each other, as there are no fields to order by.
     */
    @Override
    public int compareTo(closeDialog_args other) {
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

    private static class closeDialog_argsStandardSchemeFactory implements SchemeFactory {
      public closeDialog_argsStandardScheme getScheme() {
        return new closeDialog_argsStandardScheme();
      }
    }

    private static class closeDialog_argsStandardScheme extends StandardScheme<closeDialog_args> {
      public void read(TProtocol iprot, closeDialog_args struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == TType.STOP) {
            break;
          }
          // Every field the sender includes is skipped by type until STOP, so a request with extra
          // fields is still accepted.
          switch (schemeField.id) {
            default:
              TProtocolUtil.skip(iprot, schemeField.type);
          }
          iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        struct.validate();
      }

      public void write(TProtocol oprot, closeDialog_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Same shape as openDialog_result: the DialogState under id 0 and the Error under id 1, filled
   * by the processor from the implementation's return value or its thrown Error.
   */
  public static class closeDialog_result implements TBase<closeDialog_result, closeDialog_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("closeDialog_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);
    private static final TField ERROR_FIELD_DESC = new TField("error", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new closeDialog_resultStandardSchemeFactory());
    }

    public DialogState success;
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

    public closeDialog_result() {
    }

    public closeDialog_result(closeDialog_result other) {
      if (other.isSetSuccess()) {
        this.success = new DialogState(other.success);
      }
      if (other.isSetError()) {
        this.error = new Error(other.error);
      }
    }

    public closeDialog_result deepCopy() {
      return new closeDialog_result(this);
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
        this.success = (DialogState)value;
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
    public int compareTo(closeDialog_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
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
     * A DialogState returned from closeDialog must pass its own validate on both read and write;
     * the Error is not checked.
     */
    public void validate() throws TException {
      if (success != null) {
        success.validate();
      }
    }

    private static class closeDialog_resultStandardSchemeFactory implements SchemeFactory {
      public closeDialog_resultStandardScheme getScheme() {
        return new closeDialog_resultStandardScheme();
      }
    }

    /**
     * A wrong wire type for id 0 or 1 is skipped, leaving that member null, so the client may fall
     * through to MISSING_RESULT.
     */
    private static class closeDialog_resultStandardScheme extends StandardScheme<closeDialog_result> {
      public void read(TProtocol iprot, closeDialog_result struct) throws TException {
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
                struct.success = new DialogState();
                struct.success.read(iprot);
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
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

      public void write(TProtocol oprot, closeDialog_result struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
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
   * Argument envelope for sendMessage carrying the message text as a STRING field under id 1.
   */
  public static class sendMessage_args implements TBase<sendMessage_args, sendMessage_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("sendMessage_args");

    private static final TField TEXT_FIELD_DESC = new TField("text", TType.STRING, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new sendMessage_argsStandardSchemeFactory());
    }

    public String text;

    public enum _Fields implements TFieldIdEnum {
      TEXT((short)1, "text");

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

    public sendMessage_args() {
    }

    /**
     * The text reference is reused; no copy is needed because Java strings cannot change.
     */
    public sendMessage_args(sendMessage_args other) {
      if (other.isSetText()) {
        this.text = other.text;
      }
    }

    public sendMessage_args deepCopy() {
      return new sendMessage_args(this);
    }

    @Override
    public void clear() {
      this.text = null;
    }

    public sendMessage_args setText(String text) {
      this.text = text;
      return this;
    }

    public boolean isSetText() {
      return this.text != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case TEXT:
        this.text = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case TEXT:
        return this.text;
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
      }
      throw new IllegalStateException();
    }

    /**
     * Unset text ranks first; two set texts are ordered by String.compareTo through TBaseHelper.
     */
    @Override
    public int compareTo(sendMessage_args other) {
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
     * Nothing is required, so an absent text passes on reading and writing alike.
     */
    public void validate() throws TException {
    }

    private static class sendMessage_argsStandardSchemeFactory implements SchemeFactory {
      public sendMessage_argsStandardScheme getScheme() {
        return new sendMessage_argsStandardScheme();
      }
    }

    private static class sendMessage_argsStandardScheme extends StandardScheme<sendMessage_args> {
      public void read(TProtocol iprot, sendMessage_args struct) throws TException {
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
              // A text field with the wrong wire type is skipped and text stays null.
              if (schemeField.type == TType.STRING) {
                struct.text = iprot.readString();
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

      public void write(TProtocol oprot, sendMessage_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.text != null) {
          oprot.writeFieldBegin(TEXT_FIELD_DESC);
          oprot.writeString(struct.text);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Reply envelope for sendMessage: the TextMessage produced by the implementation under id 0, or
   * the service Error under id 1.
   */
  public static class sendMessage_result implements TBase<sendMessage_result, sendMessage_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("sendMessage_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);
    private static final TField ERROR_FIELD_DESC = new TField("error", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new sendMessage_resultStandardSchemeFactory());
    }

    public TextMessage success;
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

    public sendMessage_result() {
    }

    /**
     * New TextMessage and Error objects come from their copy constructors, so changing the copy's
     * message leaves the source alone.
     */
    public sendMessage_result(sendMessage_result other) {
      if (other.isSetSuccess()) {
        this.success = new TextMessage(other.success);
      }
      if (other.isSetError()) {
        this.error = new Error(other.error);
      }
    }

    public sendMessage_result deepCopy() {
      return new sendMessage_result(this);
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
        this.success = (TextMessage)value;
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

    /**
     * Same ordering rule as the other result structs: success first, then error, unset before set.
     */
    @Override
    public int compareTo(sendMessage_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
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
     * A TextMessage that fails its own validate makes the read throw, so recv_sendMessage never
     * returns it.
     */
    public void validate() throws TException {
      if (success != null) {
        success.validate();
      }
    }

    private static class sendMessage_resultStandardSchemeFactory implements SchemeFactory {
      public sendMessage_resultStandardScheme getScheme() {
        return new sendMessage_resultStandardScheme();
      }
    }

    private static class sendMessage_resultStandardScheme extends StandardScheme<sendMessage_result> {
      public void read(TProtocol iprot, sendMessage_result struct) throws TException {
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
                struct.success = new TextMessage();
                struct.success.read(iprot);
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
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

      /**
       * Validates success first, then writes only the set fields, success before error.
       */
      public void write(TProtocol oprot, sendMessage_result struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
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
   * Argument envelope for confirmMessage: the id string passed to the call, as STRING field 1.
   */
  public static class confirmMessage_args implements TBase<confirmMessage_args, confirmMessage_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("confirmMessage_args");

    private static final TField ID_FIELD_DESC = new TField("id", TType.STRING, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new confirmMessage_argsStandardSchemeFactory());
    }

    public String id;

    public enum _Fields implements TFieldIdEnum {
      ID((short)1, "id");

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

    public confirmMessage_args() {
    }

    /**
     * The id string is shared with the source, which Java's immutable strings allow.
     */
    public confirmMessage_args(confirmMessage_args other) {
      if (other.isSetId()) {
        this.id = other.id;
      }
    }

    public confirmMessage_args deepCopy() {
      return new confirmMessage_args(this);
    }

    @Override
    public void clear() {
      this.id = null;
    }

    public confirmMessage_args setId(String id) {
      this.id = id;
      return this;
    }

    public boolean isSetId() {
      return this.id != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case ID:
        this.id = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case ID:
        return this.id;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case ID:
        return isSetId();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(confirmMessage_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetId()).compareTo(other.isSetId());
      if (lastComparison == 0 && isSetId()) {
        lastComparison = TBaseHelper.compareTo(this.id, other.id);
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

    private static class confirmMessage_argsStandardSchemeFactory implements SchemeFactory {
      public confirmMessage_argsStandardScheme getScheme() {
        return new confirmMessage_argsStandardScheme();
      }
    }

    private static class confirmMessage_argsStandardScheme extends StandardScheme<confirmMessage_args> {
      public void read(TProtocol iprot, confirmMessage_args struct) throws TException {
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
                struct.id = iprot.readString();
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

      /**
       * An unset id is omitted from the message, and the server's handler then receives null.
       */
      public void write(TProtocol oprot, confirmMessage_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.id != null) {
          oprot.writeFieldBegin(ID_FIELD_DESC);
          oprot.writeString(struct.id);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Reply envelope for the void confirmMessage call: there is no success field, only the Error
   * under id 1, so an empty struct means success.
   */
  public static class confirmMessage_result implements TBase<confirmMessage_result, confirmMessage_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("confirmMessage_result");

    private static final TField ERROR_FIELD_DESC = new TField("error", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new confirmMessage_resultStandardSchemeFactory());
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

    public confirmMessage_result() {
    }

    /**
     * Only the Error can be present, and the copy gets its own instance through Error's copy
     * constructor.
     */
    public confirmMessage_result(confirmMessage_result other) {
      if (other.isSetError()) {
        this.error = new Error(other.error);
      }
    }

    public confirmMessage_result deepCopy() {
      return new confirmMessage_result(this);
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
    public int compareTo(confirmMessage_result other) {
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

    /**
     * Nothing to check; an Error reply is accepted as read.
     */
    public void validate() throws TException {
    }

    private static class confirmMessage_resultStandardSchemeFactory implements SchemeFactory {
      public confirmMessage_resultStandardScheme getScheme() {
        return new confirmMessage_resultStandardScheme();
      }
    }

    private static class confirmMessage_resultStandardScheme extends StandardScheme<confirmMessage_result> {
      public void read(TProtocol iprot, confirmMessage_result struct) throws TException {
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

      /**
       * With no error the reply body is only a STOP marker.
       */
      public void write(TProtocol oprot, confirmMessage_result struct) throws TException {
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

  /**
   * Argument envelope for getMessageHistory with two I16 fields; because shorts cannot be null,
   * whether each was set is tracked in a separate bitfield.
   */
  public static class getMessageHistory_args implements TBase<getMessageHistory_args, getMessageHistory_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("getMessageHistory_args");

    private static final TField FROM_FIELD_DESC = new TField("from", TType.I16, (short)1);
    private static final TField COUNT_FIELD_DESC = new TField("count", TType.I16, (short)2);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new getMessageHistory_argsStandardSchemeFactory());
    }

    public short from;
    public short count;

    /**
     * Bit positions inside __isset_bitfield: bit 0 for from and bit 1 for count; after setFrom and
     * setCount the byte is binary 11, that is 3.
     */
    private static final int __FROM_ISSET_ID = 0;
    private static final int __COUNT_ISSET_ID = 1;
    /**
     * Starts at 0, so a new instance reports both fields unset while their values read as 0.
     */
    private byte __isset_bitfield = 0;

    public enum _Fields implements TFieldIdEnum {
      FROM((short)1, "from"),
      COUNT((short)2, "count");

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

    public getMessageHistory_args() {
    }

    /**
     * Copies the bitfield along with the values so the copy reports the same set state; primitive
     * fields need no deeper copy.
     */
    public getMessageHistory_args(getMessageHistory_args other) {
      __isset_bitfield = other.__isset_bitfield;
      this.from = other.from;
      this.count = other.count;
    }

    public getMessageHistory_args deepCopy() {
      return new getMessageHistory_args(this);
    }

    /**
     * Clears both bits and zeroes both values, returning the struct to the state of a new
     * instance.
     */
    @Override
    public void clear() {
      setFromIsSet(false);
      this.from = 0;
      setCountIsSet(false);
      this.count = 0;
    }

    /**
     * Stores the value and sets bit 0, so isSetFrom becomes true even when the value is 0.
     */
    public getMessageHistory_args setFrom(short from) {
      this.from = from;
      setFromIsSet(true);
      return this;
    }

    public boolean isSetFrom() {
      return EncodingUtils.testBit(__isset_bitfield, __FROM_ISSET_ID);
    }

    /**
     * EncodingUtils.setBit returns a new byte with only the named bit changed, which replaces the
     * stored bitfield.
     */
    public void setFromIsSet(boolean value) {
      __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __FROM_ISSET_ID, value);
    }

    public getMessageHistory_args setCount(short count) {
      this.count = count;
      setCountIsSet(true);
      return this;
    }

    public boolean isSetCount() {
      return EncodingUtils.testBit(__isset_bitfield, __COUNT_ISSET_ID);
    }

    public void setCountIsSet(boolean value) {
      __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __COUNT_ISSET_ID, value);
    }

    /**
     * A null value unsets the field and stores 0; a non-null value must be a Short because it is
     * cast before unboxing, so passing an Integer throws ClassCastException.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case FROM:
        setFromIsSet(value != null);
        this.from = value == null ? 0 : (Short)value;
        break;
      case COUNT:
        setCountIsSet(value != null);
        this.count = value == null ? 0 : (Short)value;
        break;
      }
    }

    /**
     * Values come back boxed as Short even when unset, so an unset field reads as 0 here; isSet
     * tells the two apart.
     */
    public Object getFieldValue(_Fields field) {
      switch (field) {
      case FROM:
        return this.from;
      case COUNT:
        return this.count;
      }
      throw new IllegalStateException();
    }

    /**
     * Answers from the bitfield, not the values, so a field explicitly set to 0 still reports
     * true.
     */
    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case FROM:
        return isSetFrom();
      case COUNT:
        return isSetCount();
      }
      throw new IllegalStateException();
    }

    /**
     * Set state comes first, then the numeric value; two args with from both set to 5 fall through
     * to comparing count.
     */
    @Override
    public int compareTo(getMessageHistory_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetFrom()).compareTo(other.isSetFrom());
      if (lastComparison == 0 && isSetFrom()) {
        lastComparison = TBaseHelper.compareTo(this.from, other.from);
      }
      if (lastComparison != 0) {
        return lastComparison;
      }
      lastComparison = Boolean.valueOf(isSetCount()).compareTo(other.isSetCount());
      if (lastComparison == 0 && isSetCount()) {
        lastComparison = TBaseHelper.compareTo(this.count, other.count);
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

    private static class getMessageHistory_argsStandardSchemeFactory implements SchemeFactory {
      public getMessageHistory_argsStandardScheme getScheme() {
        return new getMessageHistory_argsStandardScheme();
      }
    }

    private static class getMessageHistory_argsStandardScheme extends StandardScheme<getMessageHistory_args> {
      public void read(TProtocol iprot, getMessageHistory_args struct) throws TException {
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
              // The bit is marked only when the field arrived with type I16; a skipped or missing
              // field leaves the value 0 and the bit clear.
              if (schemeField.type == TType.I16) {
                struct.from = iprot.readI16();
                struct.setFromIsSet(true);
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 2:
              if (schemeField.type == TType.I16) {
                struct.count = iprot.readI16();
                struct.setCountIsSet(true);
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

      /**
       * Both fields are written without checking their bits, so an unset from or count goes out as
       * 0 and the reader marks it set.
       */
      public void write(TProtocol oprot, getMessageHistory_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        oprot.writeFieldBegin(FROM_FIELD_DESC);
        oprot.writeI16(struct.from);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(COUNT_FIELD_DESC);
        oprot.writeI16(struct.count);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Reply envelope for getMessageHistory: a LIST of TextMessage structs under id 0 on success, or
   * the service Error under id 1.
   */
  public static class getMessageHistory_result implements TBase<getMessageHistory_result, getMessageHistory_result._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("getMessageHistory_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.LIST, (short)0);
    private static final TField ERROR_FIELD_DESC = new TField("error", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new getMessageHistory_resultStandardSchemeFactory());
    }

    public List<TextMessage> success;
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

    public getMessageHistory_result() {
    }

    /**
     * Builds a new ArrayList sized to the source and copies each TextMessage through its copy
     * constructor, so the copy owns its list and elements.
     */
    public getMessageHistory_result(getMessageHistory_result other) {
      if (other.isSetSuccess()) {
        List<TextMessage> __this__success = new ArrayList<TextMessage>(other.success.size());
        for (TextMessage other_element : other.success) {
          __this__success.add(new TextMessage(other_element));
        }
        this.success = __this__success;
      }
      if (other.isSetError()) {
        this.error = new Error(other.error);
      }
    }

    public getMessageHistory_result deepCopy() {
      return new getMessageHistory_result(this);
    }

    /**
     * Clearing nulls both references; the list object itself is left unchanged for anyone still
     * holding it.
     */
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

    /**
     * The list is stored as given without copying, and the cast is unchecked, so a list holding
     * other element types is only noticed when an element is used.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (List<TextMessage>)value;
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
    public int compareTo(getMessageHistory_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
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

    public void validate() throws TException {
    }

    private static class getMessageHistory_resultStandardSchemeFactory implements SchemeFactory {
      public getMessageHistory_resultStandardScheme getScheme() {
        return new getMessageHistory_resultStandardScheme();
      }
    }

    /**
     * Field 0 must arrive as a LIST and field 1 as a STRUCT; otherwise the field is skipped and
     * stays null.
     */
    private static class getMessageHistory_resultStandardScheme extends StandardScheme<getMessageHistory_result> {
      public void read(TProtocol iprot, getMessageHistory_result struct) throws TException {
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
              if (schemeField.type == TType.LIST) {
                {
                  // The declared element count sizes the ArrayList and bounds the loop; each
                  // element is a fresh TextMessage that reads itself from the stream.
                  TList _list5 = iprot.readListBegin();
                  struct.success = new ArrayList<TextMessage>(_list5.size);
                  TextMessage _elem5;
                  for (int _i5 = 0; _i5 < _list5.size; ++_i5)
                  {
                    _elem5 = new TextMessage();
                    _elem5.read(iprot);
                    struct.success.add(_elem5);
                  }
                  iprot.readListEnd();
                }
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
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

      /**
       * Writes a list header with STRUCT elements and the list size, then each TextMessage in list
       * order, which the reader restores in the same order.
       */
      public void write(TProtocol oprot, getMessageHistory_result struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.isSetSuccess()) {
          oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
          {
            oprot.writeListBegin(new TList(TType.STRUCT, struct.success.size()));
            for (TextMessage _iter6 : struct.success)
            {
              _iter6.write(oprot);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
        if (struct.isSetError()) {
          oprot.writeFieldBegin(ERROR_FIELD_DESC);
          struct.error.write(oprot);
          oprot.writeFieldEnd();
        }
        // The STOP marker ends the result struct whether zero, one or both fields were written.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

}
