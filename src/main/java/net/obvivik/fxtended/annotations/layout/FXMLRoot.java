package net.obvivik.fxtended.annotations.layout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.layout.impl.FXMLRootProcessor;

import org.eclipse.xtend.lib.macro.Active;

/**
 * An xtend annotation to facilitate easy creation of Panels based on FXML.
 * 
 * <p>
 * Assuming the following class and FXML:
 * 
 *  <code>
 *  {@FXMLRoot
 *  class SimpleEntry extends BorderPane {
 *    
 *  }}
 *  </code>
 *  
 *  <code>
 *  &lt;BorderPane xmlns="http://javafx.com/javafx/8.0.112" xmlns:fx="http://javafx.com/fxml/1" fx:controller="com.example.ui.SimpleEntry"&gt; 
 *  &lt;center&gt; 
 *  &lt;Label text="Hello, World!" /&gt; 
 *  &lt;/center&gt; 
 *  &lt;/BorderPane&gt;
 *  </code>
 *  
 *  <p>
 *  The resulting class will look like this: 
 *  <code>
 *  class SimpleEntry extends BorderPane {
 *  
 *      SimpleEntry() {
 *          var loader = new FXMLLoader();
 *  
 *          var location = SimpleEntry.class.getResource("SimpleEntry.fxml");
 *          if (location == null) {
 *              throw new IllegalStateException("Cannot find FXML file 'SimpleEntry.fxml'!");
 *          }
 *  
 *          loader.setLocation(location);
 *          loader.setRoot(this);
 *          loader.setController(this);
 *  
 *          try {
 *              loader.load();
 *          } catch (java.io.IOException e) {
 *              System.err.println("Error loading FXML file 'SimpleEntry.fxml':");
 *              e.printStackTrace();
 *          }
 *                  
 *      }
 *  }
 *  </code>
 *  </p>
 * 
 * <p>
 * The no-arg constructor is always generated, so declaring one yourself is an error. Any other
 * constructor should call <code>this()</code>, otherwise no FXML content will be loaded.
 * </p>
 *
 */
@Target(ElementType.TYPE)
@Active(FXMLRootProcessor.class)
public @interface FXMLRoot {
	
	/**
	 * Resource path of the FXML file, resolved by Class.getResource relative to the annotated
	 * class's package unless it starts with "/". Empty means "<SimpleName>.fxml". A path without
	 * ".fxml" or ".xml" gets ".fxml" appended, so "Main" loads "Main.fxml".
	 */
	String value() default "";

}
