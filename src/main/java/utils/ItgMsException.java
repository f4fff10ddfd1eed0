package utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The SDK's checked exception. A handler throws it to have its user message and business flag
 * reported to the engine.
 */
public class ItgMsException extends Exception {

    private final String userMessage;
    private final boolean isBusinessError;

    public ItgMsException(String message, String userMessage, boolean isBusinessError) {
        super(message);
        this.userMessage = userMessage;
        this.isBusinessError = isBusinessError;
    }

    public ItgMsException(String message, String userMessage, boolean isBusinessError, Throwable cause) {
        super(message, cause);
        this.userMessage = userMessage;
        this.isBusinessError = isBusinessError;
    }

    /**
     * No constructor takes an error code, so reports carry 0.
     */
    public long getErrorCode() {
        return 0L;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public boolean isBusinessError() {
        return isBusinessError;
    }

    /**
     * The whole stack trace, causes included, as text for error reports.
     */
    public String getStackTraceString() {
        StringWriter sw = new StringWriter();
        printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
