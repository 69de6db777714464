// Stand-in for the platform's save service: writes records with their entries to the StubDatabase.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(dataEntities);
    }
}
