// Stand-in for the platform's bill conversion: builds one target bill per selected source bill from the field map of a push-rule record (botp_convertrule).
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.id.ID;
import kd.bos.metadata.botp.ConvertRuleReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String ruleId = args.getRuleId();
        if (StringUtils.isEmpty(ruleId)) {
            List<String> ruleIds = new ConvertRuleReader().loadRuleIds(args.getSourceEntityNumber(),
                    args.getTargetEntityNumber(), false);
            ruleId = ruleIds.isEmpty() ? null : ruleIds.get(0);
        }
        DynamicObject rule = ruleId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(ruleId), "botp_convertrule");
        // Here each selected source bill gives its own target bill through field copying alone;
        // the platform's conversion also applies the rule's grouping to merge or split bills and
        // runs conversion plugins.
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            if (rule == null) {
                result.getBillReports().add(new SourceBillReport(pk, "No conversion rule from "
                        + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber()));
                continue;
            }
            DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, args.getSourceEntityNumber());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport(pk, "Source bill " + pk + " does not exist"));
                continue;
            }
            result.getTargets().add(convert(rule, source, args.getTargetEntityNumber()));
        }
        return result;
    }

    /** A target field "entry.field" goes to the one entry row of the bill; source fields may use dotted paths. */
    private static DynamicObject convert(DynamicObject rule, DynamicObject source, String targetEntity) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        target.set("id", ID.genLongId());
        for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
            String targetField = map.getString("targetfield");
            Object value = source.get(map.getString("sourcefield"));
            int dot = targetField.indexOf('.');
            if (dot < 0) {
                target.set(targetField, value);
                continue;
            }
            DynamicObjectCollection rows = target.getDynamicObjectCollection(targetField.substring(0, dot));
            DynamicObject entryRow = rows.isEmpty() ? rows.addNew() : rows.get(0);
            entryRow.set(targetField.substring(dot + 1), value);
        }
        if (StringUtils.isEmpty(target.getString("billno"))) {
            target.set("billno", CodeRuleServiceHelper.getNumber(targetEntity, target, null));
        }
        return target;
    }
}
