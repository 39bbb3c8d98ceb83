/*
 * Tests BindableProperty and its modifiers on a single Card class, compiled once. Each Card field
 * exercises one feature, and each test makes a fresh instance and calls the generated members by
 * name.
 */
package net.obvivik.fxtended;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 7 to 12: @BindableProperty and its field modifiers. */
class BindablePropertyTest {

	/**
	 * Loaded once in compile and shared by every test.
	 */
	private static Class<?> card;

	@BeforeAll
	static void compile() {
		// Card extends Pane so that pseudo-class states and scenes can be checked. Its
		// PseudoClasses getter serves the "{big-one}" field.
		card = Xtend.load("""
				package p
				import net.obvivik.fxtended.annotations.binding.*
				import net.obvivik.fxtended.annotations.css.PseudoClasses
				@PseudoClasses("big-one")
				class Card extends javafx.scene.layout.Pane {
					@BindableProperty String title = "x"
					@BindableProperty(Integer) var count = 5
					@BindableProperty(synchronize=true) java.util.Date date
					@BindableProperty static String shared
					@BindableProperty @ReadOnly int votes = 3
					@BindableProperty @Lazy double level = 1.5
					@BindableProperty @Invalidated("titled") String name
					@BindableProperty @Invalidated("touched") long hits
					@BindableProperty @PseudoClass("on") boolean on
					@BindableProperty @PseudoClass("{big-one}") boolean big
					@BindableProperty @CheckFXThread(exception=java.util.ConcurrentModificationException, message="FX only!") String safe
					@BindableProperty @CheckFXThread(exception=Failure, message="nested") String nested
					static class Failure extends RuntimeException { new(String m) { super(m) } }
					@BindableProperty String label = "l"
					public val calls = <String>newArrayList
					def void titled(String n) { calls += "titled " + n }
					def void touched() { calls += "touched" }
					def void vote() { setVotes(getVotes + 1) }
					def String getLabel() { "custom " + label.get }
				}
				""");
	}

	private static Object newCard() throws Exception {
		return card.getConstructor().newInstance();
	}

	private static Object property(Object target, String field) throws Exception {
		// Generated accessors are named after the field, for example titleProperty.
		return Xtend.call(target, field + "Property");
	}

	@Test
	void fieldBecomesAPropertyWithGetterSetterAndAccessor() throws Exception {
		Object c = newCard();
		assertEquals("x", Xtend.call(c, "getTitle"));
		Property<?> title = (Property<?>) property(c, "title");
		// The property's bean is the card, and its name is the field's name.
		assertSame(c, title.getBean());
		assertEquals("title", title.getName());
		SimpleStringProperty source = new SimpleStringProperty("bound");
		((javafx.beans.property.StringProperty) title).bind(source);
		assertEquals("bound", Xtend.call(c, "getTitle"));
		source.set("follows");
		assertEquals("follows", Xtend.call(c, "getTitle"));
		// value() names the type of a field whose type Xtend infers.
		Xtend.call(c, "setCount", 7);
		// count's type came from value(), so it holds Integer 7.
		assertEquals(7, ((ObservableValue<?>) property(c, "count")).getValue());
	}

	@Test
	void readOnlyPropertyIsPublicForReadingOnly() throws Exception {
		Object c = newCard();
		Object votes = property(c, "votes");
		// The public accessor returns a read-only view, not a writable Property.
		assertFalse(votes instanceof Property);
		// The setter is not public, but vote() inside the class can still use it.
		assertFalse(Modifier.isPublic(card.getDeclaredMethod("setVotes", int.class).getModifiers()));
		Xtend.call(c, "vote");
		assertEquals(4, ((ObservableValue<?>) votes).getValue());
		assertEquals(4, Xtend.call(c, "getVotes"));
	}

	@Test
	void lazyPropertyIsCreatedAtTheFirstAccessorCallWithTheValueSetBefore() throws Exception {
		Object c = newCard();
		Field level = card.getDeclaredField("level");
		level.setAccessible(true);
		assertEquals(1.5, Xtend.call(c, "getLevel"));
		Xtend.call(c, "setLevel", 2.5);
		// Before the first accessor call, the property field is still null and the value is held
		// elsewhere.
		assertNull(level.get(c));
		ObservableValue<?> property = (ObservableValue<?>) property(c, "level");
		assertSame(property, level.get(c));
		// The property is created with the value set before it existed.
		assertEquals(2.5, property.getValue());
		Xtend.call(c, "setLevel", 3.5);
		assertEquals(3.5, property.getValue());
	}

	@Test
	void invalidatedCallsTheHandlerWithOrWithoutTheValue() throws Exception {
		Object c = newCard();
		Xtend.call(c, "setName", "n");
		Xtend.call(c, "setHits", 2L);
		// titled takes the value and touched takes none; they run in the order of the setter
		// calls.
		assertEquals(List.of("titled n", "touched"), card.getField("calls").get(c));
	}

	@Test
	void pseudoClassFollowsTheValue() throws Exception {
		Node c = (Node) newCard();
		Xtend.call(c, "setOn", true);
		Xtend.call(c, "setBig", true);
		// The plain and brace forms both switch their pseudo-class on as the value becomes true.
		assertEquals(java.util.Set.of(PseudoClass.getPseudoClass("on"), PseudoClass.getPseudoClass("big-one")),
				c.getPseudoClassStates());
		Xtend.call(c, "setOn", false);
		assertEquals(java.util.Set.of(PseudoClass.getPseudoClass("big-one")), c.getPseudoClassStates());
	}

	@Test
	void checkFXThreadOnAFieldThrowsWhenChangedOffTheFxThreadInAScene() throws Exception {
		// The card is built and put into a scene on the FX thread, so the check applies to later
		// calls.
		Object c = Xtend.onFx(() -> {
			Object card = newCard();
			new Scene((Pane) card);
			return card;
		});
		var e = assertThrows(java.util.ConcurrentModificationException.class, () -> Xtend.call(c, "setSafe", "off FX"));
		assertTrue(e.getMessage().startsWith("FX only! Current thread = "));
		// A nested exception type is named by its qualified name.
		assertEquals("p.Card$Failure", assertThrows(RuntimeException.class, () -> Xtend.call(c, "setNested", "off FX"))
				.getClass().getName());
	}

	@Test
	void accessorRules() throws Exception {
		Object c = newCard();
		// A boolean property's getter is named isOn.
		assertEquals(false, Xtend.call(c, "isOn"));
		assertEquals("custom l", Xtend.call(c, "getLabel"));
		// The hand-written getLabel is the only one; none was generated beside it.
		assertEquals(1, java.util.Arrays.stream(card.getDeclaredMethods()).filter(m -> m.getName().equals("getLabel")).count());
		// synchronize=true makes both the generated getter and setter synchronized.
		assertTrue(Modifier.isSynchronized(card.getDeclaredMethod("getDate").getModifiers()));
		assertTrue(Modifier.isSynchronized(card.getDeclaredMethod("setDate", java.util.Date.class).getModifiers()));
		assertFalse(Modifier.isSynchronized(card.getDeclaredMethod("getTitle").getModifiers()));
		// A static field's property has no bean.
		Xtend.call(card, "setShared", "s");
		// A static property has no bean.
		assertNull(((Property<?>) property(card, "shared")).getBean());
	}

	@Test
	void pseudoClassNameOutsideThePatternsIsAnError() {
		// Each name fails the pattern: a leading digit, a space, parentheses inside the braces, or
		// a missing closing brace.
		for (String name : new String[] { "1st", "a b", "{getBigOne()}", "{open" }) {
			assertEquals(List.of("ERROR: Invalid pseudo-class '" + name
					+ "': expected [a-zA-Z]+[a-zA-Z\\-0-9]* or such a name wrapped in {}."), Xtend.problems("""
					class A extends javafx.scene.layout.Pane {
						@net.obvivik.fxtended.annotations.binding.BindableProperty
						@net.obvivik.fxtended.annotations.binding.PseudoClass("%s") boolean b
					}
					""".formatted(name)));
		}
	}
}
