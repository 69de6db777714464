/*
 * Builds shared starting data from a Problem: its orders, its production lines, and for each order
 * entry the set of lines able to make the order's material. The constructor gathers the lines
 * first and then derives the order-to-lines map from them. Both steps keep input order by using
 * linked collections.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.pfcs.service.scheduling.model.Problem;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.model.resource.Resource;

/**
 * DecoderInfo<br>
 * [初始参数 全局共享]
 */
public class DecoderInfo {
    public final List<ProductionLine> initLines;
    public boolean isBatch;
    public final List<Order> initOrders;
    public Map<Long, Set<Long>> linesByOrder;

    /**
     * The order of steps is required. collectLinesByOrderId reads initOrders and initLines, so
     * both must be assigned before it runs.
     */
    public DecoderInfo(Problem<?> problem) {
        this.initOrders = problem.getOrders();
        this.initLines = getProductionLine(problem);
        this.linesByOrder = collectLinesByOrderId();
    }

    /**
     * Replaces the whole map. The map built in the constructor is then discarded.
     */
    public void setLinesByOrder(Map<Long, Set<Long>> linesByOrder) {
        this.linesByOrder = linesByOrder;
    }

    public Map<Long, Set<Long>> getLinesByOrder() {
        return linesByOrder;
    }

    /**
     * Keeps only resources that are ProductionLine instances, in the order getResources returns
     * them. Other resource types are dropped.
     */
    public static List<ProductionLine> getProductionLine(Problem<?> pb) {
        List<ProductionLine> out = new ArrayList<>();
        for (Resource r : pb.getResources()) {
            if (r instanceof ProductionLine) {
                ProductionLine line = (ProductionLine) r;
                out.add(line);
            }
        }
        return out;
    }

    private Map<Long, Set<Long>> collectLinesByOrderId() {
        //物料可生产的生产线
        Map<Long,Set<Long>> linesByMat=new LinkedHashMap<>();
        for (ProductionLine line:this.initLines){
            long lineId=line.getId();
            // A line with a null unit list makes no material available. It still stays in
            // initLines.
            if (line.getUnits()==null){
                continue;
            }
            for (ProductionUnit u:line.getUnits()){
                linesByMat.computeIfAbsent(u.getPronumid(),k->new LinkedHashSet<>()).add(lineId);
            }
        }
        //汇总工单可生产的生产线
        Map<Long,Set<Long>> out=new LinkedHashMap<>(8);
        for(Order o:this.initOrders){
            long mat=o.getMaterielId();
            // Each order gets its own set, so changing one order's lines never changes another's.
            // A material no line can make yields an empty set. Two orders with the same entry id
            // keep only the later one's set.
            out.put(o.getEntryId(),new LinkedHashSet<>(linesByMat.getOrDefault(mat, Collections.emptySet())));
        }
        return out;
    }


}
