/*
 * Serializable chat text message with optional id, text, timestamp and sender strings.
 * ResponseParser builds these for live and offline messages using the no-argument constructor and
 * setters, and does not set timestamp. equals delegates to matches, which compares the four fields
 * in order. hashCode hashes the same four fields, so messages that are equal also hash alike and
 * can be used as keys in hash-based collections.
 */
package sdk.models;

import java.io.Serializable;
import java.util.Objects;

public class LTTextMessage implements Serializable {

    public LTTextMessage() {
    }

    /**
     * Leaves sender null. It can be set afterwards with setSender.
     */
    public LTTextMessage(
            String id,
            String text,
            String timestamp) {
        this();
        this.id = id;
        this.text = text;
        this.timestamp = timestamp;
    }

    /**
     * Message ID.
     */
    public String id;

    /**
     * Message text.
     */
    public String text;

    /**
     * Timestamp.
     */
    public String timestamp;

    /**
     * Message sender.
     */
    public String sender;

    public boolean hasId() {
        return id != null;
    }

    public boolean hasText() {
        return text != null;
    }

    public boolean hasTimestamp() {
        return timestamp != null;
    }

    public boolean hasSender() {
        return sender != null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * timestamp has a getter but no setter. It is set only by the three-argument constructor or by
     * direct field access.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof LTTextMessage)
            return this.matches((LTTextMessage) that);
        return false;
    }

    /**
     * Objects.hash accepts null values, so messages with unset fields still hash. This agrees with
     * matches because both use the same four fields and treat null as a value.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, text, timestamp, sender);
    }

    /**
     * Example: two messages with id 5 and text hi, where only one has a sender, agree on every
     * other field and still fail at the sender step.
     */
    public boolean matches(LTTextMessage that) {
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

        boolean this_present_text = this.hasText();
        boolean that_present_text = that.hasText();
        if (this_present_text || that_present_text) {
            if (!(this_present_text && that_present_text))
                return false;
            if (!this.text.equals(that.text))
                return false;
        }

        boolean this_present_timestamp = this.hasTimestamp();
        boolean that_present_timestamp = that.hasTimestamp();
        if (this_present_timestamp || that_present_timestamp) {
            if (!(this_present_timestamp && that_present_timestamp))
                return false;
            if (!this.timestamp.equals(that.timestamp))
                return false;
        }

        boolean this_present_sender = this.hasSender();
        boolean that_present_sender = that.hasSender();
        if (this_present_sender || that_present_sender) {
            if (!(this_present_sender && that_present_sender))
                return false;
            if (!this.sender.equals(that.sender))
                return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // id, text and timestamp are always printed, with null for any that are unset. sender
        // appears only when set, for example LTTextMessage(id:5, text:hi, timestamp:null).
        StringBuilder sb = new StringBuilder("LTTextMessage(");

        sb.append("id:");
        if (this.id == null) {
            sb.append("null");
        } else {
            sb.append(this.id);
        }
        sb.append(", ");
        sb.append("text:");
        if (this.text == null) {
            sb.append("null");
        } else {
            sb.append(this.text);
        }
        sb.append(", ");
        sb.append("timestamp:");
        if (this.timestamp == null) {
            sb.append("null");
        } else {
            sb.append(this.timestamp);
        }
        if (hasSender()) {
            sb.append(", ");
            sb.append("sender:");
            if (this.sender == null) {
                sb.append("null");
            } else {
                sb.append(this.sender);
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
