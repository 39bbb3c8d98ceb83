/*
 * Expands the Synchronized active annotation on a method during Xtend compilation. With a blank
 * field name the method is simply marked synchronized. With a field name, the original body moves
 * into a new private helper, and the annotated method's body becomes a block synchronized on that
 * field that calls the helper with the same arguments. enhanceMethodName picks a helper name not
 * yet declared in the type. The helper must be added before the annotated body is replaced,
 * because the helper takes that body over.
 */
package net.obvivik.fxtended.annotations.concurrent.impl;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.Map;

import net.obvivik.fxtended.annotations.concurrent.Synchronized;

import org.eclipse.xtend.lib.annotations.DelegateProcessor;
import org.eclipse.xtend.lib.macro.AbstractMethodProcessor;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.AnnotationReference;
import org.eclipse.xtend.lib.macro.declaration.MutableMethodDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableParameterDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableTypeDeclaration;
import org.eclipse.xtend.lib.macro.declaration.Type;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtend2.lib.StringConcatenationClient;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

public class SynchronizedProcessor extends AbstractMethodProcessor {

	@Override
	public void doTransform(MutableMethodDeclaration annotatedMethod, @Extension TransformationContext context) {
		
		Type syncAnnotationType = context.findTypeGlobally(Synchronized.class);
		AnnotationReference syncAnnotation = annotatedMethod.findAnnotation(syncAnnotationType);
		
		// Rejected before the annotation value is read, since an abstract method has no body to
		// lock or move.
		if(annotatedMethod.isAbstract()) {
			context.addError(syncAnnotation, "Abstract methods cannot be synchronized.");
			return;
		}
		
		String value = syncAnnotation.getValue("value").toString();
		// A blank value, including whitespace only, means locking on the instance, or on the class
		// for a static method; any other value names a field.
		boolean objectSync = value.trim().isEmpty();
				
		// Set in both cases, so a field-locked method is not itself synchronized; only the block
		// inside its new body locks.
		annotatedMethod.setSynchronized(objectSync);
	
		if(objectSync) {
			return;
		}
		
		if(annotatedMethod.isDefault()) {
			context.addError(syncAnnotation, "Default methods cannot be synchronized on a field.");
			return;
		}
			

		/*
		 * Move the original body into a new private method with an unused
		 * name and replace the annotated method's body with a call to it
		 * inside a block synchronized on the given field.
		 */

		String methodName = enhanceMethodName(annotatedMethod.getSimpleName(), annotatedMethod.getDeclaringType());

		// Static and final are copied so that a static method's helper can be called through the
		// class name in the generated block.
		Procedures.Procedure1<MutableMethodDeclaration> newMethodInitializer = newMethod -> {
			newMethod.setVisibility(Visibility.PRIVATE);
			newMethod.setStatic(annotatedMethod.isStatic());
			newMethod.setFinal(annotatedMethod.isFinal());
			// The helper's own type parameters stand for the method's in its signature.
			Map<TypeReference, TypeReference> typeParameters = new HashMap<>();
			// Each type parameter of the annotated method is recreated on the helper with the same
			// name and bounds. The map lets the return and parameter types refer to the helper's
			// copies.
			annotatedMethod.getTypeParameters().forEach(t -> typeParameters.put(context.newTypeReference(t),
					context.newTypeReference(newMethod.addTypeParameter(t.getSimpleName(),
							Iterables.toArray(t.getUpperBounds(), TypeReference.class)))));
			DelegateProcessor.Util types = new DelegateProcessor.Util(context);
			newMethod.setExceptions(Iterables.toArray(annotatedMethod.getExceptions(), TypeReference.class));
			newMethod.setReturnType(types.replace(annotatedMethod.getReturnType(), typeParameters));
			annotatedMethod.getParameters()
					.forEach(p -> newMethod.addParameter(p.getSimpleName(), types.replace(p.getType(), typeParameters)));
			// This reads the original body, which works only because addMethod below runs this
			// initializer before the annotated method's body is replaced at the end of
			// doTransform.
			newMethod.setBody(annotatedMethod.getBody());
		};

		annotatedMethod.getDeclaringType().addMethod(methodName, newMethodInitializer);

		// Emits code such as "synchronized(this.lock) { return this._get(a, b); }", with the class's
		// name in place of "this" for a static method. The "return " is left out for void methods.
		String qualifier = annotatedMethod.isStatic() ? annotatedMethod.getDeclaringType().getSimpleName() : "this";
		StringConcatenationClient client = new StringConcatenationClient() {

			@Override
			protected void appendTo(TargetStringConcatenation builder) {
				builder.append("synchronized(");
				builder.append(qualifier);
				builder.append(".");
				builder.append(value);
				builder.append(") {");
				builder.newLineIfNotEmpty();
				builder.append("	");
				TypeReference returnType = annotatedMethod.getReturnType();
				TypeReference primitiveVoid = context.getPrimitiveVoid();
				// Void methods get no return keyword, so the generated call is a plain statement.
				if (!Objects.equal(returnType, primitiveVoid)) {
					builder.append("return ");
				}
				builder.append(qualifier);
				builder.append(".");
				builder.append(methodName, "	");
				builder.append("(");
				Functions.Function1<MutableParameterDeclaration, String> _function = (MutableParameterDeclaration it) -> {
					return it.getSimpleName();
				};
				Functions.Function2<String, String, String> _function_1 = (String u, String v) -> {
					StringConcatenation _builder = new StringConcatenation();
					_builder.append(u);
					_builder.append(", ");
					_builder.append(v);
					return _builder.toString();
				};
				// Joins the parameter names with commas in declaration order, so the helper
				// receives the same arguments; for example, a and b give a, b.
				String _reduce = IterableExtensions.<String>reduce(IterableExtensions.map(annotatedMethod.getParameters(), _function), _function_1);
				builder.append(_reduce, "	");
				builder.append(");");
				builder.newLineIfNotEmpty();
				builder.append("}");
				builder.newLine();
			}

		};

		annotatedMethod.setBody(client);

	}

	/**
	 * The annotated method is itself among the declared methods, so its name is always taken and
	 * the result gets at least one leading underscore. For example, get becomes _get, or __get if
	 * _get is already declared, with one more underscore for each recursive step.
	 */
	private String enhanceMethodName(String name, MutableTypeDeclaration type) {

		String result = null;

		boolean nameTaken = IterableExtensions
				.toList(IterableExtensions.map(type.getDeclaredMethods(), (MutableMethodDeclaration m) -> m.getSimpleName()))
				.contains(name);

		if (!nameTaken) {
			result = name;
		} else {
			StringConcatenation builder = new StringConcatenation();
			builder.append("_");
			builder.append(name);
			result = enhanceMethodName(builder.toString(), type);
		}

		return result;
	}

}
