/*
 * Expands the FXMLRoot active annotation on a class so that constructing it loads an FXML file,
 * with the instance as both root and controller. doTransform first generates the no-arg
 * constructor. It then adds Initializable to the implemented interfaces if it is absent, and adds
 * an empty initialize(URL, ResourceBundle) when none is declared or inherited.
 * generateConstructors reports hand-written no-arg constructors as errors and warns about other
 * constructors whose body lacks this(). constructorBody emits the loading code, and completePath
 * turns the annotation value into the resource name it looks up.
 */
package net.obvivik.fxtended.annotations.layout.impl;

import com.google.common.collect.Iterables;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;

import net.obvivik.fxtended.annotations.layout.FXMLRoot;

import org.eclipse.xtend.lib.macro.AbstractClassProcessor;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.AnnotationReference;
import org.eclipse.xtend.lib.macro.declaration.CompilationStrategy;
import org.eclipse.xtend.lib.macro.declaration.MutableClassDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableConstructorDeclaration;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

public class FXMLRootProcessor extends AbstractClassProcessor {

	@Override
	public void doTransform(MutableClassDeclaration clazz, @Extension TransformationContext context) {
		
		generateConstructors(clazz, context);
		
		// Compares type references, so an Initializable already listed is not added twice.
		boolean contains = IterableExtensions
				.toList(clazz.getImplementedInterfaces())
				.contains(context.newTypeReference(Initializable.class));
		
		if(!contains) {
			Iterable<? extends TypeReference> implementedInterfaces = clazz.getImplementedInterfaces();
			TypeReference initializableReference = context.newTypeReference(Initializable.class);
			// Existing interfaces keep their order, and Initializable is appended last.
			Iterable<TypeReference> allInterfaces = Iterables.concat(implementedInterfaces, Collections.unmodifiableList(CollectionLiterals.<TypeReference>newArrayList(initializableReference)));
			clazz.setImplementedInterfaces(allInterfaces);
		}
		
		// A class that neither writes initialize nor inherits it from an Initializable superclass
		// gets an empty one.
		TypeReference url = context.newTypeReference(URL.class);
		TypeReference resourceBundle = context.newTypeReference(ResourceBundle.class);
		boolean hasInitialize = context.newTypeReference(Initializable.class).isAssignableFrom(clazz.getExtendedClass())
				|| clazz.findDeclaredMethod("initialize", url, resourceBundle) != null;
		if(!hasInitialize) {
			clazz.addMethod("initialize", it -> {
				it.addParameter("location", url);
				it.addParameter("resources", resourceBundle);
				// The body is empty, so the added method only satisfies the interface.
				it.setBody(ctx -> "");
			});
		}
		
	}

	private void generateConstructors(final MutableClassDeclaration clazz, @Extension final TransformationContext context) {

		// Keeps only the constructors written in the source, leaving out those generated by this
		// or other processors.
		final Functions.Function1<MutableConstructorDeclaration, Boolean> _function = (MutableConstructorDeclaration it) -> {
			return Boolean.valueOf(context.isThePrimaryGeneratedJavaElement(it));
		};
		final Iterable<? extends MutableConstructorDeclaration> explicitConstructors = IterableExtensions
				.filter(clazz.getDeclaredConstructors(), _function);

		final Functions.Function1<MutableConstructorDeclaration, Boolean> _function_1 = (MutableConstructorDeclaration it) -> {
			int _size = IterableExtensions.size(it.getParameters());
			return Boolean.valueOf(_size == 0);
		};
		final Iterable<? extends MutableConstructorDeclaration> noArgConstructors = IterableExtensions
				.filter(explicitConstructors, _function_1);

		// A constructor is added only when the source has no no-arg constructor. In this branch
		// the no-arg count is zero, so the flag is true whenever any other constructor exists. The
		// generated constructor is then private and reachable through this(); with no constructors
		// at all, it is public.
		if (IterableExtensions.size(noArgConstructors) == 0) {

			this.addConstructor(clazz, context,
					IterableExtensions.size(explicitConstructors) != IterableExtensions.size(noArgConstructors));

		} else {

			final Consumer<MutableConstructorDeclaration> _function_2 = (MutableConstructorDeclaration it) -> {
				StringConcatenation _builder = new StringConcatenation();
				_builder.append("Constructor will be generated automatically! Use 'initialize()' method for customized initialization. ");
				context.addError(it, _builder.toString());
			};
			// Each hand-written no-arg constructor gets an error, and no replacement is generated
			// for it.
			noArgConstructors.forEach(_function_2);

		}

		final List<? extends MutableConstructorDeclaration> _list = IterableExtensions.toList(explicitConstructors);
		final Procedures.Procedure1<List<? extends MutableConstructorDeclaration>> _function_3 = (
				List<? extends MutableConstructorDeclaration> it) -> {
			// Works on a copy, so only the constructors with parameters are checked. The check is
			// a plain text search of each body for this().
			it.removeAll(IterableExtensions.toList(noArgConstructors));

			final Consumer<MutableConstructorDeclaration> _function_4 = (MutableConstructorDeclaration it_1) -> {

				if (!it_1.getBody().toString().contains("this()")) {
					StringConcatenation _builder = new StringConcatenation();
					_builder.append("Constructor does not explicitly call 'this()'. No FXML will content be loaded!");
					context.addWarning(it_1, _builder.toString());
				}
			};
			it.forEach(_function_4);
		};
		// operator_doubleArrow applies the procedure to the list and returns it; the returned list
		// is not used.
		ObjectExtensions.<List<? extends MutableConstructorDeclaration>>operator_doubleArrow(_list, _function_3);
	}

	private void addConstructor(final MutableClassDeclaration clazz, @Extension final TransformationContext context,
			final boolean privateConstructor) {

		final Procedures.Procedure1<MutableConstructorDeclaration> _function = (MutableConstructorDeclaration it) -> {
			// Reads the annotation value while generating. An unset value gives the default empty
			// string, which completePath turns into the class's simple name plus .fxml.
			AnnotationReference annotation = clazz
					.findAnnotation(context.newTypeReference(FXMLRoot.class).getType());
			String path = annotation.getStringValue("value");
			CompilationStrategy _constructorBody = this.constructorBody(clazz, path, context);
			it.setBody(_constructorBody);
			Visibility _xifexpression = null;
			if (privateConstructor) {
				_xifexpression = Visibility.PRIVATE;
			} else {
				_xifexpression = Visibility.PUBLIC;
			}
			it.setVisibility(_xifexpression);
		};

		clazz.addConstructor(_function);

	}

	private CompilationStrategy constructorBody(final MutableClassDeclaration clazz, final String path,
			@Extension final TransformationContext context) {
		// The emitted code uses fully qualified names for FXMLLoader, URL and
		// IllegalStateException, so the generated class needs no added imports. The resource is
		// looked up relative to the class through Class.getResource. A missing file throws
		// IllegalStateException at construction, while an IOException during load is only printed
		// and the constructor still returns.
		CompilationStrategy _function = (CompilationStrategy.CompilationContext ctx) -> {
			StringConcatenation _builder = new StringConcatenation();
			String _name = FXMLLoader.class.getName();
			_builder.append(_name);
			_builder.append(" loader = new ");
			String _name_1 = FXMLLoader.class.getName();
			_builder.append(_name_1);
			_builder.append("();");
			_builder.newLineIfNotEmpty();
			_builder.newLine();
			String _name_2 = URL.class.getName();
			_builder.append(_name_2);
			_builder.append(" location = ");
			String _simpleName = clazz.getSimpleName();
			_builder.append(_simpleName);
			_builder.append(".class.getResource(\"");
			String _completePath = this.completePath(clazz, path);
			_builder.append(_completePath);
			_builder.append("\");");
			_builder.newLineIfNotEmpty();
			_builder.newLine();
			_builder.append("if(location == null) {");
			_builder.newLine();
			_builder.append("	");
			_builder.append("throw new ");
			String _name_3 = IllegalStateException.class.getName();
			_builder.append(_name_3, "	");
			_builder.append("(\"Cannot find FXML file \'");
			_builder.append(_completePath, "	");
			_builder.append("\'!\");");
			_builder.newLineIfNotEmpty();
			_builder.append("}");
			_builder.newLine();
			_builder.newLine();
			_builder.append("loader.setLocation(location);");
			_builder.newLine();
			// Root and controller are both the new instance, so FXML handlers and injected fields
			// resolve against this object, and FXMLLoader calls its initialize after loading.
			_builder.append("loader.setRoot(this);");
			_builder.newLine();
			_builder.append("loader.setController(this);");
			_builder.newLine();
			_builder.newLine();
			_builder.append("try{");
			_builder.newLine();
			_builder.append("	");
			_builder.append("loader.load();");
			_builder.newLine();
			_builder.append("} catch(java.io.IOException e) {");
			_builder.newLine();
			_builder.append("	");
			_builder.append("System.err.println(\"Error loading FXML file \'");
			_builder.append(_completePath, "	");
			_builder.append("\':\");");
			_builder.newLineIfNotEmpty();
			_builder.append("	");
			_builder.append("e.printStackTrace();");
			_builder.newLine();
			_builder.append("}");
			_builder.newLine();
			return _builder;
		};
		return _function;
	}

	/**
	 * A blank path becomes the class's simple name plus .fxml, for example SimpleEntry.fxml. Other
	 * paths keep a .fxml or .xml ending in any letter case, so Main.XML stays as it is; otherwise
	 * .fxml is appended, so views/Main becomes views/Main.fxml.
	 */
	private String completePath(final MutableClassDeclaration clazz, final String path) {

		String _xifexpression = null;

		boolean _isEmpty = path.trim().isEmpty();
		if (_isEmpty) {

			StringConcatenation _builder = new StringConcatenation();
			String _simpleName = clazz.getSimpleName();
			_builder.append(_simpleName);
			_builder.append(".fxml");
			_xifexpression = _builder.toString();

		} else {

			String _xifexpression_1 = null;
			if ((!(path.toLowerCase(Locale.US).endsWith(".fxml") || path.toLowerCase(Locale.US).endsWith(".xml")))) {

				StringConcatenation _builder_1 = new StringConcatenation();
				_builder_1.append(path);
				_builder_1.append(".fxml");
				_xifexpression_1 = _builder_1.toString();

			} else {

				_xifexpression_1 = path;

			}
			_xifexpression = _xifexpression_1;

		}
		return _xifexpression;
	}
}
