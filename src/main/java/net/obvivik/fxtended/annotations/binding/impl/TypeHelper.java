package net.obvivik.fxtended.annotations.binding.impl;

import org.eclipse.xtend.lib.macro.TransformationContext;
import org.eclipse.xtend.lib.macro.declaration.TypeReference;

/**
 * Maps the type of a field to the kind of property that holds it.
 */
public class TypeHelper {

	private final TransformationContext context;

	public TypeHelper(final TransformationContext context) {
		this.context = context;
	}

	/**
	 * @return the kind whose value type is the (boxed) reference, OBJECT for any other type
	 */
	public PropertyType findType(final TypeReference reference) {
		for (PropertyType type : PropertyType.values()) {
			if (context.newTypeReference("java.lang." + type.typeName).equals(reference.getWrapperIfPrimitive())) {
				return type;
			}
		}
		return PropertyType.OBJECT;
	}
}
