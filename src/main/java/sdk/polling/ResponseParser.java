/*
 * Decodes one polling response body as a single Thrift binary-protocol call to the visitor
 * notification service and turns it into EventHandler callbacks. parse loads the whole stream into
 * a BufferTransport. A VisitorProcessor then reads the method name and dispatches to the matching
 * method of an anonymous implementation, which maps the Thrift structs onto the sdk.models types.
 * Calls to ban, confirmTextMessage and receiveHoldMessage are accepted but produce no callback.
 */
package sdk.polling;

import Clients.Enums.OfflineMessage;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import bradetro.dialog_state.DialogState;
import bradetro.message.FileMessage;
import bradetro.message.HoldMessage;
import bradetro.message.TextMessage;
import bradetro.message.TypingMessage;
import bradetro.visitor_notification.VisitorNotification;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;

import sdk.handler.EventHandler;
import sdk.models.LTDialogState;
import sdk.models.LTEmployee;
import sdk.models.LTFileMessage;
import sdk.models.LTTextMessage;
import sdk.models.LTTypingMessage;

public class ResponseParser {
    public void parse(InputStream response, final EventHandler eventHandler) throws IOException, TException {
        // A new transport and visitor are built on every call, so no decoded state carries over
        // from one response to the next.
        BufferTransport transport = new BufferTransport();
        TBinaryProtocol protocol = new TBinaryProtocol(transport);
        final VisitorProcessor visitor = new VisitorProcessor(new VisitorNotification.Iface() {
            @Override
            public void ban(String s) throws TException {
            }

            @Override
            public void updateDialogState(DialogState dialogState) throws TException {
                Log.d("close", "employeeId " + dialogState.getEmployee());
                // The employee is copied only when present; otherwise the handler gets an
                // LTDialogState with both fields null. The first name becomes the name, the avatar
                // becomes the photo, and the employee id becomes the id.
                LTDialogState ltState = new LTDialogState();
                if (dialogState.getEmployee() != null) {
                    LTEmployee ltEmployee = new LTEmployee();
                    ltEmployee.setName(dialogState.getEmployee().getFirstname());
                    ltEmployee.setPhoto(dialogState.getEmployee().getAvatar());
                    ltEmployee.setId(dialogState.getEmployee().getEmployeeId());
                    ltState.setEmployee(ltEmployee);
                }
                eventHandler.onDialogState(ltState);
            }

            @Override
            public void receiveFileMessage(FileMessage fileMessage) throws TException {
                // Only sender and text are carried over; id, timestamp and url stay null.
                LTFileMessage ltFileMessage = new LTFileMessage();
                ltFileMessage.setSender(fileMessage.getSender());
                ltFileMessage.setText(fileMessage.getText());
                eventHandler.onFileMessage(ltFileMessage);
            }

            @Override
            public void receiveTextMessage(TextMessage textMessage) throws TException {
                Log.d("double", textMessage.getText() + ", id " + textMessage.getId() + ", time_stamp " + textMessage.getTimestamp());
                // The timestamp is logged but not copied, so the resulting message carries only
                // sender, id and text.
                LTTextMessage message = new LTTextMessage();
                message.setSender(textMessage.getSender());
                message.setId(textMessage.getId());
                message.setText(textMessage.getText());
                eventHandler.onTextMessage(message);
            }

            @Override
            public void confirmTextMessage(String s) throws TException {

            }

            @Override
            public void receiveHoldMessage(HoldMessage holdMessage) throws TException {

            }

            @Override
            public void receiveTypingMessage(TypingMessage typingMessage) throws TException {
                // No content is copied, so the handler always receives an LTTypingMessage with no
                // text.
                LTTypingMessage message = new LTTypingMessage();
                eventHandler.onTypingMessage(message);
            }

            @Override
            public void receiveOfflineMessage(String s, OfflineMessage offlineMessage) throws TException {
                // The string argument is not used. Only the offline message's sender and text are
                // passed on, through onOfflineText rather than onTextMessage.
                LTTextMessage message = new LTTextMessage();
                message.setSender(offlineMessage.getSender());
                message.setText(offlineMessage.getText());
                eventHandler.onOfflineText(message);
            }
        });
        // load must run before process, because the protocol reads from the bytes the transport
        // has loaded.
        transport.load(response);
        visitor.process(protocol, protocol);

    }
}
