/*
 * Marks a type for expansion by PanelTestProcessor during Xtend compilation; it declares no
 * attributes.
 */
package net.obvivik.fxtended.annotations.layout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.layout.impl.PanelTestProcessor;

import org.eclipse.xtend.lib.macro.Active;

@Target(ElementType.TYPE)
@Active(PanelTestProcessor.class)
public @interface PanelTest {

}
