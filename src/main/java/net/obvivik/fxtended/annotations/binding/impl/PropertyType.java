package net.obvivik.fxtended.annotations.binding.impl;

/**
 * The kinds of JavaFX property that a bindable field can become. Each kind names the value type in
 * the JavaFX property classes (e.g. {@code String} in {@code SimpleStringProperty}), the value type
 * of its {@code CssMetaData} and the {@code StyleConverter} method that parses it; OBJECT has no
 * converter.
 */
public enum PropertyType {
	BOOLEAN("Boolean", "Boolean", "getBooleanConverter"),
	INTEGER("Integer", "Number", "getSizeConverter"),
	LONG("Long", "Number", "getSizeConverter"),
	FLOAT("Float", "Number", "getSizeConverter"),
	DOUBLE("Double", "Number", "getSizeConverter"),
	STRING("String", "String", "getStringConverter"),
	OBJECT("Object", null, null);

	public final String typeName;
	public final String cssType;
	public final String converter;

	PropertyType(String typeName, String cssType, String converter) {
		this.typeName = typeName;
		this.cssType = cssType;
		this.converter = converter;
	}
}
