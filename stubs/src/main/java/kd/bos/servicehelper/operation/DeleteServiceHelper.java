// Stand-in for the platform's delete service: deletes the records a filter finds, with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName),
                EntityStore.queryPrimaryKeys(entityName, filters, null, -1));
    }
}
