// Stand-in for the platform's row predicate of DataSet.filter.
package kd.bos.algo;

import java.io.Serializable;

public interface FilterFunction extends Serializable {

    boolean test(Row row);
}
