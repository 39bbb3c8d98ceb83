package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * If applied to a field, it will cause the some functionality to be triggered
 * only once JavaFX is initialised. In the case of {@link Styleable} fields,
 * this means that JavaFX won't try to load the Superclass' styles before it is
 * initialised. This is helpful in situations (Unit tests for instance) where
 * you don't want to test against the real JavaFX implementation, but only
 * against scripted behaviour.
 */
@Target(ElementType.FIELD)
public @interface Lazy {

}
