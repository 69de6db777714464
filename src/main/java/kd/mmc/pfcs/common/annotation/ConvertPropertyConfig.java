package kd.mmc.pfcs.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a field: the entity field (or, on a List field, the entry) the bean field maps to.
 * On a class: the entity the bean maps to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface ConvertPropertyConfig {

    String fieldId();
}
