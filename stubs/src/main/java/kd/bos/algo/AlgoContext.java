// Stand-in for the platform's DataSet scope; the stand-in's DataSets hold only heap rows, so closing has nothing to release.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
