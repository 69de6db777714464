// Stand-in for the platform's collection (entry) property.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {

    DynamicObjectType getItemType();
}
