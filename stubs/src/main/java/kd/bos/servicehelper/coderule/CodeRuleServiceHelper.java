// Stand-in for the platform's code-rule service: numbers from the code-rule record (bos_coderule) of an entity.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        String[] numbers = getBatchNumber(entityName, dataEntity, orgId, 1);
        return numbers == null ? null : numbers[0];
    }

    public static List<String> getNumbers(String entityName, List<DynamicObject> dataEntities) {
        String[] numbers = getBatchNumber(entityName, null, null, dataEntities.size());
        return numbers == null ? Collections.nCopies(dataEntities.size(), null) : Arrays.asList(numbers);
    }

    /** Numbers are the rule's prefix and the next serials, zero-padded to the rule's length; null without a rule. */
    public static synchronized String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId,
            int count) {
        // Here dataEntity and orgId are ignored and the serial simply counts up; the platform's
        // code rules can take segments from the bill's fields and differ by organisation.
        DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", "id,serial,seriallength,prefix",
                new QFilter[]{new QFilter("entity", "=", entityName)});
        if (rules.length == 0) {
            return null;
        }
        DynamicObject rule = rules[0];
        long serial = rule.getLong("serial");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String text = Long.toString(++serial);
            int pad = rule.getInt("seriallength") - text.length();
            numbers.add(rule.getString("prefix") + "0".repeat(Math.max(pad, 0)) + text);
        }
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return numbers.toArray(new String[0]);
    }
}
