/*
 * Adds thread-checked getters and setters to a single field. ReadOnly fields are skipped. A
 * warning is issued when the declaring class is not a Node, and in that case the accessors get no
 * check code. Thread-check code comes once from CheckFXThreadProcessor, and a single CheckFXThread
 * annotation copies the exception and message. Each requested AccessorType except NONE then yields
 * a getter or setter, unless one already exists or the field is final.
 */
package net.obvivik.fxtended.annotations.binding.impl;

import javafx.scene.Node;

import net.obvivik.fxtended.annotations.binding.CheckFXThread;
import net.obvivik.fxtended.annotations.binding.FXAccessors;
import net.obvivik.fxtended.annotations.binding.ReadOnly;

import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.AccessorsProcessor;
import org.eclipse.xtend.lib.macro.AbstractFieldProcessor;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.AnnotationReference;
import org.eclipse.xtend.lib.macro.declaration.EnumerationValueDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableFieldDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableMethodDeclaration;
import org.eclipse.xtend.lib.macro.declaration.MutableTypeDeclaration;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtext.xbase.lib.Extension;

/**
 * Adds a getter and a setter to the field, with the visibilities of {@link FXAccessors#value()},
 * unless the class already declares them or the field is {@link ReadOnly}; a final field gets no
 * setter. Each carries {@link CheckFXThread} with the exception and message of {@link FXAccessors}
 * and runs that thread check first.
 */
public class FXAccessorsProcessor extends AbstractFieldProcessor {

	@Override
	public void doTransform(MutableFieldDeclaration field, @Extension TransformationContext context) {

		if (field.findAnnotation(context.findTypeGlobally(ReadOnly.class)) != null) {
			return;
		}

		AccessorsProcessor.Util util = new AccessorsProcessor.Util(context);
		AnnotationReference annotation = field.findAnnotation(context.findTypeGlobally(FXAccessors.class));
		MutableTypeDeclaration type = field.getDeclaringType();
		boolean isNode = context.newTypeReference(Node.class).isAssignableFrom(context.newTypeReference(type));
		if (!isNode) {
			context.addWarning(field, "The thread check of " + FXAccessors.class.getSimpleName()
					+ " has no effect on classes that are not derived from " + Node.class.getName());
		}
		// Outside Node subclasses the check prefix is empty, but the CheckFXThread annotation is
		// still added.
		String check = isNode ? CheckFXThreadProcessor.threadCheck(type, annotation).toString() : "";
		// One annotation reference is built and put on every accessor this field gets.
		AnnotationReference checkAnnotation = context.newAnnotationReference(CheckFXThread.class, a -> {
			a.setClassValue("exception", annotation.getClassValue("exception"));
			a.setStringValue("message", annotation.getStringValue("message"));
		});

		for (EnumerationValueDeclaration value : annotation.getEnumArrayValue("value")) {
			AccessorType accessorType = AccessorType.valueOf(value.getSimpleName());
			if (accessorType == AccessorType.NONE) {
				continue;
			}
			Visibility visibility = util.toVisibility(accessorType);
			// Xtend's AccessorType names end in GETTER or SETTER, as in PROTECTED_GETTER or
			// PRIVATE_SETTER, so the suffix tells which accessor to make.
			boolean getter = accessorType.name().endsWith("GETTER");
			// A getter is skipped only if one exists. A setter is also skipped for a final field,
			// so "val String name" gets getName alone.
			if (getter ? util.hasGetter(field) : field.isFinal() || util.hasSetter(field)) {
				continue;
			}
			String name = getter ? util.getGetterName(field) : util.getSetterName(field);
			String fieldName = field.getSimpleName();
			type.addMethod(name, (MutableMethodDeclaration m) -> {
				m.setVisibility(visibility);
				m.addAnnotation(checkAnnotation);
				if (getter) {
					m.setReturnType(field.getType());
					// The check code runs before the field is read or written.
					m.setBody(c -> check + "return this." + fieldName + ";");
				} else {
					m.addParameter(fieldName, field.getType());
					m.setBody(c -> check + "this." + fieldName + " = " + fieldName + ";");
				}
				// Links the new method to the field, so problems with it are reported at the
				// field.
				context.setPrimarySourceElement(m, field);
			});
		}
	}
}
