package net.obvivik.fxtended.annotations.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.concurrent.impl.SynchronizedProcessor;

import org.eclipse.xtend.lib.macro.Active;

/**
 * An xtend annotation to facilitate declaration of synchronized methods.
 * 
 *   E.g. a method 
 *   <code>
 *   {@Synchronized
 *   def void synchronizedMethod(){
 * 
 *   }}
 *   </code>
 *   Would be transformed to:
 *   <code>
 *   def synchronized void synchronizedMethod(){
 * 
 *   }
 *   </code>
 *
 */
@Target(ElementType.METHOD)
@Active(SynchronizedProcessor.class)
public @interface Synchronized {

	/**
	 * If this value is left empty (default) the method is simply declared synchronized.
	 * If a value is provided, the original method body is moved to a new private method and
	 * the annotated method calls it inside a block synchronized on the field with the provided name.
	 * 
	 * Abstract methods cannot be synchronized and default methods cannot be synchronized on a field.
	 * 
	 * @return the name of the field to synchronize on
	 */
	String value() default "";

}
