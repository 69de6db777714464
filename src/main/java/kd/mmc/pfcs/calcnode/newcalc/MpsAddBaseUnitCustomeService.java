/*
 * Post-fetch hook that adds each row's base unit from bd_material, matched on the materiel field.
 * If the field is absent or no ids are found, data is returned unchanged.
 */
package kd.mmc.pfcs.calcnode.newcalc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.calcnode.service.MpsPlanFetchDataCustomeService;

/**
 * 获取并合并基本单位
 */
public class MpsAddBaseUnitCustomeService implements MpsPlanFetchDataCustomeService {
	@Override
	public DataSet afterFetchData(DataSet data, Map<String, Object> customParams) {
		Field materielField = data.getRowMeta().getField("materiel", false);
		if (materielField != null) {
			Set<Long> matIdList = new HashSet<>(16);

			// A copy is scanned for the distinct material ids, so data itself is not consumed and
			// can still be joined.
			DataSet copy = data.copy();
			while (copy.hasNext()) {
				Row row = copy.next();
				matIdList.add(row.getLong("materiel"));
			}
			copy.close();

			if (CollectionUtils.isNotEmpty(matIdList)) {
				try (DataSet matDataSet = QueryServiceHelper.queryDataSet(MpsAddBaseUnitCustomeService.class.getName(),
						"bd_material", "id, baseunit", new QFilter[] { new QFilter("id", "in", matIdList) }, null)) {
					String[] fieldNames = data.getRowMeta().getFieldNames();
					List<String> fieldList = new ArrayList<>(Arrays.asList(fieldNames));
					// Removing baseunit from the left side makes the joined column replace any
					// existing one. Left-join rows whose material is not found are still kept.
					fieldList.remove("baseunit");

					data = data.leftJoin(matDataSet).on("materiel", "id")
							.select(fieldList.toArray(new String[0]), new String[] { "baseunit" }).finish();
				}
			}
		}

		return data;
	}
}
