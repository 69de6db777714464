/*
 * Holds the mutable state for decoding one production line. It keeps fixed references to the
 * problem, the line, its rule and the line's services, plus per-shift seconds used and materials
 * produced, and cursors and current selections that change while decoding. The full constructor
 * looks up the line's changeover, mutual-exclusion and resource-switch services by line id. It
 * then sets the time cursor to the first shift's begin time and seeds matsByShift from the rule's
 * base materials.
 */
package kd.mmc.pfcs.service.scheduling.algorithm.eda.strategy.decoder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.pfcs.service.scheduling.model.ServiceProblem;
import kd.mmc.pfcs.service.scheduling.model.Shift;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionLine;
import kd.mmc.pfcs.service.scheduling.model.resource.ProductionUnit;
import kd.mmc.pfcs.service.scheduling.service.changeover.ChangeoverService;
import kd.mmc.pfcs.service.scheduling.service.changeover.ResourceSwitchService;
import kd.mmc.pfcs.service.scheduling.service.mutualexclusion.MutualExclusionService;

public class LineDecodeContext {

    /**
     * These references are package-private and final, so they are fixed for the life of this
     * context.
     */
    final ServiceProblem<?> problem;
    final ProductionLine line;
    final DecodeRule rule;
    final ChangeoverService changeover;
    final MutualExclusionService mex;
    final ResourceSwitchService rss;

    /* 班次级相关 */
    /**班次->已使用时间**/
    public Map<Long,BigDecimal> usedSecByShift=new HashMap<>();
    /**班次->生产过的物料id**/
    public Map<Long,Set<Long>> matsByShift=new HashMap<>();

    /* 循环中 */
    /**已处理接入资源**/
    public Set<InitResources> handledInit=new HashSet<>();
    /**当前时间**/
    public long cursorMs;
    /**当前相对水平时间**/
    public long cursor;
    /**选单位上一次选中的物料**/
    public ProductionUnit prevMat;
    /**选单位当前选定正在处理的物料**/
    public ProductionUnit curMat;
    /**
     * The shift being processed now. It is null until decoding sets it.
     */
    public Shift curShift;
    public Long prevMatId;

    /**当前工单占用资源id**/
    public List<Long> ocResIds;
    /**当前生产参考生成器**/
    public int scheduleCount=1;



    /**
     * Every dependency is null and both cursors are 0. Anything that reads problem, line, rule or
     * the services from this instance gets null.
     */
    public LineDecodeContext() {
        this.problem = null;
        this.line = null;
        this.rule = null;
        this.changeover = null;
        this.mex = null;
        this.rss = null;
    }

    public LineDecodeContext(ServiceProblem<?> pb, ProductionLine line, DecodeRule rule) {
        this.problem = pb;
        this.line = line;
        this.rule = rule;

        this.changeover = pb.getChangeoverService(line.getId());
        this.mex = pb.getMutualExclusionService(line.getId());
        // Stays null when the problem has no resource-switch map or the map has no entry for this
        // line.
        this.rss = (pb.getResourceSwitchServiceMap() == null) ? null : pb.getResourceSwitchServiceMap().get(line.getId());

        //初始化光标
        List<Shift> shifts=rule.getSortedShifts();
        // With no shifts, cursorMs keeps its default of 0 instead of a real timestamp.
        if (shifts!=null && !shifts.isEmpty()){
            this.cursorMs = shifts.get(0).getBeginTime();
        }

        //初始化当前班次已生产物料
        Map<Long,Set<Long>> base = rule.getBaseMatsByShift();
        if (base!=null&&!base.isEmpty()){
            for (Map.Entry<Long,Set<Long>> e : base.entrySet()){
                Long shiftId=e.getKey();
                Set<Long> mats=e.getValue();
                if (mats==null||mats.isEmpty()){
                    continue;
                }
                // Copies each set, so materials added during decoding never change the rule's
                // baseMatsByShift. Shifts with null or empty sets get no entry.
                this.matsByShift.put(shiftId, new HashSet<>(mats));
            }
        }

    }

}
