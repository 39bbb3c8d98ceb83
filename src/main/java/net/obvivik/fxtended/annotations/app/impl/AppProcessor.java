/*
 * Turns a class marked with App into a JavaFX application at compile time. doTransform first
 * checks that Application can be resolved, that the class extends only Object or Application, and
 * that it declares no method named main. Each failed check reports an error on the App annotation
 * and returns, so the class is altered only after all checks pass. It then makes Application the
 * superclass and adds a public static main(String[] args) whose body calls launch on Application.
 */
package net.obvivik.fxtended.annotations.app.impl;

import com.google.common.base.Objects;

import javafx.application.Application;

import net.obvivik.fxtended.annotations.app.App;

import org.eclipse.xtend.lib.macro.AbstractClassProcessor;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.AnnotationReference;
import org.eclipse.xtend.lib.macro.declaration.CompilationStrategy;
import org.eclipse.xtend.lib.macro.declaration.MutableClassDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableMethodDeclaration;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

public class AppProcessor extends AbstractClassProcessor {

	@Override
	public void doTransform(MutableClassDeclaration annotatedClass, @Extension TransformationContext context) {

		// The App annotation is looked up only so that error markers can be attached to it.
		AnnotationReference annotation = annotatedClass.findAnnotation(context.findTypeGlobally(App.class));

		TypeReference parentTRef = annotatedClass.getExtendedClass();
		TypeReference appRef = context.newTypeReference(Application.class);

		if (appRef == null) {

			context.addError(annotation,
					"Required class " + Application.class.getName() + " is not on the classpath.");
			return;
		}

		// Only Object and Application are accepted, so setting Application as the superclass below
		// never replaces another parent class.
		if (!Objects.equal(parentTRef, context.newTypeReference(Object.class)) && !Objects.equal(parentTRef, appRef)) {

			context.addError(annotation,
					"Application classes can only be derived from " + Application.class + " or directly from "
							+ Object.class.getName() + ". This class extends " + parentTRef.getName() + ".");
			return;
		}

		final Functions.Function1<MutableMethodDeclaration, Boolean> _function = (MutableMethodDeclaration it) -> {
			String _simpleName = it.getSimpleName();
			return Boolean.valueOf(Objects.equal(_simpleName, "main"));
		};

		// Any declared method named main counts, whatever its parameters or modifiers.
		boolean alreadyHasMain = IterableExtensions.exists(annotatedClass.getDeclaredMethods(),
				_function);

		if (alreadyHasMain) {

			context.addError(annotation, "This class already contains a method called 'main'.");
			return;
		}

		annotatedClass.setExtendedClass(appRef);

		final Procedures.Procedure1<MutableMethodDeclaration> _function_1 = (MutableMethodDeclaration it) -> {

			it.setVisibility(Visibility.PUBLIC);

			it.setStatic(true);
			it.addParameter("args", context.newArrayTypeReference(context.newTypeReference(String.class)));

			// toJavaCode renders the Application type as it must appear in the generated source,
			// so the body becomes Application.launch(args), which starts the class whose main made
			// the call: the annotated class.
			final CompilationStrategy _function_2 = (CompilationStrategy.CompilationContext compilationContext) -> {
				final String application = compilationContext
						.toJavaCode(context.newTypeReference(Application.class));
				StringConcatenation _builder = new StringConcatenation();
				_builder.append(application);
				_builder.append(".launch(args);");
				return _builder;
			};
			it.setBody(_function_2);
		};

		annotatedClass.addMethod("main", _function_1);
	}
}
