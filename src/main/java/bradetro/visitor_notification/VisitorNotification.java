/*
 * Defines the notification service a visitor side receives: an Iface of eight callbacks, a Client
 * that sends receiveTextMessage, a Processor that routes incoming calls to an Iface, and one
 * argument struct per call. On the sending side, Client fills a receiveTextMessage_args and writes
 * it as a oneway message named after the method. On the receiving side, TBaseProcessor reads the
 * message name and looks up a ProcessFunction in the map built by getProcessMap. That function
 * then takes an empty args struct, fills it through that struct's StandardScheme, and passes its
 * fields to the Iface. Every function reports isOneway true, so no reply is written. All args
 * structs keep the same rules: null means unset, unknown or mistyped fields are skipped on read,
 * and validate runs after read and before write.
 */
package bradetro.visitor_notification;

import java.util.HashMap;
import java.util.Map;

import Clients.Enums.OfflineMessage;
import bradetro.dialog_state.DialogState;
import bradetro.message.FileMessage;
import bradetro.message.HoldMessage;
import bradetro.message.TextMessage;
import bradetro.message.TypingMessage;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TBaseProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/** Thrift service VisitorNotification of the chat IDL: what the chat tells the visitor, one oneway call per long-poll answer. */
public class VisitorNotification {

  /**
   * Handler contract for the Processor: each method matches one key in getProcessMap, and every
   * matching ProcessFunction is oneway, so nothing the handler does produces a reply message to
   * the caller.
   */
  public interface Iface {

    /**
     * Receives args.state unchanged, which is null when the sender left field 1 out or sent it
     * with a non-struct type.
     */
    public void updateDialogState(DialogState state) throws TException;

    public void receiveTextMessage(TextMessage message) throws TException;

    public void receiveFileMessage(FileMessage message) throws TException;

    public void receiveTypingMessage(TypingMessage message) throws TException;

    public void receiveHoldMessage(HoldMessage message) throws TException;

    /**
     * The only call with two arguments, carried as field 1 (id, a string) and field 2 (message, a
     * struct) of receiveOfflineMessage_args.
     */
    public void receiveOfflineMessage(String id, OfflineMessage message) throws TException;

    /**
     * id arrives as field 1 of confirmTextMessage_args and may be null if that field was absent on
     * the wire.
     */
    public void confirmTextMessage(String id) throws TException;

    /**
     * reason arrives as field 1 of ban_args; an absent or mistyped field gives null here.
     */
    public void ban(String reason) throws TException;

  }

  /**
   * Writes calls onto the protocol given to the constructor; because the call is oneway, nothing
   * is read back, so the caller learns of a failure only if writing to the transport throws.
   */
  public static class Client extends TServiceClient {
    public Client(TProtocol prot)
    {
      super(prot);
    }

    /**
     * Has no recv step to pair with the send, since a oneway message gets no response to wait for.
     */
    public void receiveTextMessage(TextMessage message) throws TException
    {
      send_receiveTextMessage(message);
    }

    public void send_receiveTextMessage(TextMessage message) throws TException
    {
      // A fresh args struct per call, so no argument state is shared between sends on the same
      // client.
      receiveTextMessage_args args = new receiveTextMessage_args();
      // A null message leaves field 1 unset; write then omits it, and the receiving handler gets
      // null.
      args.setMessage(message);
      // The name written here must equal the key registered in getProcessMap, or the receiving
      // Processor cannot find a function for it.
      sendBaseOneway("receiveTextMessage", args);
    }

  }

  /**
   * Holds the handler plus a name-to-function map; TBaseProcessor reads each incoming message
   * header, looks the name up in this map and runs the matching function.
   */
  public static class Processor<I extends Iface> extends TBaseProcessor<I> implements TProcessor {
    public Processor(I iface) {
      // A new HashMap is filled on each construction, so every Processor instance owns its own
      // map.
      super(iface, getProcessMap(new HashMap<String, ProcessFunction<I, ? extends TBase>>()));
    }

    /**
     * Fills the given map and returns the same object; each key is a wire method name and must
     * equal the string that ProcessFunction passes to super, since both name the same call.
     */
    private static <I extends Iface> Map<String,  ProcessFunction<I, ? extends  TBase>> getProcessMap(Map<String,  ProcessFunction<I, ? extends  TBase>> processMap) {
      // Raw constructor calls are used here; the generic parameter is fixed by the map's declared
      // type.
      processMap.put("updateDialogState", new updateDialogState());
      processMap.put("receiveTextMessage", new receiveTextMessage());
      processMap.put("receiveFileMessage", new receiveFileMessage());
      processMap.put("receiveTypingMessage", new receiveTypingMessage());
      processMap.put("receiveHoldMessage", new receiveHoldMessage());
      processMap.put("receiveOfflineMessage", new receiveOfflineMessage());
      processMap.put("confirmTextMessage", new confirmTextMessage());
      processMap.put("ban", new ban());
      return processMap;
    }

    /**
     * Bridges the updateDialogState message to Iface.updateDialogState, with
     * updateDialogState_args as its argument container.
     */
    public static class updateDialogState<I extends Iface> extends ProcessFunction<I, updateDialogState_args> {
      public updateDialogState() {
        super("updateDialogState");
      }

      /**
       * A new, empty struct per request, so fields from one call never leak into the next.
       */
      public updateDialogState_args getEmptyArgsInstance() {
        return new updateDialogState_args();
      }

      /**
       * Returning true tells the base ProcessFunction not to write a reply after getResult.
       */
      protected boolean isOneway() {
        return true;
      }

      /**
       * Returns null because a oneway call has no result struct; the handler's state argument is
       * whatever read left in args.state.
       */
      public TBase getResult(I iface, updateDialogState_args args) throws TException {
        iface.updateDialogState(args.state);
        return null;
      }
    }

    /**
     * Bridges receiveTextMessage, the one call Client can also send, to the handler.
     */
    public static class receiveTextMessage<I extends Iface> extends ProcessFunction<I, receiveTextMessage_args> {
      public receiveTextMessage() {
        super("receiveTextMessage");
      }

      public receiveTextMessage_args getEmptyArgsInstance() {
        return new receiveTextMessage_args();
      }

      /**
       * Oneway, matching Client's use of sendBaseOneway for this same name.
       */
      protected boolean isOneway() {
        return true;
      }

      public TBase getResult(I iface, receiveTextMessage_args args) throws TException {
        iface.receiveTextMessage(args.message);
        return null;
      }
    }

    /**
     * Bridges receiveFileMessage to the handler; built the same way as the other single-struct
     * functions.
     */
    public static class receiveFileMessage<I extends Iface> extends ProcessFunction<I, receiveFileMessage_args> {
      public receiveFileMessage() {
        super("receiveFileMessage");
      }

      public receiveFileMessage_args getEmptyArgsInstance() {
        return new receiveFileMessage_args();
      }

      protected boolean isOneway() {
        return true;
      }

      /**
       * args.message is null when field 1 was missing or not a struct.
       */
      public TBase getResult(I iface, receiveFileMessage_args args) throws TException {
        iface.receiveFileMessage(args.message);
        return null;
      }
    }

    /**
     * Bridges receiveTypingMessage to the handler with one struct argument.
     */
    public static class receiveTypingMessage<I extends Iface> extends ProcessFunction<I, receiveTypingMessage_args> {
      public receiveTypingMessage() {
        super("receiveTypingMessage");
      }

      public receiveTypingMessage_args getEmptyArgsInstance() {
        return new receiveTypingMessage_args();
      }

      protected boolean isOneway() {
        return true;
      }

      public TBase getResult(I iface, receiveTypingMessage_args args) throws TException {
        iface.receiveTypingMessage(args.message);
        return null;
      }
    }

    /**
     * Bridges receiveHoldMessage to the handler with one struct argument.
     */
    public static class receiveHoldMessage<I extends Iface> extends ProcessFunction<I, receiveHoldMessage_args> {
      public receiveHoldMessage() {
        super("receiveHoldMessage");
      }

      public receiveHoldMessage_args getEmptyArgsInstance() {
        return new receiveHoldMessage_args();
      }

      protected boolean isOneway() {
        return true;
      }

      public TBase getResult(I iface, receiveHoldMessage_args args) throws TException {
        iface.receiveHoldMessage(args.message);
        return null;
      }
    }

    /**
     * Bridges receiveOfflineMessage, passing both decoded fields of its args.
     */
    public static class receiveOfflineMessage<I extends Iface> extends ProcessFunction<I, receiveOfflineMessage_args> {
      public receiveOfflineMessage() {
        super("receiveOfflineMessage");
      }

      public receiveOfflineMessage_args getEmptyArgsInstance() {
        return new receiveOfflineMessage_args();
      }

      protected boolean isOneway() {
        return true;
      }

      /**
       * Both id and message come straight from read and either can be null independently, for
       * example id set and message absent.
       */
      public TBase getResult(I iface, receiveOfflineMessage_args args) throws TException {
        iface.receiveOfflineMessage(args.id, args.message);
        return null;
      }
    }

    /**
     * Bridges confirmTextMessage, whose only argument is a string id.
     */
    public static class confirmTextMessage<I extends Iface> extends ProcessFunction<I, confirmTextMessage_args> {
      public confirmTextMessage() {
        super("confirmTextMessage");
      }

      public confirmTextMessage_args getEmptyArgsInstance() {
        return new confirmTextMessage_args();
      }

      protected boolean isOneway() {
        return true;
      }

      public TBase getResult(I iface, confirmTextMessage_args args) throws TException {
        iface.confirmTextMessage(args.id);
        return null;
      }
    }

    /**
     * Bridges ban, whose only argument is a string reason.
     */
    public static class ban<I extends Iface> extends ProcessFunction<I, ban_args> {
      public ban() {
        super("ban");
      }

      public ban_args getEmptyArgsInstance() {
        return new ban_args();
      }

      protected boolean isOneway() {
        return true;
      }

      public TBase getResult(I iface, ban_args args) throws TException {
        iface.ban(args.reason);
        return null;
      }
    }

  }

  /**
   * Argument container for updateDialogState: one optional struct field with id 1, encoded through
   * a StandardScheme registered in a static map.
   */
  public static class updateDialogState_args implements TBase<updateDialogState_args, updateDialogState_args._Fields> {
    /**
     * Name written by writeStructBegin; readers match fields by id, not by this name.
     */
    private static final TStruct STRUCT_DESC = new TStruct("updateDialogState_args");

    /**
     * Field id 1 with type STRUCT; read accepts field 1 only when both the id and this type match.
     */
    private static final TField STATE_FIELD_DESC = new TField("state", TType.STRUCT, (short)1);

    /**
     * Static and shared by every instance: maps a scheme class to a factory, and read and write
     * look up the protocol's getScheme() result here; StandardScheme is the only entry.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new updateDialogState_argsStandardSchemeFactory());
    }

    /**
     * Null means unset, which is what isSetState tests and what write checks before emitting field
     * 1.
     */
    public DialogState state;

    /**
     * Ties each field to its wire id and name, so the id-based helpers (findByThriftId,
     * fieldForId) can resolve a field.
     */
    public enum _Fields implements TFieldIdEnum {
      STATE((short)1, "state");

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      /**
       * Linear scan over the constants; an id with no constant, for example 7, returns null.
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

    public updateDialogState_args() {
    }

    /**
     * Deep copy: a set state is rebuilt through DialogState's copy constructor, so changing the
     * copy's state does not alter the source; an unset state stays null.
     */
    public updateDialogState_args(updateDialogState_args other) {
      if (other.isSetState()) {
        this.state = new DialogState(other.state);
      }
    }

    public updateDialogState_args deepCopy() {
      return new updateDialogState_args(this);
    }

    @Override
    public void clear() {
      // Setting the field to null makes isSetState false again.
      this.state = null;
    }

    public boolean isSetState() {
      return this.state != null;
    }

    /**
     * value is cast to DialogState, so an object of another type throws ClassCastException; a null
     * value unsets the field.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case STATE:
        this.state = (DialogState)value;
        break;
      }
    }

    /**
     * The throw after the switch is only there so every path returns or throws; the one constant
     * is handled inside the switch.
     */
    public Object getFieldValue(_Fields field) {
      switch (field) {
      case STATE:
        return this.state;
      }
      throw new IllegalStateException();
    }

    /**
     * Rejects a null field explicitly before the switch.
     */
    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case STATE:
        return isSetState();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(updateDialogState_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetState()).compareTo(other.isSetState());
      if (lastComparison == 0 && isSetState()) {
        lastComparison = TBaseHelper.compareTo(this.state, other.state);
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
     * Looks up the scheme for this protocol and lets it fill this instance in place.
     */
    public void read(TProtocol iprot) throws TException {
      schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
      schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    /**
     * Only delegates to the nested struct; an unset state passes.
     */
    public void validate() throws TException {
      if (state != null) {
        state.validate();
      }
    }

    private static class updateDialogState_argsStandardSchemeFactory implements SchemeFactory {
      public updateDialogState_argsStandardScheme getScheme() {
        return new updateDialogState_argsStandardScheme();
      }
    }

    /**
     * Encodes and decodes the struct field by field, tagging each with its id and type.
     */
    private static class updateDialogState_argsStandardScheme extends StandardScheme<updateDialogState_args> {
      public void read(TProtocol iprot, updateDialogState_args struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        // Reads fields in whatever order they arrive until the STOP marker.
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          // STOP ends the struct; without this check the loop would never exit.
          if (schemeField.type == TType.STOP) {
            break;
          }
          switch (schemeField.id) {
            case 1:
              // A field 1 of the wrong type is skipped, not decoded, so state stays as it was
              // (null on a fresh instance).
              if (schemeField.type == TType.STRUCT) {
                // A new DialogState is created per read, so a reused args object does not merge
                // old and new state.
                struct.state = new DialogState();
                struct.state.read(iprot);
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            // Unknown ids are skipped whole, so a sender with extra fields can still be read.
            default:
              TProtocolUtil.skip(iprot, schemeField.type);
          }
          iprot.readFieldEnd();
        }
        iprot.readStructEnd();
        // Runs after the whole struct is consumed, so the stream position is already past STOP
        // when validation fails.
        struct.validate();
      }

      public void write(TProtocol oprot, updateDialogState_args struct) throws TException {
        // Validation comes before writeStructBegin, so a failure emits nothing for this struct.
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        // An unset state is left out of the output entirely rather than written as an empty
        // struct.
        if (struct.state != null) {
          oprot.writeFieldBegin(STATE_FIELD_DESC);
          struct.state.write(oprot);
          oprot.writeFieldEnd();
        }
        // The STOP marker is what ends the reader's loop on the other side.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Argument container for receiveTextMessage, filled by Client on send and by the Processor on
   * receive; field 1 holds the TextMessage.
   */
  public static class receiveTextMessage_args implements TBase<receiveTextMessage_args, receiveTextMessage_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("receiveTextMessage_args");

    /**
     * Id 1, type STRUCT; the reader matches both before decoding.
     */
    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRUCT, (short)1);

    /**
     * Shared by all instances; only StandardScheme is registered.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new receiveTextMessage_argsStandardSchemeFactory());
    }

    /**
     * Null means unset; write then omits field 1.
     */
    public TextMessage message;

    public enum _Fields implements TFieldIdEnum {
      MESSAGE((short)1, "message");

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

    public receiveTextMessage_args() {
    }

    /**
     * Copies a set message through TextMessage's copy constructor, so the two args objects do not
     * share a message.
     */
    public receiveTextMessage_args(receiveTextMessage_args other) {
      if (other.isSetMessage()) {
        this.message = new TextMessage(other.message);
      }
    }

    public receiveTextMessage_args deepCopy() {
      return new receiveTextMessage_args(this);
    }

    @Override
    public void clear() {
      this.message = null;
    }

    /**
     * Returns this so Client can set and send in a chain; null is accepted and means unset.
     */
    public receiveTextMessage_args setMessage(TextMessage message) {
      this.message = message;
      return this;
    }

    public boolean isSetMessage() {
      return this.message != null;
    }

    /**
     * A value that is not a TextMessage throws ClassCastException from the cast.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case MESSAGE:
        this.message = (TextMessage)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case MESSAGE:
        return this.message;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case MESSAGE:
        return isSetMessage();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(receiveTextMessage_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetMessage()).compareTo(other.isSetMessage());
      if (lastComparison == 0 && isSetMessage()) {
        lastComparison = TBaseHelper.compareTo(this.message, other.message);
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
     * Passes through when message is null; otherwise the TextMessage's own checks decide.
     */
    public void validate() throws TException {
      if (message != null) {
        message.validate();
      }
    }

    private static class receiveTextMessage_argsStandardSchemeFactory implements SchemeFactory {
      public receiveTextMessage_argsStandardScheme getScheme() {
        return new receiveTextMessage_argsStandardScheme();
      }
    }

    private static class receiveTextMessage_argsStandardScheme extends StandardScheme<receiveTextMessage_args> {
      /**
       * Same loop as the other single-struct readers: read until STOP, decode id 1 only as a
       * struct, skip everything else.
       */
      public void read(TProtocol iprot, receiveTextMessage_args struct) throws TException {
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
              // A mistyped field 1 is skipped and leaves message unchanged.
              if (schemeField.type == TType.STRUCT) {
                struct.message = new TextMessage();
                struct.message.read(iprot);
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

      public void write(TProtocol oprot, receiveTextMessage_args struct) throws TException {
        // Called by Client's send path through write, so an invalid TextMessage fails before any
        // bytes of this struct are written.
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.message != null) {
          oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
          struct.message.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Argument container for receiveFileMessage with one FileMessage in field 1; it has no fluent
   * setter, so callers assign message directly or use setFieldValue.
   */
  public static class receiveFileMessage_args implements TBase<receiveFileMessage_args, receiveFileMessage_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("receiveFileMessage_args");

    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRUCT, (short)1);

    /**
     * Static scheme registry shared by all receiveFileMessage_args instances.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new receiveFileMessage_argsStandardSchemeFactory());
    }

    public FileMessage message;

    public enum _Fields implements TFieldIdEnum {
      MESSAGE((short)1, "message");

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      /**
       * Linear lookup; unknown ids return null.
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

    public receiveFileMessage_args() {
    }

    /**
     * Deep copies the FileMessage when set.
     */
    public receiveFileMessage_args(receiveFileMessage_args other) {
      if (other.isSetMessage()) {
        this.message = new FileMessage(other.message);
      }
    }

    public receiveFileMessage_args deepCopy() {
      return new receiveFileMessage_args(this);
    }

    @Override
    public void clear() {
      this.message = null;
    }

    public boolean isSetMessage() {
      return this.message != null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case MESSAGE:
        this.message = (FileMessage)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case MESSAGE:
        return this.message;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case MESSAGE:
        return isSetMessage();
      }
      throw new IllegalStateException();
    }

    /**
     * Ordering rule: class name first, then unset before set, then message order.
     */
    @Override
    public int compareTo(receiveFileMessage_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetMessage()).compareTo(other.isSetMessage());
      if (lastComparison == 0 && isSetMessage()) {
        lastComparison = TBaseHelper.compareTo(this.message, other.message);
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
     * Only a set message is validated.
     */
    public void validate() throws TException {
      if (message != null) {
        message.validate();
      }
    }

    private static class receiveFileMessage_argsStandardSchemeFactory implements SchemeFactory {
      public receiveFileMessage_argsStandardScheme getScheme() {
        return new receiveFileMessage_argsStandardScheme();
      }
    }

    private static class receiveFileMessage_argsStandardScheme extends StandardScheme<receiveFileMessage_args> {
      /**
       * Reads until STOP; id 1 is decoded only when typed STRUCT, anything else is skipped.
       */
      public void read(TProtocol iprot, receiveFileMessage_args struct) throws TException {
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
                // A fresh FileMessage per read avoids mixing with a previous value.
                struct.message = new FileMessage();
                struct.message.read(iprot);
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
       * Validates first, then writes field 1 only if set, then STOP.
       */
      public void write(TProtocol oprot, receiveFileMessage_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.message != null) {
          oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
          struct.message.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Argument container for receiveTypingMessage with one TypingMessage in field 1.
   */
  public static class receiveTypingMessage_args implements TBase<receiveTypingMessage_args, receiveTypingMessage_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("receiveTypingMessage_args");

    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRUCT, (short)1);

    /**
     * One registry for the class; read and write index it by the protocol's scheme class.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new receiveTypingMessage_argsStandardSchemeFactory());
    }

    public TypingMessage message;

    public enum _Fields implements TFieldIdEnum {
      MESSAGE((short)1, "message");

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      /**
       * Returns the constant for id 1, else null.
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

    public receiveTypingMessage_args() {
    }

    /**
     * A set message is rebuilt via TypingMessage's copy constructor; unset stays null.
     */
    public receiveTypingMessage_args(receiveTypingMessage_args other) {
      if (other.isSetMessage()) {
        this.message = new TypingMessage(other.message);
      }
    }

    public receiveTypingMessage_args deepCopy() {
      return new receiveTypingMessage_args(this);
    }

    @Override
    public void clear() {
      this.message = null;
    }

    public boolean isSetMessage() {
      return this.message != null;
    }

    /**
     * Casts to TypingMessage; null unsets.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case MESSAGE:
        this.message = (TypingMessage)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case MESSAGE:
        return this.message;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case MESSAGE:
        return isSetMessage();
      }
      throw new IllegalStateException();
    }

    /**
     * false-before-true set-ness ordering, then the nested comparison when both are set.
     */
    @Override
    public int compareTo(receiveTypingMessage_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetMessage()).compareTo(other.isSetMessage());
      if (lastComparison == 0 && isSetMessage()) {
        lastComparison = TBaseHelper.compareTo(this.message, other.message);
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
     * Validation is skipped for an unset message.
     */
    public void validate() throws TException {
      if (message != null) {
        message.validate();
      }
    }

    private static class receiveTypingMessage_argsStandardSchemeFactory implements SchemeFactory {
      public receiveTypingMessage_argsStandardScheme getScheme() {
        return new receiveTypingMessage_argsStandardScheme();
      }
    }

    private static class receiveTypingMessage_argsStandardScheme extends StandardScheme<receiveTypingMessage_args> {
      /**
       * Reader loop identical in shape to the others; unknown ids are skipped.
       */
      public void read(TProtocol iprot, receiveTypingMessage_args struct) throws TException {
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
                struct.message = new TypingMessage();
                struct.message.read(iprot);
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
       * An unset message produces a struct containing only STOP.
       */
      public void write(TProtocol oprot, receiveTypingMessage_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.message != null) {
          oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
          struct.message.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Argument container for receiveHoldMessage with one HoldMessage in field 1.
   */
  public static class receiveHoldMessage_args implements TBase<receiveHoldMessage_args, receiveHoldMessage_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("receiveHoldMessage_args");

    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRUCT, (short)1);

    /**
     * Shared static registry with a single StandardScheme entry.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new receiveHoldMessage_argsStandardSchemeFactory());
    }

    public HoldMessage message;

    public enum _Fields implements TFieldIdEnum {
      MESSAGE((short)1, "message");

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      /**
       * Only id 1 maps to a constant; others yield null.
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

    public receiveHoldMessage_args() {
    }

    /**
     * Deep copies a set HoldMessage.
     */
    public receiveHoldMessage_args(receiveHoldMessage_args other) {
      if (other.isSetMessage()) {
        this.message = new HoldMessage(other.message);
      }
    }

    public receiveHoldMessage_args deepCopy() {
      return new receiveHoldMessage_args(this);
    }

    @Override
    public void clear() {
      this.message = null;
    }

    public boolean isSetMessage() {
      return this.message != null;
    }

    /**
     * A wrong value type throws ClassCastException; null clears the field.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case MESSAGE:
        this.message = (HoldMessage)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case MESSAGE:
        return this.message;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case MESSAGE:
        return isSetMessage();
      }
      throw new IllegalStateException();
    }

    /**
     * Sorts unset before set, then by the HoldMessage comparison.
     */
    @Override
    public int compareTo(receiveHoldMessage_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetMessage()).compareTo(other.isSetMessage());
      if (lastComparison == 0 && isSetMessage()) {
        lastComparison = TBaseHelper.compareTo(this.message, other.message);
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
     * Delegates to HoldMessage.validate only when message is present.
     */
    public void validate() throws TException {
      if (message != null) {
        message.validate();
      }
    }

    private static class receiveHoldMessage_argsStandardSchemeFactory implements SchemeFactory {
      public receiveHoldMessage_argsStandardScheme getScheme() {
        return new receiveHoldMessage_argsStandardScheme();
      }
    }

    private static class receiveHoldMessage_argsStandardScheme extends StandardScheme<receiveHoldMessage_args> {
      /**
       * Decodes field 1 as a struct, skips mistyped or unknown fields, then validates after STOP.
       */
      public void read(TProtocol iprot, receiveHoldMessage_args struct) throws TException {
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
                struct.message = new HoldMessage();
                struct.message.read(iprot);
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
       * Validation first, then the optional field, then STOP.
       */
      public void write(TProtocol oprot, receiveHoldMessage_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.message != null) {
          oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
          struct.message.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Argument container for receiveOfflineMessage: a string id in field 1 and an OfflineMessage in
   * field 2, each optional on its own.
   */
  public static class receiveOfflineMessage_args implements TBase<receiveOfflineMessage_args, receiveOfflineMessage_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("receiveOfflineMessage_args");

    /**
     * Field 1 is typed STRING and field 2 STRUCT; the reader checks each type against these before
     * decoding.
     */
    private static final TField ID_FIELD_DESC = new TField("id", TType.STRING, (short)1);
    private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRUCT, (short)2);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new receiveOfflineMessage_argsStandardSchemeFactory());
    }

    /**
     * Either field may be null independently; write omits whichever is null.
     */
    public String id;
    public OfflineMessage message;

    public enum _Fields implements TFieldIdEnum {
      ID((short)1, "id"),
      MESSAGE((short)2, "message");

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      /**
       * Scans both constants: 1 gives ID, 2 gives MESSAGE, any other id gives null.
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

    public receiveOfflineMessage_args() {
    }

    /**
     * The id reference is shared, which is fine because Java strings are immutable; the message is
     * rebuilt through OfflineMessage's copy constructor.
     */
    public receiveOfflineMessage_args(receiveOfflineMessage_args other) {
      if (other.isSetId()) {
        this.id = other.id;
      }
      if (other.isSetMessage()) {
        this.message = new OfflineMessage(other.message);
      }
    }

    public receiveOfflineMessage_args deepCopy() {
      return new receiveOfflineMessage_args(this);
    }

    @Override
    public void clear() {
      this.id = null;
      this.message = null;
    }

    public boolean isSetId() {
      return this.id != null;
    }

    public boolean isSetMessage() {
      return this.message != null;
    }

    /**
     * Dispatches on the field; ID casts to String and MESSAGE to OfflineMessage, so a value of the
     * wrong type throws ClassCastException.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case ID:
        this.id = (String)value;
        break;
      case MESSAGE:
        this.message = (OfflineMessage)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case ID:
        return this.id;
      case MESSAGE:
        return this.message;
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
      case MESSAGE:
        return isSetMessage();
      }
      throw new IllegalStateException();
    }

    @Override
    public int compareTo(receiveOfflineMessage_args other) {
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
      lastComparison = Boolean.valueOf(isSetMessage()).compareTo(other.isSetMessage());
      if (lastComparison == 0 && isSetMessage()) {
        lastComparison = TBaseHelper.compareTo(this.message, other.message);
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
     * Only message has checks; id is not inspected, so a null id passes.
     */
    public void validate() throws TException {
      if (message != null) {
        message.validate();
      }
    }

    private static class receiveOfflineMessage_argsStandardSchemeFactory implements SchemeFactory {
      public receiveOfflineMessage_argsStandardScheme getScheme() {
        return new receiveOfflineMessage_argsStandardScheme();
      }
    }

    private static class receiveOfflineMessage_argsStandardScheme extends StandardScheme<receiveOfflineMessage_args> {
      /**
       * Fields may arrive in either order; each case checks the expected type and skips on
       * mismatch.
       */
      public void read(TProtocol iprot, receiveOfflineMessage_args struct) throws TException {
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
              // A string arriving under id 2, or a struct under id 1, is skipped rather than
              // misread.
              if (schemeField.type == TType.STRING) {
                struct.id = iprot.readString();
              } else {
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 2:
              if (schemeField.type == TType.STRUCT) {
                struct.message = new OfflineMessage();
                struct.message.read(iprot);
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
       * Writes id then message, each only if set, then STOP; validation happens before any output.
       */
      public void write(TProtocol oprot, receiveOfflineMessage_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.id != null) {
          oprot.writeFieldBegin(ID_FIELD_DESC);
          oprot.writeString(struct.id);
          oprot.writeFieldEnd();
        }
        if (struct.message != null) {
          oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
          struct.message.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Argument container for confirmTextMessage with one optional string id in field 1.
   */
  public static class confirmTextMessage_args implements TBase<confirmTextMessage_args, confirmTextMessage_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("confirmTextMessage_args");

    private static final TField ID_FIELD_DESC = new TField("id", TType.STRING, (short)1);

    /**
     * Shared static registry; StandardScheme is its only entry.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new confirmTextMessage_argsStandardSchemeFactory());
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

      /**
       * Id 1 resolves to ID; any other id returns null.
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

    public confirmTextMessage_args() {
    }

    /**
     * Copies the id reference, which is enough for an immutable String.
     */
    public confirmTextMessage_args(confirmTextMessage_args other) {
      if (other.isSetId()) {
        this.id = other.id;
      }
    }

    public confirmTextMessage_args deepCopy() {
      return new confirmTextMessage_args(this);
    }

    @Override
    public void clear() {
      this.id = null;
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

    /**
     * Unset id sorts first; set ids are compared by TBaseHelper as strings.
     */
    @Override
    public int compareTo(confirmTextMessage_args other) {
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

    /**
     * Nothing is checked, so write never fails validation for this struct, even with id null.
     */
    public void validate() throws TException {
    }

    private static class confirmTextMessage_argsStandardSchemeFactory implements SchemeFactory {
      public confirmTextMessage_argsStandardScheme getScheme() {
        return new confirmTextMessage_argsStandardScheme();
      }
    }

    private static class confirmTextMessage_argsStandardScheme extends StandardScheme<confirmTextMessage_args> {
      /**
       * Reads id 1 only when typed STRING; other fields are skipped until STOP.
       */
      public void read(TProtocol iprot, confirmTextMessage_args struct) throws TException {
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
       * A null id gives a struct holding only STOP, which reads back as id null.
       */
      public void write(TProtocol oprot, confirmTextMessage_args struct) throws TException {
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
   * Argument container for ban with one optional string reason in field 1.
   */
  public static class ban_args implements TBase<ban_args, ban_args._Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("ban_args");

    private static final TField REASON_FIELD_DESC = new TField("reason", TType.STRING, (short)1);

    /**
     * Shared static registry keyed by scheme class.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new ban_argsStandardSchemeFactory());
    }

    public String reason;

    public enum _Fields implements TFieldIdEnum {
      REASON((short)1, "reason");

      private final short _thriftId;
      private final String _fieldName;

      _Fields(short thriftId, String fieldName) {
        _thriftId = thriftId;
        _fieldName = fieldName;
      }

      /**
       * Returns REASON for id 1 and null for anything else.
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

    public ban_args() {
    }

    /**
     * Shares the reason reference; strings cannot be modified, so the copies stay independent.
     */
    public ban_args(ban_args other) {
      if (other.isSetReason()) {
        this.reason = other.reason;
      }
    }

    public ban_args deepCopy() {
      return new ban_args(this);
    }

    @Override
    public void clear() {
      this.reason = null;
    }

    public boolean isSetReason() {
      return this.reason != null;
    }

    /**
     * Casts to String; a null value leaves reason unset.
     */
    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case REASON:
        this.reason = (String)value;
        break;
      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case REASON:
        return this.reason;
      }
      throw new IllegalStateException();
    }

    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }
      switch (field) {
      case REASON:
        return isSetReason();
      }
      throw new IllegalStateException();
    }

    /**
     * Orders by class name, then unset before set, then by reason.
     */
    @Override
    public int compareTo(ban_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }
      int lastComparison = 0;
      lastComparison = Boolean.valueOf(isSetReason()).compareTo(other.isSetReason());
      if (lastComparison == 0 && isSetReason()) {
        lastComparison = TBaseHelper.compareTo(this.reason, other.reason);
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
     * Empty: reason has no checks, so both read and write pass validation.
     */
    public void validate() throws TException {
    }

    private static class ban_argsStandardSchemeFactory implements SchemeFactory {
      public ban_argsStandardScheme getScheme() {
        return new ban_argsStandardScheme();
      }
    }

    private static class ban_argsStandardScheme extends StandardScheme<ban_args> {
      /**
       * Decodes reason only from a STRING field 1; mistyped or unknown fields are skipped.
       */
      public void read(TProtocol iprot, ban_args struct) throws TException {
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
                struct.reason = iprot.readString();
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
       * Emits reason only when non-null, then STOP to end the struct.
       */
      public void write(TProtocol oprot, ban_args struct) throws TException {
        struct.validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.reason != null) {
          oprot.writeFieldBegin(REASON_FIELD_DESC);
          oprot.writeString(struct.reason);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

}
