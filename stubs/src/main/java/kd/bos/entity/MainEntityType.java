// Stand-in for the platform's main entity type: a stored entity with its header fields and entries.
package kd.bos.entity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The header fields by name: base data under its own name (not name_id), without the primary key and entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Set<String> idProps = new HashSet<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                idProps.add(((DynamicComplexProperty) p).getIdProperty().getName());
            }
        }
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!"id".equals(p.getName()) && !idProps.contains(p.getName()) && !(p instanceof ICollectionProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
