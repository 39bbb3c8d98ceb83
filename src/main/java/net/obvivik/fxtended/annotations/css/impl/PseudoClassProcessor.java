package net.obvivik.fxtended.annotations.css.impl;

import javafx.css.PseudoClass;

import net.obvivik.fxtended.annotations.css.PseudoClasses;

import org.eclipse.xtend.lib.macro.AbstractClassProcessor;
import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.MutableClassDeclaration;
import org.eclipse.xtend.lib.macro.declaration.Visibility;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.StringExtensions;

/**
 * Gives the annotated class a private static field {@code PSEUDO_i} for the i-th name of
 * {@link PseudoClasses} and a public static getter that creates its pseudo-class on the first call,
 * named after the name with its hyphens dropped: "foo-bar" gives {@code getFooBar()}.
 */
public class PseudoClassProcessor extends AbstractClassProcessor {

	@Override
	public void doTransform(MutableClassDeclaration annotatedClass, @Extension TransformationContext context) {

		String[] names = annotatedClass.findAnnotation(context.findTypeGlobally(PseudoClasses.class))
				.getStringArrayValue("value");

		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			String field = "PSEUDO_" + i;

			annotatedClass.addField(field, f -> {
				f.setVisibility(Visibility.PRIVATE);
				f.setStatic(true);
				f.setType(context.newTypeReference(PseudoClass.class));
			});

			annotatedClass.addMethod(getterName(name), m -> {
				m.setVisibility(Visibility.PUBLIC);
				m.setStatic(true);
				m.setReturnType(context.newTypeReference(PseudoClass.class));
				m.setBody(c -> "if (" + field + " == null) {\n\t" + field + " = " + PseudoClass.class.getName()
						+ ".getPseudoClass(\"" + name + "\");\n}\nreturn " + field + ";");
			});
		}
	}

	/**
	 * @return the name of the getter of the pseudo-class, e.g. {@code getFooBar} for "foo-bar"
	 */
	public static String getterName(String name) {
		StringBuilder getter = new StringBuilder("get");
		for (String part : name.split("-")) {
			getter.append(StringExtensions.toFirstUpper(part));
		}
		return getter.toString();
	}
}
