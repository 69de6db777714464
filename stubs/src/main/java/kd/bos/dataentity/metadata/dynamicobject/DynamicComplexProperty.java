// Stand-in for the platform's base-data reference property: holds the referenced record, stored as its id property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    private final String refEntity;
    private final DynamicSimpleProperty idProperty;

    public DynamicComplexProperty(String name, String refEntity, DynamicSimpleProperty idProperty) {
        super(name, "");
        this.refEntity = refEntity;
        this.idProperty = idProperty;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    @Override
    public boolean isDbIgnore() {
        return true;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicSimpleProperty getIdProperty() {
        return idProperty;
    }
}
