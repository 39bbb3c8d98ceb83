package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * If applied to a field, a new method will be generated adding an event
 * handler. The handler name is any String by the name of the value given to the
 * annotation. It should therefore not conflict with any methods that are
 * generated from the usage of this annotation.
 */
@Target(ElementType.FIELD)
public @interface Invalidated {

	/**
	 * Becomes the name of the generated handler method, so it must not collide with any other
	 * generated method name.
	 */
	String value();
}
