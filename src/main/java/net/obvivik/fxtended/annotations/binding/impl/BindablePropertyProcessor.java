/*
 * Turns each field annotated with BindableProperty into a JavaFX property during Xtend's
 * active-annotation processing. doTransform receives all such fields at once and calls transform
 * for each one. transform checks the pseudo-class and styleable settings, picks the property
 * classes, has AccessorsHelper add the property and its accessors, and then removes the field. For
 * a styleable field it also adds a static CssMetaData constant and returns that constant's name.
 * doTransform gathers these names in two maps keyed by declaring class and adds the CSS list and
 * its methods once per class, after all the fields are done.
 */
package net.obvivik.fxtended.annotations.binding.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import javafx.css.CssMetaData;
import javafx.scene.layout.Region;

import net.obvivik.fxtended.annotations.binding.BindableProperty;
import net.obvivik.fxtended.annotations.binding.CheckFXThread;
import net.obvivik.fxtended.annotations.binding.Invalidated;
import net.obvivik.fxtended.annotations.binding.Lazy;
import net.obvivik.fxtended.annotations.binding.PseudoClass;
import net.obvivik.fxtended.annotations.binding.ReadOnly;
import net.obvivik.fxtended.annotations.binding.Styleable;
import net.obvivik.fxtended.annotations.css.impl.PseudoClassProcessor;

import org.eclipse.xtend.lib.macro.AbstractFieldProcessor;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.AnnotationReference;
import org.eclipse.xtend.lib.macro.declaration.MutableClassDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableFieldDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableTypeDeclaration;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * Replaces each field annotated with {@link BindableProperty} by a JavaFX property of the same name
 * with getter, setter and {@code xxxProperty()} accessor, built through {@link AccessorsHelper}.
 * The field's modifiers ({@link ReadOnly}, {@link Lazy}, {@link Invalidated}, {@link PseudoClass},
 * {@link CheckFXThread}, {@link Styleable}) are handed on to it. A class with styleable fields gains
 * {@code getClassCssMetaData()}, one {@code getCssMetaData()} and, if it is a {@link Region}, the user-agent stylesheet named by its
 * {@code getFullQualifiedName()}.
 */
public class BindablePropertyProcessor extends AbstractFieldProcessor {

	/**
	 * Accepts a plain name that starts with a letter and continues with letters, digits or
	 * hyphens, or such a name wrapped in braces. The brace form points to a getter made by
	 * PseudoClassProcessor. For example, "on" and "{big-one}" match, but "1st", "a b" and "{open"
	 * do not.
	 */
	private static final Pattern PSEUDO_CLASS_NAME = Pattern
			.compile("[a-zA-Z]+[a-zA-Z\\-0-9]*|\\{[a-zA-Z]+[a-zA-Z\\-0-9]*\\}");

	/**
	 * Takes the whole list of fields rather than one at a time, so each class gets a single CSS
	 * list and a single pair of methods however many styleable fields it has.
	 */
	@Override
	public void doTransform(List<? extends MutableFieldDeclaration> fields, @Extension TransformationContext context) {
		// For each class with styleable fields: the names of their CssMetaData, and whether the list
		// is built lazily.
		final Map<MutableTypeDeclaration, StringJoiner> styleables = new LinkedHashMap<>();
		// A class's list is lazy if any of its styleable fields is Lazy; lazy values are ORed
		// across the fields.
		final Map<MutableTypeDeclaration, Boolean> lazyLists = new LinkedHashMap<>();
		for (MutableFieldDeclaration field : fields) {
			final MutableTypeDeclaration clazz = field.getDeclaringType();
			// Read here, before transform removes the field.
			final boolean lazy = has(field, Lazy.class, context);
			final String cssMetaData = transform(field, context);
			if (cssMetaData != null) {
				// Collects constant names in field order, for example "ON, BIG". They become the
				// arguments of Stream.of in the list initializer.
				styleables.computeIfAbsent(clazz, c -> new StringJoiner(", ")).add(cssMetaData);
				lazyLists.merge(clazz, lazy, Boolean::logicalOr);
			}
		}
		// The LinkedHashMap keeps the order in which each class showed its first styleable field.
		styleables.forEach((clazz, names) -> addCssMetaDataList(clazz, names.toString(), lazyLists.get(clazz), context));
	}

	/**
	 * Turns the field into a property and removes it.
	 *
	 * @return the name of the field's CssMetaData if it is styleable, else null
	 */
	private String transform(final MutableFieldDeclaration field, @Extension final TransformationContext context) {
		final AccessorsHelper helper = new AccessorsHelper(context);
		final MutableTypeDeclaration clazz = field.getDeclaringType();
		final AnnotationReference annotation = field.findAnnotation(context.findTypeGlobally(BindableProperty.class));

		// value() names the held type where Xtend infers the field's type.
		final TypeReference value = annotation.getClassValue("value");
		// Object in value() means no type was given, so the field keeps its declared type. With
		// "@BindableProperty(Integer) var count = 5", the field is typed Integer.
		if (!value.equals(context.getObject())) {
			field.setType(value);
		}
		final TypeReference fieldType = field.getType();
		// Primitives are matched through their wrappers, so int gives INTEGER. Any type that is
		// not boolean, a number or String gives OBJECT.
		final PropertyType kind = new TypeHelper(context).findType(fieldType);
		final String fieldName = field.getSimpleName();

		String pseudoClassName = null;
		final AnnotationReference pseudoClass = field.findAnnotation(context.findTypeGlobally(PseudoClass.class));
		if (pseudoClass != null) {
			final String name = pseudoClass.getStringValue("value");
			if (!PSEUDO_CLASS_NAME.matcher(name).matches()) {
				context.addError(pseudoClass, "Invalid pseudo-class '" + name
						+ "': expected [a-zA-Z]+[a-zA-Z\\-0-9]* or such a name wrapped in {}.");
				// Returning null after an error leaves the field in place and adds no members.
				return null;
			}
			// "{big-one}" becomes the call "getBigOne()", which exists only if the class has that
			// pseudo-class getter. "on" becomes javafx.css.PseudoClass.getPseudoClass("on").
			pseudoClassName = name.startsWith("{")
					? PseudoClassProcessor.getterName(name.substring(1, name.length() - 1)) + "()"
					: javafx.css.PseudoClass.class.getName() + ".getPseudoClass(\"" + name + "\")";
		}

		final AnnotationReference styleable = field.findAnnotation(context.findTypeGlobally(Styleable.class));
		// Only OBJECT has no StyleConverter, so only object-typed fields are rejected here.
		if (styleable != null && kind.converter == null) {
			context.addError(styleable, "Only boolean, number and String properties can be styleable.");
			return null;
		}

		final AnnotationReference invalidated = field.findAnnotation(context.findTypeGlobally(Invalidated.class));
		final String handler = invalidated == null ? null : invalidated.getStringValue("value");
		// True only when the class declares a method with the handler's name and exactly one
		// parameter. For example, titled(String) gets the new value and touched() is called
		// without it. With no Invalidated, handler is null, nothing matches, and the result is
		// false.
		final boolean handlerTakesValue = IterableExtensions.exists(clazz.getDeclaredMethods(),
				m -> m.getSimpleName().equals(handler) && IterableExtensions.size(m.getParameters()) == 1);

		final boolean readOnly = has(field, ReadOnly.class, context);
		// A styleable property is created eagerly: its CssMetaData needs it, and Lazy only defers the
		// class's list of CssMetaData.
		final boolean lazy = has(field, Lazy.class, context) && styleable == null;
		final boolean synchronize = annotation.getBooleanValue("synchronize");
		final boolean isStatic = field.isStatic();
		final String doc = field.getDocComment();
		// The initializer's source text, or "" when there is none. An empty value makes the CSS
		// default come from getDefaultValue.
		final String initialValue = field.getInitializer() == null ? "" : field.getInitializer().toString();
		// Named, for example, "_level"; it holds the value until a lazy property is first created.
		final String lazyDelegateName = "_" + fieldName;

		// Only object properties are generic: a Date field becomes SimpleObjectProperty<Date>,
		// with primitives boxed.
		final TypeReference[] typeArguments = kind == PropertyType.OBJECT
				? new TypeReference[] { fieldType.getWrapperIfPrimitive() }
				: new TypeReference[0];
		// ReadOnly wins over Styleable. For example, "@ReadOnly int votes" gives
		// ReadOnlyIntegerWrapper with the public type ReadOnlyIntegerProperty. "String title"
		// gives SimpleStringProperty with StringProperty. A styleable boolean gives
		// javafx.css.SimpleStyleableBooleanProperty.
		final String implName = readOnly ? "javafx.beans.property.ReadOnly" + kind.typeName + "Wrapper"
				: styleable != null ? "javafx.css.SimpleStyleable" + kind.typeName + "Property"
						: "javafx.beans.property.Simple" + kind.typeName + "Property";
		final TypeReference implType = context.newTypeReference(implName, typeArguments);
		final TypeReference publicType = context.newTypeReference(
				"javafx.beans.property." + (readOnly ? "ReadOnly" : "") + kind.typeName + "Property", typeArguments);

		if (lazy) {
			helper.addLazyDelegate(clazz, lazyDelegateName, fieldType, field);
		}
		helper.addProperty(clazz, fieldName, fieldName, readOnly, styleable != null, pseudoClassName, implType,
				publicType, lazy, initialValue, isStatic, doc, field, handler, handlerTakesValue,
				has(field, CheckFXThread.class, context));
		// A getter or setter the class already declares is kept and not generated again.
		if (!helper.hasGetter(clazz, field)) {
			helper.addGetter(clazz, field, fieldName, fieldType, lazy, fieldName, lazyDelegateName, isStatic, doc,
					synchronize);
		}
		if (!helper.hasSetter(clazz, field)) {
			helper.addSetter(clazz, fieldName, readOnly, lazy, fieldName, lazyDelegateName, fieldType, isStatic, doc,
					synchronize);
		}
		helper.addPropertyAccessor(clazz, fieldName, publicType, lazy, fieldName, implType, lazyDelegateName,
				readOnly, isStatic);

		// The field is removed only after every helper call has read its type, initializer, doc
		// comment and annotations.
		field.remove();
		if (styleable == null) {
			return null;
		}
		// Locale.US keeps the constant's name the same under any default locale. For example,
		// "level" becomes "LEVEL".
		final String cssMetaData = fieldName.toUpperCase(Locale.US);
		addCssMetaData(clazz, cssMetaData, fieldName, styleable.getStringValue("value"), kind,
				initialValue.isEmpty() ? helper.getDefaultValue(fieldType) : initialValue, context);
		return cssMetaData;
	}

	/**
	 * Builds the type List<CssMetaData<? extends Styleable, ?>>, which the field and both methods
	 * use.
	 */
	private TypeReference cssList(final TransformationContext context) {
		return context.getList(context.newTypeReference(CssMetaData.class,
				context.newWildcardTypeReference(context.newTypeReference(javafx.css.Styleable.class)),
				context.newWildcardTypeReference()));
	}

	private boolean has(final MutableFieldDeclaration field, final Class<?> annotation,
			final TransformationContext context) {
		return field.findAnnotation(context.findTypeGlobally(annotation)) != null;
	}

	/**
	 * Adds the static CssMetaData through which CSS sets the property while it is not bound.
	 */
	private void addCssMetaData(final MutableTypeDeclaration clazz, final String name, final String propertyName,
			final String cssName, final PropertyType kind, final String defaultValue,
			final TransformationContext context) {
		final String node = clazz.getSimpleName();
		final String styleableProperty = "javafx.css.StyleableProperty<java.lang." + kind.cssType + ">";
		final StringConcatenation body = new StringConcatenation();
		// cssName is the Styleable annotation's value. The generic arguments are the class itself
		// and the CSS value type; all four number kinds share Number and the size converter.
		body.append("new javafx.css.CssMetaData<" + node + ", java.lang." + kind.cssType + ">(\"" + cssName
				+ "\", javafx.css.StyleConverter." + kind.converter + "(), " + defaultValue + ") {");
		body.newLine();
		body.append("	@Override public boolean isSettable(" + node + " node) {");
		body.newLine();
		// While the property is bound, CSS may not set it, so a binding is never overwritten by a
		// stylesheet.
		body.append("		return !node." + propertyName + ".isBound();");
		body.newLine();
		body.append("	}");
		body.newLine();
		body.append("	@Override public " + styleableProperty + " getStyleableProperty(" + node + " node) {");
		body.newLine();
		// The cast holds because a styleable, non-read-only field was built as a SimpleStyleable
		// property. The anonymous class sits inside the node's class, so it can read the private
		// property field.
		body.append("		return (" + styleableProperty + ") node." + propertyName + ";");
		body.newLine();
		body.append("	}");
		body.newLine();
		body.append("}");
		final String initializer = body.toString();
		clazz.addField(name, f -> {
			f.setVisibility(Visibility.PRIVATE);
			f.setStatic(true);
			f.setFinal(true);
			f.setType(context.newTypeReference(CssMetaData.class, context.newTypeReference(clazz),
					context.newTypeReference("java.lang." + kind.cssType)));
			f.setInitializer(c -> initializer);
		});
	}

	/**
	 * Adds the list of the superclass's CssMetaData plus the class's own, built at class
	 * initialisation or, if lazy, at the first call of the static {@code getClassCssMetaData()} that
	 * returns it, as {@code getCssMetaData()} does.
	 */
	private void addCssMetaDataList(final MutableTypeDeclaration clazz, final String names, final boolean lazy,
			@Extension final TransformationContext context) {
		// The superclass must provide a static getClassCssMetaData(). With "extends Pane", this
		// calls javafx.scene.layout.Pane.getClassCssMetaData().
		final String superClass = ((MutableClassDeclaration) clazz).getExtendedClass().getType().getQualifiedName();
		// The superclass entries come first, then the class's own constants in field order,
		// wrapped as an unmodifiable list.
		final String list = "java.util.Collections.unmodifiableList(java.util.stream.Stream.concat(" + superClass
				+ ".getClassCssMetaData().stream(), java.util.stream.Stream.<javafx.css.CssMetaData<? extends javafx.css.Styleable, ?>>of("
				+ names + ")).collect(java.util.stream.Collectors.toList()))";
		clazz.addField("STYLEABLES", f -> {
			f.setVisibility(Visibility.PRIVATE);
			f.setStatic(true);
			// A lazy list cannot be final, because getClassCssMetaData assigns it on the first
			// call.
			f.setFinal(!lazy);
			f.setType(cssList(context));
			if (!lazy) {
				f.setInitializer(c -> list);
			}
		});
		clazz.addMethod("getClassCssMetaData", m -> {
			m.setStatic(true);
			m.setReturnType(cssList(context));
			m.setBody(c -> (lazy ? "if (STYLEABLES == null) {\n	STYLEABLES = " + list + ";\n}\n" : "")
					+ "return STYLEABLES;");
		});
		clazz.addMethod("getCssMetaData", m -> {
			m.addAnnotation(context.newAnnotationReference(Override.class));
			m.setReturnType(cssList(context));
			m.setBody(c -> "return getClassCssMetaData();");
		});
		// The stylesheet method is added only for Region subclasses.
		if (context.newTypeReference(Region.class).isAssignableFrom(context.newTypeReference(clazz))) {
			clazz.addMethod("getUserAgentStylesheet", m -> {
				m.addAnnotation(context.newAnnotationReference(Override.class));
				m.setReturnType(context.getString());
				// The path is absolute from the classpath root: a returned "a.b.C" is looked up as
				// "/a/b/C.css". The method returns null when no such resource exists.
				m.setBody(c -> "java.net.URL css = " + clazz.getSimpleName()
						+ ".class.getResource(\"/\" + getFullQualifiedName().replace('.', '/') + \".css\");\n"
						+ "return css == null ? null : css.toExternalForm();");
			});
		}
	}
}
