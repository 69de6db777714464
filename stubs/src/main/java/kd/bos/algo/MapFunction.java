// Stand-in for the platform's row mapping function of DataSet.map.
package kd.bos.algo;

import java.io.Serializable;

public interface MapFunction extends Serializable {

    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
