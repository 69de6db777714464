// Stand-in for the platform's dynamic entity type: a name, its properties and, when stored, its table.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();
    private String tableName;
    private String parentColumn;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return byName.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
        byName.put(property.getName(), property);
    }

    /** The table the records of this type are stored in; null for plain query rows. */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** For an entry, the column that holds the id of the parent record. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public DynamicSimpleProperty getPrimaryKey() {
        return (DynamicSimpleProperty) byName.get("id");
    }
}
