/*
 * Rewrites each annotated method of a class derived from JavaFX Node so that it fails fast when
 * called off the FX application thread while the node is in a scene. doTransform hands each
 * non-null member to transform, which dispatches on the runtime type to one of the two _transform
 * overloads; only methods are changed. For a method, the original body moves into a new private
 * final method with an unused underscore-prefixed name. The original body is replaced by generated
 * Java that runs the thread check from threadCheck and then delegates to that method. Classes not
 * derived from Node and methods with inferred return types get a warning and are left unchanged.
 */
package net.obvivik.fxtended.annotations.binding.impl;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;

import net.obvivik.fxtended.annotations.binding.CheckFXThread;
import net.obvivik.fxtended.annotations.binding.TestCheckFXThread;

import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.TransformationParticipant;
import org.eclipse.xtend.lib.macro.declaration.AnnotationReference;
import org.eclipse.xtend.lib.macro.declaration.CompilationStrategy;
import org.eclipse.xtend.lib.macro.declaration.MutableMemberDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableMethodDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableParameterDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableTypeDeclaration;
import org.eclipse.xtend.lib.macro.declaration.Type;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtend.lib.macro.expression.Expression;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

public class CheckFXThreadProcessor implements TransformationParticipant<MutableMemberDeclaration> {
    @Override
    public void doTransform(final List<? extends MutableMemberDeclaration> elements, @Extension final TransformationContext context) {
        // Null entries in the list are skipped, so transform never reaches its
        // IllegalArgumentException branch from here.
        final Consumer<MutableMemberDeclaration> _function = (MutableMemberDeclaration it) -> {
            if (it != null) {
                CheckFXThreadProcessor.this.transform(it, context);
            }
        };
        elements.forEach(_function);
    }
    
    /**
     * Fields, constructors and other non-method members carrying the annotation are left
     * unchanged.
     */
    private void _transform(final MutableMemberDeclaration member, @Extension final TransformationContext context) {
    }
    
    private void _transform(final MutableMethodDeclaration it, @Extension final TransformationContext context) {
        AnnotationReference _findAnnotation = it.findAnnotation(context.findTypeGlobally(TestCheckFXThread.class));
        // System.getProperty returns null when the property is unset, and equalsIgnoreCase(null)
        // is false, so test-annotated methods are processed only when the property is "true" in
        // any letter case.
        if (_findAnnotation != null && !"true".equalsIgnoreCase(System.getProperty("fxtended.compile.check.fx.thread"))) {
            return;
        }
        TypeReference _newTypeReference = context.newTypeReference(Node.class);
        Type _type = _newTypeReference.getType();
        MutableTypeDeclaration _declaringType = it.getDeclaringType();
        // The generated check calls getScene() on the declaring instance, so the declaring type
        // must be Node or a subclass of it.
        if (!_type.isAssignableFrom(_declaringType)) {
            StringConcatenation _builder = new StringConcatenation();
            _builder.append("Annotation ");
            String _simpleName = CheckFXThread.class.getSimpleName();
            _builder.append(_simpleName);
            _builder.append(" has no effect on classes that are not derived from ");
            String _name = Node.class.getName();
            _builder.append(_name);
            context.addWarning(it, _builder.toString());
            return;
        }
        final TypeReference returnType = it.getReturnType();
        // An inferred return type could not be copied onto the generated method, so the method is
        // left as it is and a warning is added.
        if (returnType == null || returnType.isInferred()) {
            StringConcatenation _builder_1 = new StringConcatenation();
            _builder_1.append("Cannot add thread check on Method with inferred return type. Please specify explicit return type!");
            context.addWarning(it, _builder_1.toString());
            return;
        }
        StringConcatenation _builder_2 = new StringConcatenation();
        _builder_2.append("_");
        String _simpleName_1 = it.getSimpleName();
        _builder_2.append(_simpleName_1);
        // Starts from the method name with one underscore, e.g. "update" becomes "_update", or
        // "__update" if "_update" is already declared.
        final String methodName = this.findAvailableName(it, _builder_2.toString());
        final MutableTypeDeclaration type = it.getDeclaringType();
        // The generated private method takes over the original body; the annotated method then delegates to it after the thread check
        final Procedures.Procedure1<MutableMethodDeclaration> _function = (MutableMethodDeclaration m) -> {
            // The copied parameters keep their names and order, so the delegating call built below
            // can pass them through by name.
            m.setVisibility(Visibility.PRIVATE);
            m.setStatic(false);
            m.setFinal(true);
            TypeReference _returnType = it.getReturnType();
            m.setReturnType(_returnType);
            Expression _body = it.getBody();
            m.setBody(_body);
            final Consumer<MutableParameterDeclaration> _function_1 = (MutableParameterDeclaration p) -> {
                String _simpleName_2 = p.getSimpleName();
                TypeReference _type_1 = p.getType();
                m.addParameter(_simpleName_2, _type_1);
            };
            it.getParameters().forEach(_function_1);
        };
        // Adding the method here, before the next element is transformed, lets findAvailableName
        // see it when an overload of the same name comes next.
        type.addMethod(methodName, _function);
        TypeReference _newTypeReference_1 = context.newTypeReference(CheckFXThread.class);
        Type _type_1 = _newTypeReference_1.getType();
        AnnotationReference _findAnnotation_1 = it.findAnnotation(_type_1);
        // A method that carries only TestCheckFXThread takes exception and message from it.
        final AnnotationReference checkAnnotation = _findAnnotation_1 != null ? _findAnnotation_1 : _findAnnotation;
        // The strategy emits the new body as Java source: the thread check, then a call to the
        // generated method with the original arguments.
        final CompilationStrategy _function_1 = (CompilationStrategy.CompilationContext c) -> {
            StringConcatenation _builder_3 = threadCheck(type, checkAnnotation);
            // "return " is prepended only when the return type is neither primitive void nor
            // assignable to Void, so a value-returning method passes on the result of the call.
            if (!Objects.equal(it.getReturnType(), context.getPrimitiveVoid())
                    && !context.newTypeReference(Void.class).isAssignableFrom(it.getReturnType())) {
                _builder_3.append("return ");
            }
            _builder_3.append(methodName);
            _builder_3.append("(");
            Iterable<? extends MutableParameterDeclaration> _parameters = it.getParameters();
            final Functions.Function1<MutableParameterDeclaration, String> _function_2 = (MutableParameterDeclaration it_1) -> {
                return it_1.getSimpleName();
            };
            Iterable<String> _map = IterableExtensions.map(_parameters, _function_2);
            final Functions.Function2<String, String, String> _function_3 = (String p1, String p2) -> {
                StringConcatenation _builder_4 = new StringConcatenation();
                _builder_4.append(p1);
                _builder_4.append(", ");
                _builder_4.append(p2);
                return _builder_4.toString();
            };
            // The names are joined pairwise with ", ", e.g. (a, b, c) gives "a, b" and then "a, b,
            // c".
            String _reduce = IterableExtensions.<String>reduce(_map, _function_3);
            _builder_3.append(_reduce);
            _builder_3.append(");");
            _builder_3.newLineIfNotEmpty();
            return _builder_3;
        };
        it.setBody(_function_1);
        // Making the annotated method final keeps subclasses from overriding it with a version
        // that lacks the check.
        it.setFinal(true);
    }
    
    /**
     * The check that throws the annotation's exception with its message when the node is in a
     * scene and the caller is off the FX application thread.
     */
    static StringConcatenation threadCheck(final MutableTypeDeclaration type, final AnnotationReference checkAnnotation) {
        // Both values come from annotation attributes; the exception must be a type reference and
        // the message is read through toString.
        final TypeReference exceptionType = (TypeReference) checkAnnotation.getValue("exception");
        final String exceptionMessage = checkAnnotation.getValue("message").toString();
        StringConcatenation _builder = new StringConcatenation();
        _builder.append("if(");
        _builder.append(type.getSimpleName());
        // The check throws only when both hold: getScene() is non-null and the current thread is
        // not the FX application thread. A detached node passes on any thread.
        _builder.append(".this.getScene() != null && !");
        _builder.append(Platform.class.getName());
        _builder.append(".isFxApplicationThread()) {");
        _builder.newLineIfNotEmpty();
        _builder.append("\t");
        _builder.append("throw new ");
        // The qualified name, since the generated file need not import the type.
        _builder.append(exceptionType.getName().replace("$", "."), "\t");
        _builder.append("(\"");
        // The message goes into the generated string literal as given and is followed by the
        // current thread's name, e.g. "Wrong thread. Current thread = worker-1".
        _builder.append(exceptionMessage, "\t");
        _builder.append(" Current thread = \" + Thread.currentThread().getName());");
        _builder.newLineIfNotEmpty();
        _builder.append("}");
        _builder.newLine();
        return _builder;
    }

    /**
     * Recurses and adds one more leading underscore each time the candidate matches a method
     * declared in the same type. Overloads update(int) and update(String) therefore get _update
     * and __update. Inherited methods are not checked.
     */
    String findAvailableName(final MutableMethodDeclaration it, final String name) {
      String _xifexpression = null;
      final Functions.Function1<MutableMethodDeclaration, Boolean> _function = (MutableMethodDeclaration m) -> {
        String _simpleName = m.getSimpleName();
        return Boolean.valueOf(Objects.equal(_simpleName, name));
      };
      MutableMethodDeclaration _findFirst = IterableExtensions.findFirst(it.getDeclaringType().getDeclaredMethods(), _function);
      if (_findFirst == null) {
        _xifexpression = name;
      } else {
        StringConcatenation _builder = new StringConcatenation();
        _builder.append("_");
        _builder.append(name);
        _xifexpression = this.findAvailableName(it, _builder.toString());
      }
      return _xifexpression;
    }
    
    /**
     * A manual dispatch: the more specific method overload is chosen by instanceof, any other
     * non-null member goes to the no-op overload, and null throws.
     */
    private void transform(final MutableMemberDeclaration it, final TransformationContext context) {
        if (it instanceof MutableMethodDeclaration) {
            _transform((MutableMethodDeclaration)it, context);
            return;
        } else if (it != null) {
            _transform(it, context);
            return;
        }
        else throw new IllegalArgumentException("Unhandled parameter types: " +
            Arrays.<Object>asList(it, context).toString());
    }
}
