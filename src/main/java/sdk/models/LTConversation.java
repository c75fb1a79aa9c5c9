/*
 * Serializable holder that pairs an optional employee with an optional department, where null
 * means absent. equals delegates to matches, which compares a field only when at least one side
 * has it and fails when only one side does. toString lists only the fields that are set, so an
 * empty conversation prints as LTConversation().
 */
package sdk.models;

import java.io.Serializable;

public class LTConversation implements Serializable {

    public LTConversation() {
    }

    public LTEmployee employee;

    public LTDepartment department;

    public boolean hasEmployee() {
        return employee != null;
    }

    public boolean hasDepartment() {
        return department != null;
    }


    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof LTConversation)
            return this.matches((LTConversation)that);
        return false;
    }

    /**
     * A field left null on both sides counts as equal, so two conversations with matching
     * employees and no department match. Nested values are compared through the employee's and
     * department's own matches methods.
     */
    public boolean matches(LTConversation that) {
        if (that == null)
            return false;

        boolean this_present_employee = this.hasEmployee();
        boolean that_present_employee = that.hasEmployee();
        if (this_present_employee || that_present_employee) {
            if (!(this_present_employee && that_present_employee))
                return false;
            if (!this.employee.matches(that.employee))
                return false;
        }

        boolean this_present_department = this.hasDepartment();
        boolean that_present_department = that.hasDepartment();
        if (this_present_department || that_present_department) {
            if (!(this_present_department && that_present_department))
                return false;
            if (!this.department.matches(that.department))
                return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // The first flag puts a comma before department only when employee was printed. Employees
        // and departments print as their names, for example LTConversation(employee:Ann,
        // department:Sales).
        StringBuilder sb = new StringBuilder("LTConversation(");
        boolean first = true;

        if (hasEmployee()) {
            sb.append("employee:");
            if (this.employee == null) {
                sb.append("null");
            } else {
                sb.append(this.employee);
            }
            first = false;
        }
        if (hasDepartment()) {
            if (!first) sb.append(", ");
            sb.append("department:");
            if (this.department == null) {
                sb.append("null");
            } else {
                sb.append(this.department);
            }
        }
        sb.append(")");
        return sb.toString();
    }

}
