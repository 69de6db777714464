/*
 * Maps the Java type of each entity property to an algo DataType and uses that single mapping to
 * build dataset fields, default expressions for absent columns, and typed reads of row values.
 * getDataType is the shared classifier: base data references count as Long and any unknown type
 * falls to String. As a result, getExpr, the field builders and get agree on the type of a given
 * property.
 */
package kd.mmc.pfcs.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * 计划运算数据集工具：实体属性与数据集字段、取值之间的转换
 */
public class MpsPlanDataSetUtils {

    /**
     * 数据集中缺少该属性时补充的默认值表达式，类型与属性一致；文本属性取其默认值
     */
    public static String getExpr(IDataEntityProperty property) {
        switch (getDataType(property)) {
            case LongType:
                // The literal matches each type. For example, a Long property gives 0L and an int
                // gives 0, while a Date gives a typed null timestamp so the added column keeps its
                // date type.
                return "0L";
            case IntegerType:
                return "0";
            case BigDecimalType:
                return "0.0";
            case BooleanType:
                return "false";
            case DateType:
                return "cast(null as timestamp)";
            default:
                // 文本属性有默认值时取默认值
                Object defaultValue = property instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) property).getDefaultValue() : null;
                // Single quotes in the default are doubled to keep the literal valid, so O'K
                // becomes 'O''K'. A property with no default gives an empty string literal.
                return defaultValue == null ? "''" : "'" + defaultValue.toString().replace("'", "''") + "'";
        }
    }

    /**
     * 字段名与别名均为属性的数据库字段名
     */
    public static Field getField(IDataEntityProperty property) {
        return new Field(property.getAlias(), property.getAlias(), getDataType(property));
    }

    /**
     * 字段名为数据集中的字段名，别名为属性的数据库字段名
     */
    public static Field getFieldName(IDataEntityProperty property, String name) {
        return new Field(name, property.getAlias(), getDataType(property));
    }

    /**
     * 取行中字段的值并转换为指定类型；字段不在数据集中时取该类型的默认值
     */
    public static Object get(RowMeta rowMeta, Row row, String fieldName, DataType dataType) {
        // A null field name, or a column that rowMeta does not contain, returns the type's
        // default, for example 0L for LongType, instead of failing in row.get.
        if (fieldName == null || rowMeta.getField(fieldName, false) == null) {
            return get(null, dataType);
        }
        return get(row.get(fieldName), dataType);
    }

    /**
     * 将值转换为指定类型，空值取该类型的默认值（日期为空）
     */
    public static Object get(Object value, DataType dataType) {
        switch (dataType) {
            case LongType:
                return MpsConvertUtils.toLong(value);
            case IntegerType:
                return MpsConvertUtils.toInteger(value);
            case BigDecimalType:
                // Null or blank input gives BigDecimal.ZERO rather than null.
                BigDecimal number = MpsConvertUtils.toNumber(value);
                return number == null ? BigDecimal.ZERO : number;
            case BooleanType:
                // A Boolean passes through unchanged. Otherwise only "1" or "true", in any letter
                // case, counts as true, so null, "0" and "yes" all give false.
                return value instanceof Boolean ? value : "1".equals(MpsConvertUtils.toString(value)) || "true".equalsIgnoreCase(MpsConvertUtils.toString(value));
            case DateType:
                // Dates are returned as they are, with no default, so a missing date stays null.
                return value;
            default:
                // Other types become text, and null becomes an empty string.
                return value == null ? "" : value.toString();
        }
    }

    private static DataType getDataType(IDataEntityProperty property) {
        Class<?> type = property.getPropertyType();
        // DynamicObject properties are base data references and are classified as LongType, the
        // same as plain Long ids.
        if (type == Long.class || type == long.class || type == DynamicObject.class) {
            return DataType.LongType;
        }
        if (type == Integer.class || type == int.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataType.BooleanType;
        }
        // isAssignableFrom also accepts subclasses of Date, such as java.sql.Timestamp.
        if (Date.class.isAssignableFrom(type)) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
