// Stand-in for the platform's property list of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        List<ISimpleProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ISimpleProperty && !(onlyDbProperty && p.isDbIgnore())) {
                list.add((ISimpleProperty) p);
            }
        }
        return list;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty && !(onlyDbProperty && p.isDbIgnore())) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }
}
