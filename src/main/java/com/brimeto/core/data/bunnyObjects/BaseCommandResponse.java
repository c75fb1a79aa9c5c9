/*
 * Shared response envelope that carries a command id, a SUCCESS or FAIL status and an
 * ErrorDescriptor.
 */
package com.brimeto.core.data.bunnyObjects;

import com.brimeto.core.error.ErrorDescriptor;

public class BaseCommandResponse {

    public enum ResponseStatus {
        SUCCESS("Success"),
        FAIL("Fail");

        private final String text;

        private ResponseStatus(final String text) {
            this.text = text;
        }

        /**
         * Returns the stored text, Success or Fail, rather than the constant's name.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    public String id;

    public ResponseStatus status;

    public ErrorDescriptor errorDescriptor;
}
