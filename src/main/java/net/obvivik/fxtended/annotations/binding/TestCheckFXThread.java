/*
 * Declares an annotation for methods and fields with the same members and defaults as
 * CheckFXThread, handled by the same CheckFXThreadProcessor.
 */
package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.binding.impl.CheckFXThreadProcessor;

import org.eclipse.xtend.lib.macro.Active;

@Target({ ElementType.METHOD, ElementType.FIELD })
@Active(CheckFXThreadProcessor.class)
public @interface TestCheckFXThread {
	Class<?> exception() default IllegalStateException.class;

	String message() default "Not on JavaFX Application Thread!";
}
