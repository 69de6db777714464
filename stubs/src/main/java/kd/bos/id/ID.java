// Stand-in for the platform's id generator: unique, increasing long ids within the process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
