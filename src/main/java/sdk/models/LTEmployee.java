/*
 * Serializable employee record with optional string fields (id, title, name, email, photo, status,
 * group) and an attribute map, where null means absent. Fields can be written directly, through
 * the five-argument constructor, or through the id, name and photo setters; ResponseParser uses
 * the setters. equals delegates to matches, which walks the eight fields in declaration order and
 * stops at the first mismatch.
 */
package sdk.models;

import java.io.Serializable;
import java.util.Map;

public class LTEmployee implements Serializable {

    public LTEmployee() {
    }

    /**
     * Sets the five basic fields. Status, group and attributes stay null until they are assigned
     * directly.
     */
    public LTEmployee(
            String id,
            String title,
            String name,
            String email,
            String photo
    ) {
        this();
        this.id = id;
        this.title = title;
        this.name = name;
        this.email = email;
        this.photo = photo;
    }

    public String id;

    public String title;

    public String name;

    public String email;

    public String photo;

    public String status;

    public String group;

    public Map<String, String> attributes;

    public boolean hasId() {
        return id != null;
    }

    public boolean hasTitle() {
        return title != null;
    }

    public boolean hasName() {
        return name != null;
    }

    public boolean hasEmail() {
        return email != null;
    }

    public boolean hasPhoto() {
        return photo != null;
    }

    public boolean hasStatus() {
        return status != null;
    }

    public boolean hasGroup() {
        return group != null;
    }

    public boolean hasAttributes() {
        return attributes != null;
    }

    /**
     * Only id, name and photo have setters, and these are the three fields ResponseParser fills
     * from a dialog-state employee.
     */
    public void setId(String id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setPhoto(String photo) {
        this.photo = photo;
    }


    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof LTEmployee)
            return this.matches((LTEmployee)that);
        return false;
    }

    /**
     * For each field, null on both sides passes, null on one side fails, and otherwise
     * String.equals decides, so the check is case-sensitive. Example: two employees with id 7 and
     * name Ann, where only one has an email, match on id and name and then fail at the email step.
     */
    public boolean matches(LTEmployee that) {
        if (that == null)
            return false;

        boolean this_present_id = this.hasId();
        boolean that_present_id = that.hasId();
        if (this_present_id || that_present_id) {
            if (!(this_present_id && that_present_id))
                return false;
            if (!this.id.equals(that.id))
                return false;
        }

        boolean this_present_title = this.hasTitle();
        boolean that_present_title = that.hasTitle();
        if (this_present_title || that_present_title) {
            if (!(this_present_title && that_present_title))
                return false;
            if (!this.title.equals(that.title))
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

        boolean this_present_email = this.hasEmail();
        boolean that_present_email = that.hasEmail();
        if (this_present_email || that_present_email) {
            if (!(this_present_email && that_present_email))
                return false;
            if (!this.email.equals(that.email))
                return false;
        }

        boolean this_present_photo = this.hasPhoto();
        boolean that_present_photo = that.hasPhoto();
        if (this_present_photo || that_present_photo) {
            if (!(this_present_photo && that_present_photo))
                return false;
            if (!this.photo.equals(that.photo))
                return false;
        }

        boolean this_present_status = this.hasStatus();
        boolean that_present_status = that.hasStatus();
        if (this_present_status || that_present_status) {
            if (!(this_present_status && that_present_status))
                return false;
            if (!this.status.equals(that.status))
                return false;
        }

        boolean this_present_group = this.hasGroup();
        boolean that_present_group = that.hasGroup();
        if (this_present_group || that_present_group) {
            if (!(this_present_group && that_present_group))
                return false;
            if (!this.group.equals(that.group))
                return false;
        }

        boolean this_present_attributes = this.hasAttributes();
        boolean that_present_attributes = that.hasAttributes();
        if (this_present_attributes || that_present_attributes) {
            if (!(this_present_attributes && that_present_attributes))
                return false;
            // Map.equals compares the entries themselves, regardless of map class or iteration
            // order.
            if (!this.attributes.equals(that.attributes))
                return false;
        }

        return true;
    }

    /**
     * Only the name is shown, so employees with the same name but different ids print alike. An
     * employee without a name yields null.
     */
    @Override
    public String toString() {
        return name;
    }

}
