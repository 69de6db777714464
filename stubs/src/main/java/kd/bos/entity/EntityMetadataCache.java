// Stand-in for the platform's metadata cache: the entity types read from the schema files by StubDatabase.
package kd.bos.entity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.StubDatabase;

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

    /** Loading always reads whole records, so the sub type is the entity type itself. */
    public static DynamicObjectType getSubDataEntityType(String entityName, Set<String> properties) {
        return getDataEntityType(entityName);
    }

    public static boolean exists(String entityName) {
        StubDatabase.boot();
        return TYPES.containsKey(entityName);
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
