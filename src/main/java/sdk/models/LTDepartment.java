/*
 * Serializable department record with an id, a name and a string property map, any of which may be
 * null. equals delegates to matches, which checks id, then name, then properties. A field null on
 * both sides passes, and a field null on only one side fails. The map is compared with Map.equals,
 * so entry order does not matter.
 */
package sdk.models;

import java.io.Serializable;
import java.util.Map;

public class LTDepartment implements Serializable {

    public LTDepartment() {
    }

    public String id;

    public Map<String,String> properties;

    public String name;

    public boolean hasId() {
        return id != null;
    }

    public boolean hasProperties() {
        return properties != null;
    }

    public boolean hasName() {
        return name != null;
    }


    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof LTDepartment)
            return this.matches((LTDepartment)that);
        return false;
    }

    public boolean matches(LTDepartment that) {
        if (that == null)
            return false;

        boolean this_present_id = this.hasId();
        boolean that_present_id = that.hasId();
        if (this_present_id || that_present_id) {
            if (!(this_present_id && that_present_id))
                return false;
            // String.equals makes the id check case-sensitive, and the same holds for name.
            if (!this.id.equals(that.id))
                return false;
        }

        boolean this_present_name = this.hasName();
        boolean that_present_name = that.hasName();
        if (this_present_name || that_present_name) {
            if (!(this_present_name && that_present_name))
                return false;
            if (!this.name.equals(that.name))
                return false;
        }

        boolean this_present_properties = this.hasProperties();
        boolean that_present_properties = that.hasProperties();
        if (this_present_properties || that_present_properties) {
            if (!(this_present_properties && that_present_properties))
                return false;
            if (!this.properties.equals(that.properties))
                return false;
        }

        return true;
    }

    /**
     * Only the name is returned. When name is null the result is null, and StringBuilder appends
     * that as the text null inside LTConversation.toString.
     */
    @Override
    public String toString() {
        return name;
    }
}
