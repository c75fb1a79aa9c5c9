/*
 * Callback interface for chat events that arrive through polling: dialog state, notices, warnings,
 * live and offline text, typing, file and hold messages. Every method except onWarning may throw
 * TException, which passes up through whatever dispatches the event.
 */
package sdk.handler;

import org.apache.thrift.TException;

import sdk.models.LTDialogState;
import sdk.models.LTFileMessage;
import sdk.models.LTHoldMessage;
import sdk.models.LTTextMessage;
import sdk.models.LTTypingMessage;

public interface EventHandler {

    void onDialogState(LTDialogState dialogState) throws TException;

    void onOfflineNotice(String s) throws TException;

    void onNotice(String s) throws TException;

    void onWarning(String s);

    void onTextMessage(LTTextMessage message) throws TException;

    void onOfflineText(LTTextMessage message) throws TException;

    void onTypingMessage(LTTypingMessage message) throws TException;

    void onFileMessage(LTFileMessage fileMessage) throws TException;

    void onHoldMessage(LTHoldMessage holdMessage) throws TException;

}
