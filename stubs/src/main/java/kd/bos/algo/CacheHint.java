// Stand-in for the platform's DataSet cache options; the stand-in keeps every cache in memory.
package kd.bos.algo;

public class CacheHint {

    public static CacheHint getDefault() {
        return new CacheHint();
    }
}
