/*
 * Serializable hold notice with an optional text and timestamp. equals delegates to matches, which
 * compares text and then timestamp. A field absent on both sides counts as equal, and a field
 * absent on only one side is a mismatch. toString prints only the fields that are set, so a hold
 * message with just timestamp 12 prints as LTHoldMessage(timestamp:12).
 */
package sdk.models;

import java.io.Serializable;

public class LTHoldMessage implements Serializable {

    public LTHoldMessage() {
    }

    /**
     * Holding message text.
     */
    public String text;

    /**
     * Timestamp.
     */
    public String timestamp;

    public boolean hasText() {
        return text != null;
    }

    public boolean hasTimestamp() {
        return timestamp != null;
    }


    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof LTHoldMessage)
            return this.matches((LTHoldMessage) that);
        return false;
    }

    /**
     * Returns false for a null argument. Otherwise text must agree in presence and value before
     * timestamp is checked.
     */
    public boolean matches(LTHoldMessage that) {
        if (that == null)
            return false;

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

        return true;
    }

    @Override
    public String toString() {
        // The first flag puts a comma before timestamp only when text was printed. With neither
        // field set the result is LTHoldMessage().
        StringBuilder sb = new StringBuilder("LTHoldMessage(");
        boolean first = true;

        if (hasText()) {
            sb.append("text:");
            if (this.text == null) {
                sb.append("null");
            } else {
                sb.append(this.text);
            }
            first = false;
        }
        if (hasTimestamp()) {
            if (!first) sb.append(", ");
            sb.append("timestamp:");
            if (this.timestamp == null) {
                sb.append("null");
            } else {
                sb.append(this.timestamp);
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
