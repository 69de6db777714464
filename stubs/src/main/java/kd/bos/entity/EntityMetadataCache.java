// Stand-in for the platform's metadata cache: the entity types read from the schema files by StubDatabase.
package kd.bos.entity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.StubDatabase;
import kd.bos.orm.EntityStore;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        StubDatabase.boot();
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("No schema for entity " + entityName);
        }
        return type;
    }

    /** The part of the entity type that the properties name, as a load with a select list reads it. */
    public static DynamicObjectType getSubDataEntityType(String entityName, Set<String> properties) {
        return EntityStore.subType(getDataEntityType(entityName), String.join(",", properties));
    }

    public static boolean exists(String entityName) {
        StubDatabase.boot();
        return TYPES.containsKey(entityName);
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
