// Stand-in for the platform's entity property: name, storage column (alias) and value type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    Class<?> getPropertyType();

    boolean isDbIgnore();
}
