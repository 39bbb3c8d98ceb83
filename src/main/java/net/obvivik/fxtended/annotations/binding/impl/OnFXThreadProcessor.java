package net.obvivik.fxtended.annotations.binding.impl;

import javafx.application.Platform;

import net.obvivik.fxtended.annotations.binding.OnFXThread;

import org.eclipse.xtend.lib.macro.AbstractMethodProcessor;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.MutableMethodDeclaration;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * Moves the body of a void method into a private helper. The method calls the helper at once on
 * the JavaFX Application Thread and hands the call to {@link Platform#runLater(Runnable)} from any
 * other thread.
 */
public class OnFXThreadProcessor extends AbstractMethodProcessor {

	@Override
	public void doTransform(MutableMethodDeclaration annotatedMethod, @Extension TransformationContext context) {

		// A value can't be returned from a call that runs later on another thread.
		if (!context.getPrimitiveVoid().equals(annotatedMethod.getReturnType())) {
			context.addError(annotatedMethod.findAnnotation(context.findTypeGlobally(OnFXThread.class)),
					"Only methods declared void can be run on the JavaFX Application Thread.");
			return;
		}

		String methodName = new CheckFXThreadProcessor().findAvailableName(annotatedMethod,
				"_" + annotatedMethod.getSimpleName());

		annotatedMethod.getDeclaringType().addMethod(methodName, newMethod -> {
			newMethod.setVisibility(Visibility.PRIVATE);
			newMethod.setStatic(annotatedMethod.isStatic());
			newMethod.setReturnType(annotatedMethod.getReturnType());
			annotatedMethod.getParameters().forEach(p -> newMethod.addParameter(p.getSimpleName(), p.getType()));
			newMethod.setBody(annotatedMethod.getBody());
		});

		String call = methodName + "("
				+ IterableExtensions.join(IterableExtensions.map(annotatedMethod.getParameters(), p -> p.getSimpleName()), ", ")
				+ ")";
		String platform = Platform.class.getName();
		annotatedMethod.setBody(c -> "if (" + platform + ".isFxApplicationThread()) {\n\t" + call + ";\n} else {\n\t"
				+ platform + ".runLater(() -> " + call + ");\n}");
	}
}
