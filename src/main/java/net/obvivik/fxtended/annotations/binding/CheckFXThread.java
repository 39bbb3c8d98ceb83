package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.binding.impl.CheckFXThreadProcessor;

import org.eclipse.xtend.lib.macro.Active;

/**
 * Can be used to annotate fields and methods with the purpose of injecting a
 * check whether the code is being called from the JavaFX Application Thread.
 * The exception type and message used when the check fails are given by
 * {@link #exception()} and {@link #message()}.
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Active(CheckFXThreadProcessor.class)
public @interface CheckFXThread {
	// Exception class used when the code is not running on the JavaFX Application Thread.
	Class<?> exception() default IllegalStateException.class;

	// Text used for that exception when no message is given.
	String message() default "Not on JavaFX Application Thread!";
}
