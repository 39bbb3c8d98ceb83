/*
 * At compile time, checks that the annotated class extends Parent and declares no method named
 * main, reporting an error on the annotation otherwise. If both checks pass, it adds a public
 * static main(String[]) whose generated body is built by a compilation strategy. At run time that
 * main starts TestApp on a separate thread and waits on TestApp's static stageQueue until start
 * hands over the primary Stage. It then schedules TestApp.setRoot on the FX thread.
 */
package net.obvivik.fxtended.annotations.layout.impl;

import com.google.common.base.Objects;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import net.obvivik.fxtended.annotations.layout.PanelTest;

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
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * Annotation processor that adds a static main method to the annotated
 * {@link Parent} subclass, generating the following code snippet
 * 
 * <pre>
 * <code>
 * new Thread(() -&gt; Application.launch(TestApp.class)).start();
 * 
 * try {
 * 	Stage stage = TestApp.stageQueue.take();
 * 	Platform.runLater(() -&gt; TestApp.setRoot(stage, new TestPanel()));
 * } catch (InterruptedException e) {
 * 	return;
 * }
 * </code>
 * </pre>
 *
 */
public class PanelTestProcessor extends AbstractClassProcessor {
	@Override
	public void doTransform(final MutableClassDeclaration it, @Extension final TransformationContext context) {

		final String className = it.getSimpleName();
		// The annotation reference is where both error markers are attached.
		final AnnotationReference annotation = it.findAnnotation(context.findTypeGlobally(PanelTest.class));

		TypeReference parentRef = context.newTypeReference(Parent.class);
		// Passes when the annotated type is Parent or a subclass; returning early leaves the class
		// without a main.
		if(!parentRef.isAssignableFrom(context.newTypeReference(it))) {
			context.addError(annotation, "PanelTest can only be used on classes derived from " + Parent.class);
			return;
		}
		
		// Any declared method named main counts, whatever its parameters.
		if (IterableExtensions.exists(it.getDeclaredMethods(), (MutableMethodDeclaration method) -> {
			String _simpleName = method.getSimpleName();
			return Objects.equal(_simpleName, "main");
		})) {
			context.addError(annotation, "This class already contains a method called 'main'.");
		} else {
			final Procedures.Procedure1<MutableMethodDeclaration> _function = (MutableMethodDeclaration main) -> {
				main.setVisibility(Visibility.PUBLIC);
				main.setStatic(true);
				// Builds the String[] parameter type, giving the standard main(String[] args)
				// signature.
				main.addParameter("args", context.newArrayTypeReference(context.newTypeReference(String.class)));

				// The strategy runs when the Java body is emitted; toJavaCode renders each type as
				// it should be written in the generated source.
				final CompilationStrategy _function_1 = (compilationContext) -> {
					String _javaCode = compilationContext.toJavaCode(context.newTypeReference(Application.class));
					String _javaCode_1 = compilationContext.toJavaCode(context.newTypeReference(TestApp.class));
					String _javaCode_2 = compilationContext.toJavaCode(context.newTypeReference(Thread.class));
					String _javaCode_3 = compilationContext.toJavaCode(context.newTypeReference(Stage.class));
					String _javaCode_4 = compilationContext
							.toJavaCode(context.newTypeReference(InterruptedException.class));
					String _javaCode_5 = compilationContext.toJavaCode(context.newTypeReference(Platform.class));
					
					StringConcatenation _builder = new StringConcatenation();
					{
						_builder.newLine();
						_builder.append("new ");
						_builder.append(_javaCode_2);
						_builder.append("(() -> ");
						_builder.append(_javaCode);
						_builder.append(".launch(");
						_builder.append(_javaCode_1);
						_builder.append(".class)).start();");
						_builder.newLineIfNotEmpty();
						_builder.newLine();
						_builder.append("try {");
						_builder.newLine();
						_builder.append("\t");
						// The second argument indents continuation lines of a multi-line value;
						// single-line type names are unaffected.
						_builder.append(_javaCode_3, "\t");
						_builder.append(" stage = ");
						_builder.append(_javaCode_1, "\t");
						_builder.append(".stageQueue.take();");
						_builder.newLineIfNotEmpty();
						_builder.append("\t");
						_builder.append(_javaCode_5, "\t");
						_builder.append(".runLater(() -> ");
						_builder.append(_javaCode_1, "\t");
						_builder.append(".setRoot(stage, new ");
						// Only the simple name is emitted, and the generated body calls new on it,
						// so the annotated class needs a no-argument constructor.
						_builder.append(className, "\t");
						_builder.append("()));");
						_builder.newLineIfNotEmpty();
						// If the wait for the stage is interrupted, main returns without showing
						// any panel.
						_builder.append("} catch (");
						_builder.append(_javaCode_4);
						_builder.append(" e) {");
						_builder.newLineIfNotEmpty();
						_builder.append("\t");
						_builder.append("return;");
						_builder.newLine();
						_builder.append("}");
						_builder.newLine();
					}
					return _builder;
				};
				main.setBody(_function_1);

			};
			// addMethod creates the method and then applies the procedure above to set its
			// signature and body.
			it.addMethod("main", _function);
		}

	}

	/**
	 * Application.launch instantiates this class reflectively, so it stays public and static with
	 * a usable no-argument constructor.
	 */
	public static class TestApp extends Application {
		/**
		 * Shared between the FX thread, which puts the stage, and the generated main, which takes
		 * it; take blocks until start has run.
		 */
		public static final BlockingQueue<Stage> stageQueue = new LinkedBlockingQueue<>();

		@Override
		public void start(Stage primaryStage) throws Exception {
			// Runs on the FX application thread; the stage is only enqueued here and is shown
			// later by setRoot.
			stageQueue.add(primaryStage);
		}

		/**
		 * Touches the Stage, so it must run on the FX thread, which the generated
		 * Platform.runLater call ensures.
		 */
		public static void setRoot(Stage stage, Parent root) {
			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.show();
		}
	}
}
