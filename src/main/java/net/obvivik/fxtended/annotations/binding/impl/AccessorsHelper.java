package net.obvivik.fxtended.annotations.binding.impl;

import com.google.common.base.Objects;

import java.util.Locale;

import net.obvivik.fxtended.annotations.binding.BindableProperty;
import net.obvivik.fxtended.annotations.binding.CheckFXThread;

import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.AnnotationReference;
import org.eclipse.xtend.lib.macro.declaration.CompilationStrategy;
import org.eclipse.xtend.lib.macro.declaration.MutableFieldDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableMethodDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableParameterDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableTypeDeclaration;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtend.lib.macro.expression.Expression;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.StringExtensions;

/**
 * Utility methods to help with generating code that creates properties.
 */
public class AccessorsHelper {

    @Extension
    private final TransformationContext context;
    @Extension
    private final TypeHelper typeHelper;

    public AccessorsHelper(final TransformationContext context) {
        this.context = context;
        this.typeHelper = new TypeHelper(context);
    }

    /**
     * @param field
     *            the {@link MutableFieldDeclaration} with the annotation to
     *            process
     * @return true if the property already has a getter
     */
    public boolean hasGetter(final MutableTypeDeclaration clazz, final MutableFieldDeclaration field) {
        // The getter name follows the bean convention: "is" for a boolean property, "get"
        // otherwise. For example, a boolean field "visible" gives "isVisible" and a String field
        // "title" gives "getTitle". Only methods declared directly in clazz are searched, so
        // inherited getters are not found.
        final StringConcatenation _builder = new StringConcatenation();
        final boolean isBoolean = PropertyType.BOOLEAN.equals(this.typeHelper.findType(field.getType()));
        if (isBoolean) {
            _builder.append("is");
        } else {
            _builder.append("get");
        }
        final String _firstUpper = StringExtensions.toFirstUpper(field.getSimpleName());
        _builder.append(_firstUpper);
        final String getterName = _builder.toString();
        // A method counts as a getter only if its name matches exactly and it takes no parameters.
        // An overload with arguments does not block generation.
        int _size = IterableExtensions.size(IterableExtensions.filter(clazz.getDeclaredMethods(),
                it -> {
                    boolean _and = false;
                    String _simpleName = it.getSimpleName();
                    boolean _equals = Objects.equal(_simpleName, getterName);
                    if (!_equals) {
                        _and = false;
                    } else {
                        int _size_1 = IterableExtensions.size(it.getParameters());
                        boolean _equals_1 = (_size_1 == 0);
                        _and = _equals_1;
                    }
                    return Boolean.valueOf(_and);
                }));
        return _size > 0;
    }

    /**
     * @param field
     *            the {@link MutableFieldDeclaration} with the annotation to
     *            process
     * @return true if the property already has a setter
     */
    public boolean hasSetter(final MutableTypeDeclaration clazz, final MutableFieldDeclaration field) {
        // A method counts as a setter only if it is named "set" plus the capitalised field name,
        // takes exactly one parameter, and the field type is assignable from that parameter type.
        // As in hasGetter, only declared methods are searched.
        final StringConcatenation _builder = new StringConcatenation();
        _builder.append("set");
        final String _firstUpper = StringExtensions.toFirstUpper(field.getSimpleName());
        _builder.append(_firstUpper);
        final String setterName = _builder.toString();
        final Function1<MutableMethodDeclaration, Boolean> _function = (MutableMethodDeclaration it) -> {
            boolean _and = false;
            String _simpleName = it.getSimpleName();
            boolean _equals = Objects.equal(_simpleName, setterName);
            if (!_equals) {
                _and = false;
            } else {
                boolean _and_1 = false;
                int _size = IterableExtensions.size(it.getParameters());
                boolean _equals_1 = (_size == 1);
                if (!_equals_1) {
                    _and_1 = false;
                } else {
                    final TypeReference parameterType = ((MutableParameterDeclaration[]) Conversions
                            .unwrapArray(it.getParameters(), MutableParameterDeclaration.class))[0].getType();
                    boolean _isAssignableFrom = field.getType().isAssignableFrom(parameterType);
                    _and_1 = _isAssignableFrom;
                }
                _and = _and_1;
            }
            return Boolean.valueOf(_and);
        };
        int _size = IterableExtensions.size(IterableExtensions.filter(clazz.getDeclaredMethods(),
                _function));
        return _size > 0;
    }

    /**
     * Adds a private delegate field which is used if the other property fields
     * are lazily initialized. This is used to store values that are set before
     * the property needs to be initialised to a default value.
     * 
     * @param field
     *            the {@link MutableFieldDeclaration} with the annotation to
     *            process
     * @param lazyDelegateName
     *            the name of the field to add
     * @param fieldType
     *            the type of the field to add
     * @return the {@link MutableFieldDeclaration} that was added
     */
    public MutableFieldDeclaration addLazyDelegate(final MutableTypeDeclaration clazz,
            final String lazyDelegateName, final TypeReference fieldType, final MutableFieldDeclaration field) {

        // The delegate holds the value while the lazy property field is still null. Its
        // initializer reuses the annotated field's own initializer if it has one, otherwise the
        // type's default literal.
        return clazz.addField(lazyDelegateName, (delegate -> {

            delegate.setType(fieldType);
            delegate.setVisibility(Visibility.PRIVATE);

            final StringConcatenation _builder = new StringConcatenation();
            Object _elvis = null;
            final Expression fieldInitializer = field.getInitializer();
            if (fieldInitializer != null) {
                _elvis = fieldInitializer;
            } else {
                final String _defaultValue = this.getDefaultValue(fieldType);
                _elvis = _defaultValue;
            }
            // The chosen value is appended as source text, so the delegate starts with the same
            // expression the field was written with.
            _builder.append(_elvis);
            final String initializer = _builder.toString();
            // The text is built once during transformation and the strategy only returns it. The
            // strategy's context argument is not used.
            final CompilationStrategy _function = (context) -> initializer;
            delegate.setInitializer(_function);
        }));
    }

    /**
     * @param reference
     *            The type for which to determine the default value
     * @return the default value for a given type
     */
    public String getDefaultValue(final TypeReference reference) {
        // Each return value is a Java source literal to be pasted into generated code, not a
        // runtime value. For example, a primitive long gives "0L". Any reference type, including
        // boxed wrappers such as Integer, gives "null".
        if (Objects.equal(reference, this.context.getPrimitiveBoolean())) {
            return "false";
        } else if (Objects.equal(reference, this.context.getPrimitiveByte())) {
            return "0x00";
        } else if (Objects.equal(reference, this.context.getPrimitiveChar())) {
            return "(char) 0";
        } else if (Objects.equal(reference, this.context.getPrimitiveDouble())) {
            return "0.0";
        } else if (Objects.equal(reference, this.context.getPrimitiveFloat())) {
            return "0.0f";
        } else if (Objects.equal(reference, this.context.getPrimitiveInt())) {
            return "0";
        } else if (Objects.equal(reference, this.context.getPrimitiveLong())) {
            return "0L";
        } else if (Objects.equal(reference, this.context.getPrimitiveShort())) {
            return "0";
        } else {
            return "null";
        }
    }

    /**
     * Adds the property to the annotated class
     * 
     * @param fieldName
     *            The name of the field from which the property was created,
     *            e.g. {@code value}
     * @param propertyName
     *            the name of the property field to create
     * @param readOnly
     *            describes the
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#readOnly()
     *            accessibility of the property}
     * @param styleable
     *            describes the
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#styleable()
     *            css-styleability of the property}
     * @param pseudoClassName
     *            the name of a pseudo-class to add this property to
     * @param implType
     *            the type of the property implementation to create, e.g.
     *            {@code SimpleStringProperty}
     * @param publicType
     *            the type of the property interface to create, e.g.
     *            {@code StringProperty}
     * @param lazy
     *            if {@code true}, the property creation is lazy
     * @param initialValue
     *            the value with which to initialise the property, e.g.
     *            {@code ""}
     * @param isStatic
     *            describes whether the property should be a
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#isStatic()
     *            static property}
     * @param doc
     *            the doc comment to set on the property field
     * @param field
     *            the {@link MutableFieldDeclaration} with the annotation to
     *            process
     * @return the {@link MutableFieldDeclaration} that was added
     */
    public MutableFieldDeclaration addProperty(final MutableTypeDeclaration clazz, final String fieldName,
            final String propertyName, final boolean readOnly, final boolean styleable, final String pseudoClassName,
            final TypeReference implType, final TypeReference publicType, final boolean lazy, final String initialValue,
            final boolean isStatic, final String doc, final MutableFieldDeclaration field, final String invalidatedMethodName, final boolean invalidatedArg, final boolean checkFX) {

        // Read-only properties are stored under the implementation type because the accessor must
        // call getReadOnlyProperty() on it, and that method is not on the public interface.
        return clazz.addField(propertyName, (property -> {
            property.setType((readOnly ? implType : publicType));
            // Only eager properties can be final. A lazy property field stays null until the
            // property accessor assigns it.
            if (!lazy) {
                property.setFinal(true);
            }
            property.setStatic(isStatic);
            property.setVisibility(Visibility.PRIVATE);

            // Lazy properties get no initializer here. They are created on first access in
            // addPropertyAccessor.
            if (!lazy) {

                final StringConcatenation _builder = new StringConcatenation();
                _builder.append("new ");

                // Type names are written in source form: a nested type's binary name such as
                // Outer$Inner becomes Outer.Inner.
                _builder.append(implType.getName().replace("$", "."));
                _builder.append("(");
                final String newStatement = _builder.toString();

                final String cssMetaData;

                // A styleable property takes its CSS metadata as the first constructor argument.
                // That argument references a member named after the field in upper case, for
                // example "value" gives VALUE. Locale.US keeps the upper-casing the same on every
                // system locale.
                if (styleable) {
                    final StringConcatenation _builder_1 = new StringConcatenation();
                    final String _upperCase = fieldName.toUpperCase(Locale.US);
                    _builder_1.append(_upperCase);
                    _builder_1.append(", ");
                    cssMetaData = _builder_1.toString();
                } else {
                    cssMetaData = "";
                }

                // A static property has no instance to refer to, so its bean is null.
                final String bean = isStatic ? "null, " : "this, ";

                final StringConcatenation _builder_2 = new StringConcatenation();
                _builder_2.append("\"");
                _builder_2.append(fieldName);
                _builder_2.append("\"");
                // The comma after the name is written only when an initial value follows. An empty
                // initialValue gives a constructor call ending in the name, e.g. (this, "value").
                if (!initialValue.isEmpty()) {
                    _builder_2.append(", ");
                }
                final String name = _builder_2.toString();

                final StringConcatenation _builder_3 = new StringConcatenation();
                _builder_3.append(initialValue);
                _builder_3.append(")");
                final String init = _builder_3.toString();

                final String checkFXbody;

                // The thread check needs the CheckFXThread annotation on the field, because its
                // "exception" and "message" values are read here.
                if (!checkFX) {

                    checkFXbody = "";

                } else {

                    final AnnotationReference annotation = field
                            .findAnnotation(this.context.newTypeReference(CheckFXThread.class).getType());
                    // The check refers to the declaring type's outer instance because the code
                    // runs inside the anonymous property subclass, where a plain "this" would be
                    // the property.
                    checkFXbody = CheckFXThreadProcessor.threadCheck(field.getDeclaringType(), annotation).toString();
                }

                final String invalidated;

                // The branches are exclusive, and the pseudo-class takes precedence. When
                // pseudoClassName is set, invalidatedMethodName is never called, even if it is
                // given. The thread check, if enabled, runs first in every branch.
                if (pseudoClassName != null) {

                    final StringConcatenation _builder_4 = new StringConcatenation();
                    _builder_4.append("{");
                    _builder_4.newLine();
                    _builder_4.append("	");
                    _builder_4.append("@Override protected void invalidated() {");
                    _builder_4.newLine();
                    _builder_4.append("		");
                    _builder_4.append(checkFXbody, "		");
                    _builder_4.newLineIfNotEmpty();
                    _builder_4.append("		");
                    // The property's current value is passed as the pseudo-class's active flag, so
                    // the pseudo-class follows the property.
                    _builder_4.append("pseudoClassStateChanged(");
                    _builder_4.append(pseudoClassName, "		");
                    _builder_4.append(", get());");
                    _builder_4.newLineIfNotEmpty();
                    _builder_4.append("	");
                    _builder_4.append("}");
                    _builder_4.newLine();
                    _builder_4.append("}");
                    _builder_4.newLine();
                    invalidated = _builder_4.toString();

                } else if (invalidatedMethodName != null) {

                    final StringConcatenation _builder_5 = new StringConcatenation();
                    _builder_5.append("{");
                    _builder_5.newLine();
                    _builder_5.append("	");
                    _builder_5.append("@Override protected void invalidated() {");
                    _builder_5.newLine();
                    _builder_5.append("		");
                    _builder_5.append(checkFXbody, "		");
                    _builder_5.newLineIfNotEmpty();
                    _builder_5.append("		");
                    _builder_5.append(invalidatedMethodName, "		");
                    _builder_5.append("(");
                    // With invalidatedArg the callback receives the new value, otherwise it is
                    // called with no arguments.
                    if (invalidatedArg) {
                        _builder_5.append("get()");
                    }
                    _builder_5.append(");");
                    _builder_5.newLineIfNotEmpty();
                    _builder_5.append("	");
                    _builder_5.append("}");
                    _builder_5.newLine();
                    _builder_5.append("}");
                    _builder_5.newLine();
                    invalidated = _builder_5.toString();

                } else if (checkFX) {

                    final StringConcatenation _builder_5 = new StringConcatenation();
                    _builder_5.append("{");
                    _builder_5.newLine();
                    _builder_5.append("	");
                    _builder_5.append("@Override protected void invalidated() {");
                    _builder_5.newLine();
                    _builder_5.append("		");
                    _builder_5.append(checkFXbody, "		");
                    _builder_5.newLineIfNotEmpty();
                    _builder_5.append("	");
                    _builder_5.append("}");
                    _builder_5.newLine();
                    _builder_5.append("}");
                    _builder_5.newLine();
                    invalidated = _builder_5.toString();

                } else {

                    // With no callback, no pseudo-class and no thread check, no anonymous subclass
                    // is generated and the plain implementation type is instantiated.
                    invalidated = "";

                }

                // The assembled initializer looks like new Impl(CSS_META, this, "name", initial){
                // ...invalidated... }. With fieldName "value", a styleable String property,
                // initial "" and no overrides, it reads new SimpleStyleableStringProperty(VALUE,
                // this, "value", "").
                final CompilationStrategy _function = (context) -> {
                    final StringConcatenation _builder_6 = new StringConcatenation();
                    _builder_6.append(newStatement);
                    _builder_6.append(cssMetaData);
                    _builder_6.append(bean);
                    _builder_6.append(name);
                    _builder_6.append(init);
                    _builder_6.append(invalidated);
                    return _builder_6;
                };
                property.setInitializer(_function);
            }

            // The doc comment is set for both lazy and eager properties.
            property.setDocComment(doc);

            // Only annotations whose type is assignable from BindableProperty are copied onto the
            // generated property field.
            IterableExtensions
                    .filter(field.getAnnotations(),
                            (annotation) -> annotation.getAnnotationTypeDeclaration().isAssignableFrom(
                                    this.context.newTypeReference(BindableProperty.class).getType()))
                    .forEach((annotation) -> {
                        property.addAnnotation(annotation);
                    });
        }));
    }

    /**
     * Adds the getter to the annotated class
     * 
     * @param field
     *            the {@link MutableFieldDeclaration} with the annotation to
     *            process
     * @param fieldName
     *            The name of the field from which the property was created,
     *            e.g. {@code value}
     * @param fieldType
     *            the return type of the getter
     * @param lazy
     *            if {@code true}, the property creation is lazy
     * @param propertyName
     *            the name of the property to create,
     * @param lazyDelegateName
     *            the name of a delegate field in the case that the property is
     *            lazy,
     * @param isStatic
     *            describes whether the property should be a
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#isStatic()
     *            static property}
     * @param synchronize
     *            described whether
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#synchronize()
     *            access to the property should be synchronized}
     * @return the {@link MutableMethodDeclaration} of the getter that was added
     */
    public MutableMethodDeclaration addGetter(final MutableTypeDeclaration clazz, final MutableFieldDeclaration field,
            final String fieldName, final TypeReference fieldType, final boolean lazy, final String propertyName,
            final String lazyDelegateName, final boolean isStatic, final String doc, final boolean synchronize) {

        final StringConcatenation _builder = new StringConcatenation();
        // The prefix depends on the annotated field's type, not on fieldType. This matches the
        // naming rule in hasGetter, so a getter found there is the same one that would be
        // generated here.
        final boolean isBoolean = PropertyType.BOOLEAN.equals(this.typeHelper.findType(field.getType()));
        if (isBoolean) {
            _builder.append("is");
        } else {
            _builder.append("get");
        }
        final String _firstUpper = StringExtensions.toFirstUpper(fieldName);
        _builder.append(_firstUpper);
        return clazz.addMethod(_builder.toString(), method -> {
            method.setReturnType(fieldType);
            method.setFinal(true);
            method.setStatic(isStatic);
            method.setSynchronized(synchronize);
            // While the property is still null, reads come from the delegate, so reading a value
            // never forces the property to be created.
            if (lazy) {

                final StringConcatenation bodyBuilder = new StringConcatenation();

                bodyBuilder.append("if(");
                bodyBuilder.append(propertyName);
                bodyBuilder.append(" == null) {");
                bodyBuilder.newLineIfNotEmpty();
                bodyBuilder.append("  ");
                bodyBuilder.append("return ");
                bodyBuilder.append(lazyDelegateName, "  ");
                bodyBuilder.append(";");
                bodyBuilder.newLineIfNotEmpty();
                bodyBuilder.append("} else {");
                bodyBuilder.newLine();
                bodyBuilder.append("  ");
                bodyBuilder.append("return this.");
                bodyBuilder.append(propertyName, "  ");
                bodyBuilder.append(".get();");
                bodyBuilder.newLineIfNotEmpty();
                bodyBuilder.append("}");
                bodyBuilder.newLine();

                final String body = bodyBuilder.toString();

                method.setBody((argument) -> {
                    return body;
                });

            } else {

                final StringConcatenation bodyBuilder = new StringConcatenation();

                bodyBuilder.append("return ");
                bodyBuilder.append(propertyName);
                bodyBuilder.append(".get();");

                final String body = bodyBuilder.toString();

                method.setBody((argument) -> {
                    return body;
                });
            }
        });
    }

    /**
     * Adds the setter to the annotated class
     * 
     * @param fieldName
     *            The name of the field from which the property was created,
     *            e.g. {@code value}
     * @param readOnly
     *            describes the
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#readOnly()
     *            accessibility of the property}
     * @param lazy
     *            if {@code true}, the property creation is lazy
     * @param propertyName
     *            the name of the property to create
     * @param lazyDelegateName
     *            the name of a delegate field in the case that the property is
     *            lazy,
     * @param fieldType
     *            the parameter type of the setter
     * @param isStatic
     *            describes whether the property should be a
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#isStatic()
     *            static property}
     * @param synchronize
     *            described whether
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#synchronize()
     *            access to the property should be synchronized}
     * @return the {@link MutableMethodDeclaration} of the setter that was added
     */
    public MutableMethodDeclaration addSetter(final MutableTypeDeclaration clazz, final String fieldName,
            final boolean readOnly, final boolean lazy, final String propertyName, final String lazyDelegateName,
            final TypeReference fieldType, final boolean isStatic, final String doc, final boolean synchronize) {

        final StringConcatenation _builder = new StringConcatenation();
        _builder.append("set");
        final String _firstUpper = StringExtensions.toFirstUpper(fieldName);
        _builder.append(_firstUpper);
        return clazz.addMethod(_builder.toString(), method -> {
            // A read-only property still gets a setter, but it is private, so only the declaring
            // class can change the value.
            if (readOnly) {
                method.setVisibility(Visibility.PRIVATE);
            }
            method.setFinal(true);
            method.setStatic(isStatic);
            method.setSynchronized(synchronize);
            // Before the property exists, writes go to the delegate. The property accessor later
            // uses the delegate's value as the property's initial value, so writes made earlier
            // are kept.
            if (lazy) {

                final StringConcatenation bodyBuilder = new StringConcatenation();

                bodyBuilder.append("if(");
                bodyBuilder.append(propertyName);
                bodyBuilder.append(" == null) {");
                bodyBuilder.newLineIfNotEmpty();
                bodyBuilder.append("  ");
                bodyBuilder.append(lazyDelegateName, "  ");
                bodyBuilder.append(" = value;");
                bodyBuilder.newLineIfNotEmpty();
                bodyBuilder.append("} else {");
                bodyBuilder.newLine();
                bodyBuilder.append("  ");
                bodyBuilder.append("this.");
                bodyBuilder.append(propertyName, "  ");
                bodyBuilder.append(".set(value);");
                bodyBuilder.newLineIfNotEmpty();
                bodyBuilder.append("}");
                bodyBuilder.newLine();

                final String body = bodyBuilder.toString();

                method.setBody((argument) -> {
                    return body;
                });

            } else {

                final StringConcatenation bodyBuilder = new StringConcatenation();

                bodyBuilder.append(propertyName);
                bodyBuilder.append(".set(value);");

                final String body = bodyBuilder.toString();

                method.setBody((argument) -> {
                    return body;
                });
            }
            // The generated bodies refer to the parameter by the name "value", so renaming it here
            // requires changing those bodies as well.
            method.addParameter("value", fieldType);
        });
    }

    /**
     * Adds a property accessor for the property that was created out of the
     * annotated field
     * 
     * @param fieldName
     *            The name of the field from which the property was created,
     *            e.g. {@code value}
     * @param publicType
     *            the type of the property interface to create, e.g.
     *            {@code StringProperty}
     * @param lazy
     *            if {@code true}, the property creation is lazy
     * @param propertyName
     *            the name of the property to create
     * @param implType
     *            the type of the property implementation to create, e.g.
     *            {@code SimpleStringProperty}
     * @param lazyDelegateName
     *            the name of a delegate field in the case that the property is
     *            lazy,
     * @param readOnly
     *            describes the
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#readOnly()
     *            accessibility of the property}
     * @param isStatic
     *            describes whether the property should be a
     *            {@link net.obvivik.fxtended.annotations.binding.BindableProperty#isStatic()
     *            static property}
     * @return the {@link MutableMethodDeclaration} that was added
     */
    public MutableMethodDeclaration addPropertyAccessor(final MutableTypeDeclaration clazz, final String fieldName,
            final TypeReference publicType, final boolean lazy, final String propertyName,
            final TypeReference implType, final String lazyDelegateName, final boolean readOnly, final boolean isStatic) {

        // For read-only properties, callers get only the read-only view from the wrapper, so they
        // can observe the value but cannot set it.
        final String propertyRef;

        if (readOnly) {

            final StringConcatenation refBuilder = new StringConcatenation();
            refBuilder.append(propertyName);
            refBuilder.append(".getReadOnlyProperty()");
            propertyRef = refBuilder.toString();

        } else {

            propertyRef = propertyName;
        }

        // The accessor is named after the field plus "Property", for example "value" gives
        // "valueProperty".
        final StringConcatenation _builder = new StringConcatenation();
        _builder.append(fieldName);
        _builder.append("Property");
        return clazz.addMethod(_builder.toString(), method -> {
            method.setReturnType(publicType);
            method.setFinal(true);
            method.setStatic(isStatic);
            if (lazy) {

                final StringConcatenation bodyBuilder = new StringConcatenation();

                // The first call creates the property with the delegate's current value. From then
                // on the getter and setter use the property, because the field is no longer null.
                bodyBuilder.append("if(");
                bodyBuilder.append(propertyName);
                bodyBuilder.append(" == null) {");
                bodyBuilder.newLineIfNotEmpty();
                bodyBuilder.append("  ");
                bodyBuilder.append(propertyName, "  ");
                bodyBuilder.append(" = new ");
                bodyBuilder.append(implType.getName().replace("$", "."), "  ");
                bodyBuilder.append("(");
                bodyBuilder.append(lazyDelegateName, "  ");
                bodyBuilder.append(");");
                bodyBuilder.newLineIfNotEmpty();
                bodyBuilder.append("}");
                bodyBuilder.newLine();
                bodyBuilder.append("return ");
                bodyBuilder.append(propertyRef);
                bodyBuilder.append(";");
                bodyBuilder.newLineIfNotEmpty();

                final String body = bodyBuilder.toString();

                method.setBody((argument) -> {
                    return body;
                });

            } else {

                final StringConcatenation bodyBuilder = new StringConcatenation();

                bodyBuilder.append("return ");
                bodyBuilder.append(propertyRef);
                bodyBuilder.append(";");

                final String body = bodyBuilder.toString();

                method.setBody((argument) -> {
                    return body;
                });
            }
        });
    }
}
