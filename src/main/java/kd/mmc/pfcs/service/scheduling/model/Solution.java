/*
 * Represents one candidate schedule: the organization and calendar it was built for, its fitness
 * and three objective values f1 to f3, the result rows, a Long-keyed map of ScheduledItem
 * sequences and the orders left unscheduled. Per-objective scores sit in objectiveScoreMap and are
 * turned into text by getScoreTag as JSON and by getScoreDesc as readable lines; both only read
 * the map, which must be set first for them to produce any content.
 */
package kd.mmc.pfcs.service.scheduling.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.mmc.pfcs.service.scheduling.model.order.UnScheduledOrder;
import kd.mmc.pfcs.service.scheduling.objective.ObjectiveEvaluator;

/**
 * 排产方案
 */
public class Solution {
	private String id;
	/**
	 * 组织
	 */
	private Long productOrgId;
	/**
	 * 排产日历
	 */
	private String calNum;
	/**
	 * 适应度
	 */
	private double fitness;

	private double f1;
	private double f2;
	private double f3;
	/**
	 * 排产结果
	 */
	private List<SchedulingResult> schedulingResults;

	/**
	 * 排产顺序
	 */
	private Map<Long, List<ScheduledItem>> sequenceMap;

	/**
	 * 未排产订单
	 */
	private List<UnScheduledOrder> unScheduleOrders;

	private Map<ObjectiveEvaluator, Double> objectiveScoreMap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getProductOrgId() {
		return productOrgId;
	}

	public void setProductOrgId(Long productOrgId) {
		this.productOrgId = productOrgId;
	}

	public String getCalNum() {
		return calNum;
	}

	public void setCalNum(String calNum) {
		this.calNum = calNum;
	}

	public double getFitness() {
		return fitness;
	}

	public void setFitness(double fitness) {
		this.fitness = fitness;
	}

	public Map<ObjectiveEvaluator, Double> getObjectiveScoreMap() {
		return objectiveScoreMap;
	}

	public void setObjectiveScoreMap(Map<ObjectiveEvaluator, Double> objectiveScoreMap) {
		this.objectiveScoreMap = objectiveScoreMap;
	}

	public List<SchedulingResult> getSchedulingResults() {
		return schedulingResults;
	}

	public void setSchedulingResults(List<SchedulingResult> schedulingResults) {
		this.schedulingResults = schedulingResults;
	}

	public Map<Long, List<ScheduledItem>> getSequenceMap() {
		return sequenceMap;
	}

	public void setSequenceMap(Map<Long, List<ScheduledItem>> sequenceMap) {
		this.sequenceMap = sequenceMap;
	}

	public List<UnScheduledOrder> getUnScheduleOrders() {
		return unScheduleOrders;
	}

	public void setUnScheduleOrders(List<UnScheduledOrder> unScheduleOrders) {
		this.unScheduleOrders = unScheduleOrders;
	}
	/**
	 * 获取方案的评分标签
	 * @return
	 */
	public String getScoreTag(){
		// Keys are evaluator names, so two evaluators with the same name leave only the later
		// one's score; with a null map the result is "{}". For example, one evaluator named A
		// scoring 0.8 gives {"A":0.8}.
		JSONObject scoreObject = new JSONObject();
		if(objectiveScoreMap!=null){
			for(Map.Entry<ObjectiveEvaluator,Double> scoreEntry : objectiveScoreMap.entrySet()){
				scoreObject.put(scoreEntry.getKey().getName(),scoreEntry.getValue());
			}
		}
		return JSON.toJSONString(scoreObject);
	}

	/**
	 * 获取方案的评分描述
	 * @return
	 */
	public String getScoreDesc(){
		// Writes one "name : value" line per entry, each ended by CRLF, in the map's iteration
		// order; an evaluator A scoring 0.8 gives "A : 0.8" plus CRLF. A null map yields an empty
		// string, and every score value must be non-null because toString is called on it.
		StringBuilder stringBuilder = new StringBuilder();
		if(objectiveScoreMap!=null){
			for(Map.Entry<ObjectiveEvaluator,Double> scoreEntry : objectiveScoreMap.entrySet()){
				stringBuilder.append(scoreEntry.getKey().getName()).append(" : ").append(scoreEntry.getValue().toString()).append("\r\n");
			}
		}
		return stringBuilder.toString();
	}

	public void setF1(double f1) {
		this.f1 = f1;
	}

	public void setF2(double f2) {
		this.f2 = f2;
	}

	public void setF3(double f3) {
		this.f3 = f3;
	}

	public double getF1() {
		return f1;
	}

	public double getF2() {
		return f2;
	}

	public double getF3() {
		return f3;
	}
}
