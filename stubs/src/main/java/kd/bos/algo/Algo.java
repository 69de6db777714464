// Stand-in for the platform's DataSet engine entry: instances, scopes and the lookup of cached DataSets.
package kd.bos.algo;

public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CachedDataSet.CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalStateException("No cached DataSet " + cacheId);
        }
        return cached;
    }
}
