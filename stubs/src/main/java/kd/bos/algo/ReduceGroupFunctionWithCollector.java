// Stand-in for the platform's group reducer of GroupbyDataSet.reduceGroup.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public interface ReduceGroupFunctionWithCollector extends Serializable {

    void reduce(Iterator<Row> rows, Collector collector);

    RowMeta getResultRowMeta();
}
