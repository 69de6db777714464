/*
 * Copies data between DynamicObject entity packages and annotated POJOs by reflection. Loading
 * walks the class's declared fields and recurses into entry collections for List fields. Saving
 * creates a new object of the entity named on the class and fills it by the same annotations,
 * recursing into entry rows and numbering them as it goes. Only fields declared by the class
 * itself are visited, so fields inherited from a superclass are neither read nor written.
 */
package kd.mmc.pfcs.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pfcs.common.annotation.BaseDataField;
import kd.mmc.pfcs.common.annotation.ConvertPropertyConfig;
import kd.mmc.pfcs.common.annotation.PkField;
import kd.mmc.pfcs.common.annotation.SeqField;

/**
 * 按 {@link ConvertPropertyConfig} 注解在实体数据包与 POJO 之间转换：
 * 类上的注解给出实体，字段上的注解给出属性，List 字段对应分录。
 */
public class ConvertObjectHelper {

    /**
     * The target class needs an accessible no-argument constructor. Any reflective failure is
     * rethrown as IllegalStateException, and a null input returns null before anything is created.
     */
    public static <T> T convertFromDynamicObject(DynamicObject dyn, Class<T> clazz) {
        if (dyn == null) {
            return null;
        }
        T bean;
        try {
            bean = clazz.getDeclaredConstructor().newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                ConvertPropertyConfig config = field.getAnnotation(ConvertPropertyConfig.class);
                // A field is skipped if it has no annotation or the object lacks its property.
                // Such a field keeps its Java default, so a partial row still converts.
                if (config == null || !dyn.containsProperty(config.fieldId())) {
                    continue;
                }
                field.setAccessible(true);
                if (List.class.isAssignableFrom(field.getType())) {
                    // The element class is read from the field's generic type argument. List
                    // fields must therefore be declared with a concrete element type, such as
                    // List<ProductionShift>, and each row is converted recursively into that type.
                    Class<?> itemClass = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    List<Object> list = new ArrayList<>();
                    for (DynamicObject row : dyn.getDynamicObjectCollection(config.fieldId())) {
                        list.add(convertFromDynamicObject(row, itemClass));
                    }
                    field.set(bean, list);
                    continue;
                }
                // For a BaseDataField whose object also has a fieldId_id property, the raw id is
                // read instead of the referenced object. For example, productorg_id is read rather
                // than productorg.
                String idName = config.fieldId() + "_id";
                boolean baseData = field.isAnnotationPresent(BaseDataField.class) && dyn.containsProperty(idName);
                Object value = dyn.get(baseData ? idName : config.fieldId());
                // Null values are skipped, so primitive fields keep 0 or false. Any other value is
                // converted to the field type by fastjson's TypeUtils.cast, for example an Integer
                // into a Long field.
                if (value != null) {
                    field.set(bean, TypeUtils.cast(value, field.getType(), ParserConfig.getGlobalInstance()));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return bean;
    }

    /**
     * 查询结果的平铺行转换为对象，取第一行。
     */
    public static <T> T convertFromPlainDynamicObjectColl(List<DynamicObject> rows, Class<T> clazz) {
        // Null or empty input returns null instead of throwing.
        return rows == null || rows.isEmpty() ? null : convertFromDynamicObject(rows.get(0), clazz);
    }

    /**
     * The bean's class must carry a class-level ConvertPropertyConfig that names the entity.
     * Without it, entity is null and this call throws NullPointerException. The root object is
     * filled with row index 0.
     */
    public static DynamicObject convertToDynamicObject(Object bean) {
        ConvertPropertyConfig entity = bean.getClass().getAnnotation(ConvertPropertyConfig.class);
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entity.fieldId());
        fill(dyn, bean, 0);
        return dyn;
    }

    /**
     * rowIndex is the 1-based position of bean in its parent entry, or 0 for the root object. It
     * is used only to fill an empty seq field.
     */
    private static void fill(DynamicObject dyn, Object bean, int rowIndex) {
        try {
            for (Field field : bean.getClass().getDeclaredFields()) {
                ConvertPropertyConfig config = field.getAnnotation(ConvertPropertyConfig.class);
                if (config == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(bean);
                String fieldId = config.fieldId();
                if (List.class.isAssignableFrom(field.getType())) {
                    // Each list element adds a new entry row in list order, and the row index
                    // counts from 1. A null list adds nothing. Nested lists recurse the same way,
                    // and new rows are appended after any rows already present.
                    DynamicObjectCollection rows = dyn.getDynamicObjectCollection(fieldId);
                    int i = 0;
                    for (Object item : value == null ? List.of() : (List<?>) value) {
                        fill(rows.addNew(), item, ++i);
                    }
                } else if (field.isAnnotationPresent(PkField.class) || field.isAnnotationPresent(SeqField.class)) {
                    // A null or zero key or seq counts as empty. An empty key is left unwritten,
                    // while an empty seq takes the row position. For example, a third shift with
                    // seq 0 is saved as 3.
                    boolean empty = value == null || (value instanceof Number && ((Number) value).longValue() == 0L);
                    if (!empty) {
                        dyn.set(fieldId, value);
                    } else if (field.isAnnotationPresent(SeqField.class)) {
                        dyn.set(fieldId, rowIndex);
                    }
                } else if (field.isAnnotationPresent(BaseDataField.class)) {
                    // Base data fields are written as their id under fieldId_id. For example, a
                    // Long 100 goes to productorg_id rather than being set as a referenced object.
                    dyn.set(fieldId + "_id", value);
                } else {
                    dyn.set(fieldId, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
