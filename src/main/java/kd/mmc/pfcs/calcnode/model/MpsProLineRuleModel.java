/*
 * Builds the production-line rule data for one scheduling scheme and registers itself in the
 * execution environment. The constructor finds approved, enabled rule definitions of the scheme's
 * creating organization. Enabled rule sets of the scheme replace the definitions they are based
 * on, and the two are merged by organization and line. Each surviving rule becomes one line model,
 * plus one material-to-line model per entry row. setMpsWorkingCalendarModel is called separately:
 * it keeps the stored calendars of the scheme and generates day-by-day calendars from shift data
 * for the organization's other lines.
 */
package kd.mmc.pfcs.calcnode.model;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class MpsProLineRuleModel {
	private static final Log logger = LogFactory.getLog(MpsProLineRuleModel.class);
	/**
	 * Filled by the constructor in the iteration order of a HashMap, so the line order does not
	 * follow the queries; starts empty, never null.
	 */
	private List<MpsProductionLineModel> productionLineModels = new ArrayList<>(16);
	/**
	 * Stays null when no rule survives the merge, so callers get null rather than an empty list.
	 */
	private List<MpsMaToProLineModel> mpsMaToProLineModel;
	/**
	 * Null until setMpsWorkingCalendarModel runs; each call to it replaces the whole list.
	 */
	private List<MpsWorkingCalendarModel> mpsWorkingCalendarModel;
	// 生产线规则数量
	private int proLineRuleSize;

	public MpsProLineRuleModel(ExecutionEnv env) {
		// A MpsPlanSchemeModel must already be put into env; its creating organization and id
		// drive every query here.
		MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
		long createOrgId = mpsPlanSchemeModel.getCreateOrgId();
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = new QFilter("createorg", "=", createOrgId);
		// 查询所有生产线规则定义Primary Key
		List<Object> lineIdList = QueryServiceHelper.queryPrimaryKeys("pfcs_prolineruledef", new QFilter[] { qFilterStatus, qFilterOrg, qFilterEnable }, "", -1);

		// Rule sets are picked by scheme id and share the enable filter, but not the status or
		// organization filters.
		QFilter paramFilter = new QFilter("paramid", "=", mpsPlanSchemeModel.getId());
		DynamicObjectCollection paramColl = QueryServiceHelper.query("pfcs_prolineruleset", "id, baseid", new QFilter[] { paramFilter, qFilterEnable }, "", -1);
		// 使用方案覆盖生产线规则定义
		List<Object> paramIdList = new ArrayList<Object>(paramColl.size());
		for (DynamicObject paramDyn : paramColl) {
			// 判断生产线规则方案是否为基于当前生产线规则定义
			if (lineIdList.contains(paramDyn.getLong("baseid"))) {
				// Dropping the base definition id lets the set take its place; once it is removed,
				// contains fails for any later set with the same baseid, so only the first such
				// set in query order is kept.
				lineIdList.remove(paramDyn.getLong("baseid"));
				paramIdList.add(paramDyn.get("id"));
			}
		}

		// Keys are "createorg,prolinenum"; a set that shares a key with a definition replaces it.
		Map<String, DynamicObject> orgProLineToDyn = getDoubleData(lineIdList, paramIdList);
		// Counts distinct organization and line pairs after the merge, not the records queried.
		this.proLineRuleSize = orgProLineToDyn.size();
		if (!orgProLineToDyn.isEmpty()) {
			this.mpsMaToProLineModel = new ArrayList<>(16);
			for (DynamicObject proLineRule : orgProLineToDyn.values()) {
				productionLineModels.add(new MpsProductionLineModel(proLineRule));
				// 去分录拿产品或生产线
				DynamicObjectCollection dynamicObjectCollection = proLineRule.getDynamicObjectCollection("m_entryentity");
				// 拿到生产线实体
				DynamicObject productionLineDyn = proLineRule.getDynamicObject("prolinenum");
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					// Every entry row is paired with the line object of its own rule.
					MpsMaToProLineModel mpsMaToProLineModel1 = new MpsMaToProLineModel(dynamicObject, productionLineDyn);
					// 设置审核时间
					mpsMaToProLineModel1.setAuditDate(proLineRule.getDate("auditortime"));
					this.mpsMaToProLineModel.add(mpsMaToProLineModel1);
				}
			}
		}
		// Registered under this class so later steps can fetch this same instance from env.
		env.putService(this.getClass(), this);
	}

	/*
	 * 按创建组织和生产线分组，同一分组存在多条数据时，用生产线规则方案覆盖生产线规则定义
	 */
	private Map<String, DynamicObject> getDoubleData(List<Object> ruleDefIdList, List<Object> ruleSetIdList) {
		// Definitions are loaded and mapped before sets, and that order is what lets a set
		// overwrite a definition with the same key; an empty set list skips the second load.
		Map<String, DynamicObject> orgProToDyn = new HashMap<String, DynamicObject>(16);
		// 取得所有符合条件的生产线规则定义
		DynamicObject[] proLineRules = BusinessDataServiceHelper.load(ruleDefIdList.toArray(), EntityMetadataCache.getDataEntityType("pfcs_prolineruledef"));
		getProductionLineMap(orgProToDyn, proLineRules);
		if (CollectionUtils.isNotEmpty(ruleSetIdList)) {
			// 取得所有符合条件的生产线规则方案
			DynamicObject[] newProLineRules = BusinessDataServiceHelper.load(ruleSetIdList.toArray(), EntityMetadataCache.getDataEntityType("pfcs_prolineruleset"));
			getProductionLineMap(orgProToDyn, newProLineRules);
		}
		return orgProToDyn;
	}

	private static void getProductionLineMap(Map<String, DynamicObject> orgProToDyn, DynamicObject[] newProLineRules) {
		for (DynamicObject proLineRule : newProLineRules) {
			long prodorg_id = proLineRule.getLong("createorg_id");
			long prolinenum_id = proLineRule.getLong("prolinenum_id");
			String key = prodorg_id + "," + prolinenum_id;
			orgProToDyn.put(key, proLineRule);
		}
	}

	public List<MpsProductionLineModel> getProductionLineModels() {
		return productionLineModels;
	}

	public void setProductionLineModels(List<MpsProductionLineModel> productionLineModels) {
		this.productionLineModels = productionLineModels;
	}

	public List<MpsMaToProLineModel> getMpsMaToProLineModel() {
		return mpsMaToProLineModel;
	}

	public void setMpsMaToProLineModel(List<MpsMaToProLineModel> mpsMaToProLineModel) {
		this.mpsMaToProLineModel = mpsMaToProLineModel;
	}

	public List<MpsWorkingCalendarModel> getMpsWorkingCalendarModel() {
		return mpsWorkingCalendarModel;
	}

	public int getProLineRuleSize() {
		return proLineRuleSize;
	}

	public void setProLineRuleSize(int proLineRuleSize) {
		this.proLineRuleSize = proLineRuleSize;
	}

	/**
	 * Takes the scheme, not a list: loads the stored calendar records of the scheme, then
	 * generates calendars only for the organization's lines that still have no stored record.
	 */
	public void setMpsWorkingCalendarModel(MpsPlanSchemeModel mpsPlanSchemeModel) {
		// mpsPlanSchemeModel 获取排产方案参数。
		Date startDateTime = mpsPlanSchemeModel.getScheduBeginDate();
		int planDys = mpsPlanSchemeModel.getPlanDys()+1; // 取数从开始日期前一天起，因此天数加1
		
		Map<Long, DynamicObject> pdctrules = SchedulePlanHelper.queryProductLineRuleByOrgId(mpsPlanSchemeModel.getCreateOrgId());// 通过组织获取所有的生产线
		mpsWorkingCalendarModel = new ArrayList<>(16);
		// 通过paramid 去过滤相关信息
		// 查询方案下的生产线日历产能Primary Key
  		QFilter qFilterModifier = new QFilter("paramid", "=", mpsPlanSchemeModel.getId());
		List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("pfcs_prodctcalandcapacity", new QFilter[] { qFilterModifier }, "", -1);
		DynamicObject[] workingCalendars = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("pfcs_prodctcalandcapacity"));
		MpsPlanSchemeModel mpsPlanSchemeModel1 = new MpsPlanSchemeModel();
		for (DynamicObject workingCalendar : workingCalendars) {
			mpsWorkingCalendarModel.add(new MpsWorkingCalendarModel(workingCalendar, mpsPlanSchemeModel1));
			// 得到生产线，此生产线存在，应该剔除掉
			long prolineId = workingCalendar.getDynamicObject("prolinenum").getLong("id");
			// Removing each stored record's line leaves only the lines that still lack a calendar.
			pdctrules.remove(prolineId);
		}
		// Every line already has a stored calendar, so nothing is generated.
		if (pdctrules.size() == 0) {
			return;
		}

		// 逻辑开始时间为计划开始时间的前一天
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDateTime);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date beginDate = calendar.getTime();
		
		
		/**
		 * map 的key ，为那个产线， value是一个map 其中map的key是2023-02-12 这种格式，value是班次。 通过传入的开始日期和天数，获取其对应的班次
		 */
		List<Object> pdctruleList = new ArrayList<>(pdctrules.keySet());
		// 通过 开始结束时间，这条件库里面获取数据，在传入计划天数 planDys
 		Map<Long, JSONObject> workDayInfo = SchedulePlanHelper.getWorkDayInfo(pdctruleList, beginDate, planDys);

		// 根据班次信息生成日历数据，无工作日信息的生产线使用默认值
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 通过生产线去获取其对应的班次信息
		Map<Long, DynamicObject> proToClassId = SchedulePlanHelper.queryClassSystem(pdctrules);
		for (Map.Entry<Long, DynamicObject> mapEntry : proToClassId.entrySet()) {
			Long key = mapEntry.getKey();
			// cal is shared by all lines, so each line restarts at the start date rather than
			// continuing from the previous line's last day.
			cal.setTime(startDateTime); // 恢复成排产开始时间
			DynamicObject value = mapEntry.getValue();
			JSONObject jsonObject = workDayInfo.get(key);
			// 通过起始时间+ 工作时间==》补全信息
			for (int i = 0; i < mpsPlanSchemeModel.getPlanDys(); i++) {
				String dateStr = sdf.format(cal.getTime());
				// A line with no work-day data gets the literal "4" for every day; otherwise the
				// value is read under the date formatted as yyyy-MM-dd.
				String string = jsonObject == null ? "4" : jsonObject.getString(dateStr);
				mpsWorkingCalendarModel.add(new MpsWorkingCalendarModel(value, cal.getTime(), string, key));
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

	}

}
