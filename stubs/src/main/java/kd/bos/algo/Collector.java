// Stand-in for the platform's sink that a group reducer hands its result rows to.
package kd.bos.algo;

public interface Collector {

    void collect(Object[] values);
}
