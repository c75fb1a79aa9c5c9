/*
 * Serializable file message with optional id, text, timestamp, url and sender strings.
 * ResponseParser sets only sender and text through the two setters before calling
 * EventHandler.onFileMessage, so id, timestamp and url stay null on that path. equals delegates to
 * matches, which compares the five fields in order and treats a field null on both sides as equal.
 * toString always prints id, text, timestamp and url, writing null for any that are unset, and
 * adds sender only when present.
 */
package sdk.models;

import java.io.Serializable;

public class LTFileMessage implements Serializable {

    public LTFileMessage() {
    }

    public String id;

    public String text;

    public String timestamp;

    public String url;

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

    public boolean hasUrl() {
        return url != null;
    }

    public boolean hasSender() {
        return sender != null;
    }


    /**
     * Only text and sender have setters. The other fields are assigned directly.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof LTFileMessage)
            return this.matches((LTFileMessage)that);
        return false;
    }

    /**
     * Example: two messages with equal text and sender and no id, timestamp or url match. If one
     * of them also has a url they do not, because presence must agree field by field.
     */
    public boolean matches(LTFileMessage that) {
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

        boolean this_present_url = this.hasUrl();
        boolean that_present_url = that.hasUrl();
        if (this_present_url || that_present_url) {
            if (!(this_present_url && that_present_url))
                return false;
            if (!this.url.equals(that.url))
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
        // A message with text report and sender bob and nothing else prints as
        // LTFileMessage(id:null, text:report, timestamp:null, url:null, sender:bob).
        StringBuilder sb = new StringBuilder("LTFileMessage(");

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
        sb.append(", ");
        sb.append("url:");
        if (this.url == null) {
            sb.append("null");
        } else {
            sb.append(this.url);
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
