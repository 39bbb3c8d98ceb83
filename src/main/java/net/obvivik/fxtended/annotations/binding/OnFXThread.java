package net.obvivik.fxtended.annotations.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import net.obvivik.fxtended.annotations.binding.impl.OnFXThreadProcessor;

import org.eclipse.xtend.lib.macro.Active;

/**
 * Can be used to annotate methods that are meant to be executed on the JavaFX
 * Application Thread.
 */
@Target({ ElementType.METHOD })
@Active(OnFXThreadProcessor.class)
public @interface OnFXThread {
}
