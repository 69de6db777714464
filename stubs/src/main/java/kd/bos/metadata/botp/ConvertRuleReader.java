// Stand-in for the platform's conversion rule reader: rule ids from the push-rule records (botp_convertrule).
package kd.bos.metadata.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertRuleReader {

    public List<String> loadRuleIds(String sourceEntityNumber, String targetEntityNumber, boolean includeDisabled) {
        QFilter filter = new QFilter("sourceentitynumber", "=", sourceEntityNumber);
        filter.and(new QFilter("targetentitynumber", "=", targetEntityNumber));
        if (!includeDisabled) {
            filter.and(new QFilter("enabled", "=", true));
        }
        List<String> ids = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("botp_convertrule", "id", new QFilter[]{filter}, "id")) {
            ids.add(rule.getString("id"));
        }
        return ids;
    }
}
