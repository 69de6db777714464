// Stand-in for the platform's property list of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        return select(ISimpleProperty.class, onlyDbProperty);
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        return select(ICollectionProperty.class, onlyDbProperty);
    }

    private <T> List<T> select(Class<T> kind, boolean onlyDbProperty) {
        List<T> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (kind.isInstance(p) && !(onlyDbProperty && p.isDbIgnore())) {
                list.add(kind.cast(p));
            }
        }
        return list;
    }
}
