// Stand-in for the platform's provider that fills the referenced base data of loaded bills.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntities, DynamicObjectType dataEntityType);
}
