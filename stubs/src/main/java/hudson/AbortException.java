/*
 * Stand-in for Jenkins' hudson.AbortException: a build step failure whose message Jenkins prints as
 * "ERROR: message" without a stack trace.
 */
package hudson;

import java.io.IOException;

public class AbortException extends IOException {
    private static final long serialVersionUID = 1L;

    public AbortException(String message) {
        super(message);
    }
}
