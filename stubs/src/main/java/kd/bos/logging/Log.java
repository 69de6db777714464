// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable e);
}
