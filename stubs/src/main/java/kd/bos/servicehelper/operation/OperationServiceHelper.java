// Stand-in for the platform's operation service: runs the save and delete operations on the StubDatabase.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityName, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        if (!"save".equals(operationKey)) {
            Object[] pks = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
            return executeOperate(operationKey, entityName, pks, option);
        }
        OperationResult result = new OperationResult();
        try {
            EntityStore.save(dataEntities);
            for (DynamicObject obj : dataEntities) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } catch (RuntimeException e) {
            result.addError(null, e.getMessage());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
            OperateOption option) {
        OperationResult result = new OperationResult();
        // Here only save and delete are carried out, with no validators or operation plugins; the
        // platform runs any operation the entity defines, such as submit or audit, through its
        // plugins.
        if (!"delete".equals(operationKey)) {
            result.addError(null, "Unknown operation " + operationKey);
            return result;
        }
        try {
            List<Object> found = EntityStore.queryPrimaryKeys(entityName,
                    new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))}, null, -1);
            EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName), found);
            result.getSuccessPkIds().addAll(found);
        } catch (RuntimeException e) {
            result.addError(null, e.getMessage());
        }
        return result;
    }
}
