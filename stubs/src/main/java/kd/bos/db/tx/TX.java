// Stand-in for the platform's transaction manager: one transaction on this thread's connection (nested ones join it).
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
