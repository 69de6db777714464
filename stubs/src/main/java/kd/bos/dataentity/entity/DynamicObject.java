// Stand-in for the platform's data entity: values by property name; base data resolves to the referenced record.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean idOnly;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicSimpleProperty) {
                values.put(p.getName(), ((DynamicSimpleProperty) p).getDefaultValue());
            } else if (p instanceof ICollectionProperty) {
                values.put(p.getName(), new DynamicObjectCollection(((ICollectionProperty) p).getItemType()));
            } else {
                values.put(p.getName(), null);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicComplexProperty) {
            return getReference((DynamicComplexProperty) p);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            IDataEntityProperty hp = type.getProperty(head);
            if (hp instanceof DynamicComplexProperty && "id".equals(rest)) {
                return values.get(((DynamicComplexProperty) hp).getIdProperty().getName());
            }
            Object ref = hp != null || values.containsKey(head) ? get(head) : null;
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            }
            if (ref == null && (hp != null || values.containsKey(head))) {
                return null;
            }
        }
        if (idOnly) {
            return null;
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    private DynamicObject getReference(DynamicComplexProperty p) {
        DynamicObject ref = (DynamicObject) values.get(p.getName());
        Object id = values.get(p.getIdProperty().getName());
        if (ref == null && id != null && !"".equals(id) && !Long.valueOf(0L).equals(id)) {
            if (EntityMetadataCache.exists(p.getRefEntity())) {
                ref = EntityStore.loadSingle(id, p.getRefEntity());
            }
            if (ref == null) {
                // referenced data the store does not hold: a record known by its id only
                DynamicObjectType bare = new DynamicObjectType(p.getRefEntity());
                DynamicSimpleProperty idProp = p.getIdProperty();
                bare.addProperty(new DynamicSimpleProperty("id", "fid", idProp.getPropertyType(), idProp.getDefaultValue()));
                ref = new DynamicObject(bare);
                ref.set("id", id);
                ref.idOnly = true;
            }
            values.put(p.getName(), ref);
        }
        return ref;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicComplexProperty) {
            DynamicSimpleProperty idProp = ((DynamicComplexProperty) p).getIdProperty();
            if (value instanceof DynamicObject || value == null) {
                values.put(name, value);
                values.put(idProp.getName(), value == null ? idProp.getDefaultValue()
                        : DynamicSimpleProperty.convert(value, idProp.getPropertyType()));
            } else {
                values.put(name, null);
                values.put(idProp.getName(), DynamicSimpleProperty.convert(value, idProp.getPropertyType()));
            }
            return;
        }
        if (p instanceof DynamicSimpleProperty) {
            values.put(name, DynamicSimpleProperty.convert(value, p.getPropertyType()));
            if (name.endsWith("_id")) {
                String refName = name.substring(0, name.length() - 3);
                if (type.getProperty(refName) instanceof DynamicComplexProperty) {
                    values.put(refName, null);
                }
            }
            return;
        }
        if (p == null && !type.getProperties().isEmpty()) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : (String) DynamicSimpleProperty.convert(v, String.class);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : (Long) DynamicSimpleProperty.convert(v, Long.class);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (Integer) DynamicSimpleProperty.convert(v, Integer.class);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) DynamicSimpleProperty.convert(v, Boolean.class);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) DynamicSimpleProperty.convert(get(name), BigDecimal.class);
    }

    public Date getDate(String name) {
        return (Date) DynamicSimpleProperty.convert(get(name), Date.class);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
