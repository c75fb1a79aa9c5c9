/*
 * Serializable snapshot of a chat dialog holding an optional conversation and an optional
 * employee, each null when absent. ResponseParser builds one for each dialog-state update, fills
 * only the employee, and passes it to EventHandler.onDialogState. equals delegates to matches,
 * which compares conversation first and then employee through their own matches methods. A field
 * counts as equal when both sides lack it.
 */
package sdk.models;

import java.io.Serializable;

public class LTDialogState implements Serializable {

    public LTDialogState() {
    }

    public LTConversation conversation;

    public LTEmployee employee;

    public boolean hasConversation() {
        return conversation != null;
    }

    public boolean hasEmployee() {
        return employee != null;
    }

    public void setConversation(LTConversation conversation) {
        this.conversation = conversation;
    }

    public void setEmployee(LTEmployee employee) {
        this.employee = employee;
    }

    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof LTDialogState)
            return this.matches((LTDialogState)that);
        return false;
    }

    /**
     * Returns false as soon as presence differs, for example one state with an employee and one
     * without, before any nested comparison runs.
     */
    public boolean matches(LTDialogState that) {
        if (that == null)
            return false;

        boolean this_present_conversation = this.hasConversation();
        boolean that_present_conversation = that.hasConversation();
        if (this_present_conversation || that_present_conversation) {
            if (!(this_present_conversation && that_present_conversation))
                return false;
            if (!this.conversation.matches(that.conversation))
                return false;
        }

        boolean this_present_employee = this.hasEmployee();
        boolean that_present_employee = that.hasEmployee();
        if (this_present_employee || that_present_employee) {
            if (!(this_present_employee && that_present_employee))
                return false;
            if (!this.employee.matches(that.employee))
                return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Prints only the fields that are set. A state with no conversation and an employee named
        // Ann prints as LTDialogState(employee:Ann), because the employee prints as its name.
        StringBuilder sb = new StringBuilder("LTDialogState(");
        boolean first = true;

        if (hasConversation()) {
            sb.append("conversation:");
            if (this.conversation == null) {
                sb.append("null");
            } else {
                sb.append(this.conversation);
            }
            first = false;
        }
        if (hasEmployee()) {
            if (!first) sb.append(", ");
            sb.append("employee:");
            if (this.employee == null) {
                sb.append("null");
            } else {
                sb.append(this.employee);
            }
        }
        sb.append(")");
        return sb.toString();
    }

}
