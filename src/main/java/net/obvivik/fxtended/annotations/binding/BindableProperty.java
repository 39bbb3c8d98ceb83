package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.binding.impl.BindablePropertyProcessor;

import org.eclipse.xtend.lib.macro.Active;

/**
 * Marks a field in a class and causes the field to be replaced with a
 * bindable property.
 * 
 * For instance:
 * 
 * <pre>
 * {@code @}BindableProperty(typeOfProperty)
 * String fieldName;
 * </pre>
 * 
 * will transform into:
 * 
 * <pre>
 * StringProperty fieldName = new SimpleStringProperty();
 * 
 * public void setFieldName(String fieldName) {
 * 	this.fieldName.set(fieldName);
 * }
 * 
 * public String getFieldName() {
 * 	return this.fieldName.get();
 * }
 * </pre>
 */
@Target(ElementType.FIELD)
@Active(BindablePropertyProcessor.class)
public @interface BindableProperty {

	/**
	 * Type of the generated property. Object.class is the default when no type is given.
	 */
	Class<?> value() default Object.class;

	/**
	 * Defaults to false, so the extra behaviour is opt-in per field.
	 */
	boolean synchronize() default false;
}
