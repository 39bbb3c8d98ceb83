package net.obvivik.fxtended.annotations.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.app.impl.AppProcessor;

import org.eclipse.xtend.lib.macro.Active;

/**
 * Can be used at class level to indicate that the annotated class should
 * derive from {@link Application}. It adds a default application entry point
 * ({@code main}); it is an error if the class already declares a method called
 * {@code main}.
 */
@Target(ElementType.TYPE)
@Active(AppProcessor.class)
public @interface App {

}
