package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * If applied to a field, a new method will be generated that has an
 * {@link Override} annotation and obtains the correct
 * {@link CssMetaData CSSMetaData} object from the field. The property of the
 * style name is given in the {@link #value()} parameter of the annotation. For
 * the style to be searched in the correct file, the fullQualifiedName of the
 * current class is needed. For this purpose the method
 * 
 * <pre>
 * <code>
 * protected abstract String getFullQualifiedName()
 * </code>
 * </pre>
 * 
 * must be implemented by the user and return the correct qualified name (with
 * package). This name must match the CSS file name.
 */
@Target(ElementType.FIELD)
public @interface Styleable {

	/**
	 * CSS property name used to find the CssMetaData. The class must also return a qualified name
	 * that matches the CSS file.
	 */
	String value();
}
