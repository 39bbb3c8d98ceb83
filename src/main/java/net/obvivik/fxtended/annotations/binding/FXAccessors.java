package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.binding.impl.FXAccessorsProcessor;

import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.macro.Active;

/**
 * Can be used to annotate fields with the purpose of generating the respective
 * getters and setters. All generated setters and getters will be annotated with
 * {@link CheckFXThread}.
 * 
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Active(FXAccessorsProcessor.class)
public @interface FXAccessors {

	Class<?> exception() default IllegalStateException.class;

	String message() default "Not on JavaFX Application Thread!";

	// By default both a public getter and a public setter are generated. exception and message
	// mirror the members of CheckFXThread.
	AccessorType[] value() default { AccessorType.PUBLIC_GETTER, AccessorType.PUBLIC_SETTER };
}
