package net.obvivik.fxtended.annotations.css;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.css.impl.PseudoClassProcessor;

import org.eclipse.xtend.lib.macro.Active;

/**
 * An xtend annotation to facilitate JavaFX CSS Pseudo Classes in Java.
 * 
 *   Pseudo Classes can be declared using the names as the parameters to 
 *   the annotation. These can be accessed by introspection using the respective
 *   getter. They are lazily initialized so they can safely be used in the constructor.
 * 
 *   For a Pseudo Class named fooBar, the respective getter will be called getFooBar().
 * 
 *   E.g. a class 
 *   <code>
 *   {@PseudoClasses("foo", "bar")
 *   class PCTest {}}
 *   </code>
 *   Would be transformed to:
 *   <code>
 *   class PCTest {
 *   
 *     private static javafx.css.PseudoClass PSEUDO_0;
 * 
 *     private static javafx.css.PseudoClass PSEUDO_1;
 * 
 *     public static javafx.css.PseudoClass getFoo() {
 *       if (PSEUDO_0 == null) {
 *         PSEUDO_0 = javafx.css.PseudoClass.getPseudoClass("foo");
 *       }
 *       return PSEUDO_0;
 *     }
 * 
 *     public static javafx.css.PseudoClass getBar() {
 *       if (PSEUDO_1 == null) {
 *         PSEUDO_1 = javafx.css.PseudoClass.getPseudoClass("bar");
 *       }
 *       return PSEUDO_1;
 *     }
 *   }
 *   </code>
 *
 */
@Target(ElementType.TYPE)
@Active(PseudoClassProcessor.class)
public @interface PseudoClasses {
	
	/**
	 * 
	 * The names of the declared Pseudo Classes 
	 * 
	 * For a Pseudo Class name foo, the generated getter method will be called getFoo().
	 * 
	 * Names may include hyphens.
	 * 
	 * E.g. a Pseudo Class called "foo-bar" will generate the method getFooBar();
	 * 
	 * @return the names of the Pseudo Classes
	 */
	String[] value();
}
