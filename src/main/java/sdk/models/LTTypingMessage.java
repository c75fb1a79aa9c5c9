/*
 * Serializable typing indicator with an optional text. equals delegates to matches, under which
 * two messages are equal when both lack text or both hold equal text. ResponseParser sends one
 * with no text to EventHandler.onTypingMessage.
 */
package sdk.models;

import java.io.Serializable;

public class LTTypingMessage implements Serializable {

    public LTTypingMessage() {
    }

    /**
     * Message text.
     */
    public String text;

    public boolean hasText() {
        return text != null;
    }


    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        if (that instanceof LTTypingMessage)
            return this.matches((LTTypingMessage)that);
        return false;
    }

    public boolean matches(LTTypingMessage that) {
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

        return true;
    }

    @Override
    public String toString() {
        // Without text this prints LTTypingMessage(), which is how the instances built by
        // ResponseParser appear.
        StringBuilder sb = new StringBuilder("LTTypingMessage(");

        if (hasText()) {
            sb.append("text:");
            if (this.text == null) {
                sb.append("null");
            } else {
                sb.append(this.text);
            }
        }
        sb.append(")");
        return sb.toString();
    }

}
