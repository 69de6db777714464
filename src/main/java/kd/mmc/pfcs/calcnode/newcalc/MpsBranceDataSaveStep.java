/*
 * Persists the unscheduled-order split results in three phases that doWork runs in a fixed order,
 * all on the SCM route. First it deletes existing rows of t_pfcs_unscheduledentry whose fentryid
 * is in the model's entity id list. Next it batch-inserts the model's save rows into that table,
 * giving each a fresh entry id and a per-fid sequence. Last it writes one t_pfcs_branchdetail head
 * row, plus entry rows built from the cached unscheduled dataset merged with the model's per-id
 * detail values. MpsUnscheduModel and MpsPlanSchemeModel must already be in the env, and the
 * dataset's cache id must be stored under the context's key.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.pfcs.calcnode.model.MpsUnscheduModel;
import kd.mmc.pfcs.common.plan.MpsPlanCacheManager;
import kd.mmc.pfcs.common.util.MpsPlanDataSetUtils;
import kd.mmc.pfcs.common.util.MpsPlanIDGen;
import kd.mmc.pfcs.mservice.plan.MpsPlanCacheKeys;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * @Description 拆分数据保存步骤
 */
public class MpsBranceDataSaveStep implements ICalcStep {

	protected ExecutionEnv env;

	private String deleteSql;
	private String insertSql;
	private String insertDetailHeadSql;
	private String insertDetailEntrySql;
	private List<String> entityId;
	private List<Object[]> saveValue;
	private List<Object[]> saveValue_clone;
	private Map<Long, List<Object[]>> saveDetailValue;
	private DBRoute dbRoute = DBRoute.of("SCM");

	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		this.env = env;
		MpsUnscheduModel mpsUnscheduModel = env.getService(MpsUnscheduModel.class);

		// Deletion runs before insertion so the old rows for these entry ids are gone before new
		// rows, which get freshly generated entry ids, are written.
		dealDeleteData(mpsUnscheduModel);
		int saveCount = mpsUnscheduModel.getSaveValue().size();
		dealInsertEntityData(mpsUnscheduModel);
		dealDetailData(mpsUnscheduModel);

		// 记录结果
		IExecuteLogRecorder logRecorder = this.env.createLogRecorder();
		logRecorder.updateStepLog("entryprocessdata", saveCount);
		logRecorder.saveStepLog(false);

		return "";
	}

	private void dealDetailData(MpsUnscheduModel mpsUnscheduModel) {
		saveDetailValue = mpsUnscheduModel.getSaveDetailValue();
		buildDetailInsertSql();
	}

	private void buildDetailInsertSql() {

		// A single head id is generated, and every detail entry row built below carries it in its
		// trailing fid column.
		MpsPlanIDGen mpsPlanHeadIDGen = new MpsPlanIDGen(1);
		long headId = mpsPlanHeadIDGen.next();
		dealDetailHeadData(headId);

		// The insert column list and each row's value order both follow insetField, which is
		// derived from the entryentity metadata of pfcs_branchdetail.
		DataSet sourceDs = getsUnscheduData();
		DataEntityPropertyCollection entityProperties = getEntryProperties();
		List<Field> insetField = getInsetField(entityProperties);
		insertDetailEntrySql = buildDetailEntrySql(insetField);

		String selectFiled = getSelectFiled();
		// A column is copied from a source row only if its name, or "entryentity." plus its name,
		// appears in this list.
		String[] split = selectFiled.split(",");
		List<Object[]> saveDetailEntryList;
		try {
			saveDetailEntryList = getDetailData(sourceDs, split, insetField, headId);
		} finally {
			sourceDs.close();
		}

		doSave(insertDetailEntrySql, saveDetailEntryList);
	}

	private List<Object[]> getDetailData(DataSet sourceDs, String[] split, List<Field> insetField, long headId) {

		List<String> unscheduFieldList = Arrays.stream(split).collect(Collectors.toList());
		List<Object[]> saveDetailEntryList = new ArrayList<>(16);

		// 分录id
		MpsPlanIDGen mpsPlanIDGen = new MpsPlanIDGen(saveDetailValue.size());

		// Each source row's id selects its detail arrays, and each array yields one entry row; ids
		// with no details are skipped. Example: an id mapped to 3 arrays gives 3 rows that share
		// the copied columns but get their own id, seq, exceptionmessage and calcline.
		while (sourceDs.hasNext()) {
			Row next = sourceDs.next();
			Long id = next.getLong("id");
			List<Object[]> objectList = saveDetailValue.get(id);
			if (objectList != null && !objectList.isEmpty()) {
				for (Object[] objects : objectList) {
					// The extra final slot holds headId, matching the trailing fid placeholder in
					// buildDetailEntrySql.
					Object[] saveObjects = new Object[insetField.size() + 1];
					int i = 0;
					for (Field field : insetField) {
						String name = field.getName();
						// The index still advances for fixed fields so values stay aligned with
						// insetField positions.
						if (dealFixField(name, saveObjects, mpsPlanIDGen, objects, i)) {
							i++;
							continue;
						}
						if (unscheduFieldList.contains(name)) {
							saveObjects[i] = MpsPlanDataSetUtils.get(next.get(name), field.getDataType());
						} else {
							name = "entryentity." + name;
							if (unscheduFieldList.contains(name)) {
								saveObjects[i] = MpsPlanDataSetUtils.get(next.get(name), field.getDataType());
							} else {
								// A column found in neither form still gets a type-dependent value
								// from MpsPlanDataSetUtils.get with null.
								saveObjects[i] = MpsPlanDataSetUtils.get(null, field.getDataType());
							}
						}
						i++;
					}
					saveObjects[saveObjects.length - 1] = headId;
					saveDetailEntryList.add(saveObjects);
				}
			}
		}
		return saveDetailEntryList;
	}

	private DataSet getsUnscheduData() {
		// The cache id is looked up by context id, and the cached dataset is restored into a new
		// DataSet that getDetailData iterates once.
		String cacheId = MpsPlanCacheManager.get(MpsPlanCacheKeys.unscheduDataChacheKey(env.getCtxId()));
		CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
		Algo algo = Algo.create(this.getClass().getSimpleName());
		return cachedDataSet.toDataSet(algo, false);
	}

	private void dealDetailHeadData(long headId) {
		buildDetailHeadSql();
		saveHeadValue(headId);
	}

	/**
	 * Returns true for the four fields not taken from the source row; the detail array is read as
	 * index 1 message, index 3 calc line, last element sequence.
	 */
	private boolean dealFixField(String name, Object[] saveObjects, MpsPlanIDGen mpsPlanIDGen, Object[] objects,
			int i) {
		if (name.equals("id")) {
			saveObjects[i] = mpsPlanIDGen.next();
			return true;
		}
		if (name.equals("seq")) {
			saveObjects[i] = objects[objects.length - 1];
			return true;
		}
		if ("exceptionmessage".equals(name)) {
			// A null message becomes "" and a null calc line becomes 0L, so these columns never
			// receive null.
			if (objects[1] == null) {
				saveObjects[i] = "";
			} else {
				saveObjects[i] = objects[1];
			}
			return true;
		}
		if ("calcline".equals(name)) {
			if (objects[3] == null) {
				saveObjects[i] = 0L;
			} else {
				saveObjects[i] = objects[3];
			}
			return true;
		}
		return false;
	}

	/**
	 * Example: fields aliased fa and fb give "insert into t_pfcs_branchdetailentry(fa,fb,fid)
	 * values (?,?,?)".
	 */
	private String buildDetailEntrySql(List<Field> insetField) {
		StringBuilder sqlBuilder = new StringBuilder("insert into t_pfcs_branchdetailentry(");
		for (Field field : insetField) {
			sqlBuilder.append(field.getAlias()).append(',');
		}
		sqlBuilder.append("fid").append(')').append(" values (");
		for (int i = 0; i < insetField.size(); i++) {
			sqlBuilder.append('?').append(',');
		}
		sqlBuilder.append('?').append(')');
		return sqlBuilder.toString();
	}

	/**
	 * Only properties stored in the database with a known type are kept; a name ending in "_id" is
	 * cut at its first underscore, so "materiel_id" becomes "materiel".
	 */
	private List<Field> getInsetField(DataEntityPropertyCollection entityProperties) {
		List<Field> detailField = new ArrayList<>(entityProperties.size());
		for (IDataEntityProperty property : entityProperties) {
			Class<?> propertyType = property.getPropertyType();
			if (!property.isDbIgnore() && propertyType != null) {
				String name = property.getName();
				if (name.endsWith("_id")) {
					name = name.split("_")[0];
				}
				detailField.add(MpsPlanDataSetUtils.getFieldName(property, name));
			}
		}
		return detailField;
	}

	private void saveHeadValue(long headId) {
		MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
		// Values follow the column order of insertDetailHeadSql: fid, fscheduleplan,
		// fplsoperationno, fcreatetime.
		Object[] object = new Object[4];
		object[0] = headId;
		object[1] = mpsPlanSchemeModel.getProplanschid();
		object[2] = env.getCtxId();
		object[3] = new Date();
		DB.execute(dbRoute, insertDetailHeadSql, object);
	}

	private void buildDetailHeadSql() {
		insertDetailHeadSql = "insert into t_pfcs_branchdetail(fid"
				+ ",fscheduleplan,fplsoperationno,fcreatetime) values (?,?,?,?)";
	}

	private String getSelectFiled() {
		StringBuilder selectField = new StringBuilder();
		MpsUnscheduModel mpsUnscheduModel = new MpsUnscheduModel();
		DataEntityPropertyCollection properties = mpsUnscheduModel.getEntryProperties(false);
		mpsUnscheduModel.getSelectField(properties, false, selectField);
		DataEntityPropertyCollection entityProperties = mpsUnscheduModel.getEntryProperties(true);
		mpsUnscheduModel.getSelectField(entityProperties, true, selectField);
		// Header (false) and entry (true) fields are appended to one builder, then its last
		// character is dropped; an empty builder would make substring throw.
		return selectField.substring(0, selectField.length() - 1);
	}

	private void dealInsertEntityData(MpsUnscheduModel mpsUnscheduModel) {
		saveValue = mpsUnscheduModel.getSaveValue();
		buildInsertSql();
		insertData();
	}

	private void insertData() {

		saveValue_clone = new ArrayList<>(saveValue.size());

		// 保存表插入id
		MpsPlanIDGen mpsPlanIDGen = new MpsPlanIDGen(saveValue.size());
		// id为key 保存自增序列
		Map<Long, Integer> idToSeq = new HashMap<>(saveValue.size());

		// Index 0 is the fid, index 1 receives a new entry id and index 6 a per-fid sequence in
		// input order. Example: fids A, A, B get seq 1, 2, 1.
		for (Object[] objects : saveValue) {
			int seq = 1;
			if (idToSeq.containsKey(objects[0])) {
				seq = idToSeq.get(objects[0]);
				seq++;
				idToSeq.put((Long) objects[0], seq);
			} else {
				idToSeq.put((Long) objects[0], seq);
			}
			//设置fentryid
			objects[1] = mpsPlanIDGen.next();
			objects[6] = seq;
			// Rows whose unscheduled (index 3) and assigned (index 4) quantities are both zero are
			// skipped after id and seq were assigned, so stored seq values can have gaps; both
			// slots must hold BigDecimal.
			if (BigDecimal.ZERO.compareTo((BigDecimal) objects[3]) == 0
					&& BigDecimal.ZERO.compareTo((BigDecimal) objects[4]) == 0) {
				continue;
			}
			saveValue_clone.add(objects);
			// Rows are flushed in batches of 5000, and doSave clears the list after each batch
			// executes.
			if (saveValue_clone.size() >= 5000) { //分批执行插入SQL
				doSave(insertSql, saveValue_clone);
				saveValue_clone.clear();
			}
		}
		// The model's list is emptied once all its rows have been processed.
		saveValue.clear();
		if (!saveValue_clone.isEmpty()) {
			doSave(insertSql, saveValue_clone);
			saveValue_clone.clear();
		}

	}

	private void buildInsertSql() {
		insertSql = "insert into t_pfcs_unscheduledentry(fid"
				+ ",fentryid,fcalcline,funscheduledqty,fassaginedqty,fexception,fseq,fcalcno,fbranchctxid) values (?,?,?,?,?,?,?,?,?)";
	}

	private void dealDeleteData(MpsUnscheduModel mpsUnscheduModel) {
		entityId = mpsUnscheduModel.getEntityId();
		if (!entityId.isEmpty()) {
			deleteSql = buildDeleteSql();
			DB.execute(dbRoute, deleteSql);
		}
	}

	/**
	 * Runs the statement as one batch over all parameter rows and clears the given list; an empty
	 * list sends nothing to the database.
	 */
	private void doSave(String deleteSql, List<Object[]> saveValue) {
		if (!saveValue.isEmpty()) {
			DB.executeBatch(dbRoute, deleteSql, saveValue);
			saveValue.clear();
		}
	}

	private String buildDeleteSql() {
		// The ids are joined as text into the IN clause; dealDeleteData only calls this when
		// entityId is non-empty, so the clause is never "()".
		return "delete from t_pfcs_unscheduledentry where fentryid in ( " + String.join(",", entityId) + ")";
	}

	/**
	 * These entry properties define the columns of t_pfcs_branchdetailentry used by getInsetField.
	 */
	public DataEntityPropertyCollection getEntryProperties() {
		MainEntityType unScheduleOrders = MetadataServiceHelper.getDataEntityType("pfcs_branchdetail");
		EntryProp entryProp = (EntryProp) unScheduleOrders.getProperty("entryentity");
		return entryProp.getDynamicCollectionItemPropertyType().getProperties();
	}
}
