// Stand-in for the platform's ORM facade.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Reads the data set up into plain objects, one property per field. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Field field : fields) {
            type.addProperty(new DynamicSimpleProperty(field.getName(), field.getName(), field.getDataType().getJavaType(), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (Field field : fields) {
                obj.set(field.getName(), row.get(field.getName()));
            }
            rows.add(obj);
        }
        return rows;
    }
}
