/*
 * Hands out IDs from a block pregenerated by ID.genLongId, then generates each further ID on
 * demand.
 */
package kd.mmc.pfcs.common.util;

import kd.bos.id.ID;

/**
 * 批量ID生成器：预取count个ID，取完后逐个生成
 */
public class MpsPlanIDGen {

    private final long[] ids;
    private int index;

    public MpsPlanIDGen(int count) {
        // A negative count gives an empty block instead of an exception.
        ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ID.genLongId();
        }
    }

    public long next() {
        return index < ids.length ? ids[index++] : ID.genLongId();
    }
}
