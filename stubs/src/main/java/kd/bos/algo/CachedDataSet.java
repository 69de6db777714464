// Stand-in for the platform's cached DataSet: the rows kept in this process under a generated cache id.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {

    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        CACHE.put(cacheId, this);
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DataSet toDataSet(Algo algo, boolean autoClose) {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
