package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * If applied to a field, a pseudoclass binding will be generated.
 * 
 * valid values are Strings of the format [a-zA-Z], of the format
 * [a-zA-Z]+[a-zA-Z\\-0-9]*, or matching the above patterns but wrapped in
 * curly brackets
 */
@Target(ElementType.FIELD)
public @interface PseudoClass {

	/**
	 * valid values are [a-zA-Z], [a-zA-Z]+[a-zA-Z\-0-9]* or the above wrapped in {}; wrapped, it names a
	 * pseudo-class of {@code @PseudoClasses}, e.g. {foo-bar} uses getFooBar()
	 */
	String value();
}
