/*
 * Converts generated service types from the bradetro packages into the SDK's LT model types, which
 * the request classes then return to callers. Every converter returns null for null input, and
 * convertDialogState builds its result from the employee and conversation converters.
 */
package sdk.models;

import java.util.ArrayList;
import java.util.List;

import bradetro.capabilities.Capabilities;
import bradetro.conversation.Conversation;
import bradetro.dialog_state.DialogState;
import bradetro.employee.Employee;
import bradetro.message.TextMessage;

public class ModelConverter {

	/**
	 * Maps each capability by its numeric value and keeps the list order; a null list yields null
	 * rather than an empty list.
	 */
	public static List<Capabilities> convertCapabilities(List<LTCapabilities> caps) {
		ArrayList<Capabilities> cps = null;
		if (caps != null) {
			cps = new ArrayList<Capabilities>();
			for (LTCapabilities cap : caps) {
				Capabilities find = Capabilities.findByValue(cap.getValue());
				cps.add(find);
			}
		}
		return cps;
	}
	
	public static LTEmployee convertEmployee(Employee employee) {
		LTEmployee ltemp = null;
		if (employee != null) {
			ltemp = new LTEmployee(employee.employeeId, employee.status, employee.firstname, employee.lastname, employee.avatar);
		}
		return ltemp;
	}
	
	public static LTConversation convertConversation(Conversation conversation) {
		LTConversation ltconv = null;
		if (conversation != null) {
			// No fields are copied, so a non-null result only signals that a conversation exists.
			ltconv = new LTConversation();
		}
		return ltconv;
	}
	
	public static LTDialogState convertDialogState(DialogState state) {
		LTDialogState ltstate = null;
		if (state != null) {
			ltstate = new LTDialogState();
			// The nested parts are converted independently, so a state with no employee still gets
			// its conversation, and the other way round.
			ltstate.setEmployee(convertEmployee(state.employee));
			ltstate.setConversation(convertConversation(state.conversation));
		}
		return ltstate;
	}
	
	public static LTTextMessage convertTextMessage(TextMessage textMessage) {
		LTTextMessage ltTextMsg = null;
		if (textMessage != null) {
			ltTextMsg = new LTTextMessage(textMessage.id, textMessage.text, textMessage.timestamp);
		}
		return ltTextMsg;
	}
}
