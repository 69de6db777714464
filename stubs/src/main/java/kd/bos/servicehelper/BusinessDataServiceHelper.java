// Stand-in for the platform's business data service: loads records (whole, or the fields a select list names) from the StubDatabase.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Object[] pks = EntityStore.queryPrimaryKeys(entityName, filters, null, -1).toArray();
        return load(pks, EntityStore.subType(EntityMetadataCache.getDataEntityType(entityName), selectProperties));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.loadSingle(pk, entityName);
    }

    /**
     * The stub has no cache, so this and each loadFromCache method read the StubDatabase on every
     * call, unlike the platform, which serves these loads from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        DynamicObject[] objs = load(new Object[]{pk},
                EntityStore.subType(EntityMetadataCache.getDataEntityType(entityName), selectProperties));
        return objs.length == 0 ? null : objs[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return toMap(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return toMap(load(entityName, selectProperties, filters));
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Resolves the base-data references of the header of each record. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object obj : objs) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicComplexProperty) {
                    ((DynamicObject) obj).get(p.getName());
                }
            }
        }
    }
}
