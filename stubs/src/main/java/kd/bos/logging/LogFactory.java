// Stand-in for the platform's log factory: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                logger.log(Level.INFO, fill(msg, args));
            }

            public void warn(String msg, Object... args) {
                logger.log(Level.WARNING, fill(msg, args));
            }

            public void error(String msg) {
                logger.log(Level.SEVERE, msg);
            }

            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }
        };
    }

    private static String fill(String msg, Object... args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return out.append(msg.substring(from)).toString();
    }
}
