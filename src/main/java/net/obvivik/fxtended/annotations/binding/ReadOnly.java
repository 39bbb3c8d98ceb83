package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * If applied to a field, only the getter of it, but no setter will be
 * generated. If this annotation is applied to a field in combination with
 * {@link FXAccessors}, the latter will not work for that field and neither a
 * getter nor a setter will be generated for that field.
 */
@Target(ElementType.FIELD)
public @interface ReadOnly {

}
