// Stand-in for the platform's base exception.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    /**
     * Only the formatted message is kept here; the platform's KDException also keeps the ErrorCode
     * and returns it from getErrorCode, which this stub cannot do.
     */
    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
    }

    static String format(ErrorCode code, Object... args) {
        String msg = code.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        return msg.contains("%") ? String.format(msg, args) : MessageFormat.format(msg, args);
    }
}
