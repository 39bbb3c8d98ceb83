/*
 * Calls the binding operator methods directly as Java static methods, and once through compiled
 * Xtend to show that the operator syntax resolves to them. Each test builds plain JavaFX
 * properties, collections or nodes, applies an operator and checks the resulting values, listener
 * calls or pseudo-class states. Removing with minus is checked after each attach to show that
 * later changes no longer arrive.
 */
package net.obvivik.fxtended.extensions;

import static net.obvivik.fxtended.extensions.BindingOperatorExtensions.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.layout.Pane;

import net.obvivik.fxtended.Xtend;

import org.eclipse.xtext.xbase.lib.Pair;
import org.junit.jupiter.api.Test;

/** Job 17: the operators as compiled Xtend calls them. */
class BindingOperatorExtensionsTest {

	/**
	 * The constant names appear in lower case as pseudo-class names, such as "idle" and "busy".
	 */
	enum Mode { IDLE, BUSY }

	/**
	 * LOW has a body of its own, so its runtime class is an anonymous subclass of Level.
	 */
	enum Level { LOW {}, HIGH }

	@Test
	void bindBidirectionalAndFunctionBindings() {
		SimpleStringProperty a = new SimpleStringProperty();
		SimpleStringProperty first = new SimpleStringProperty("first");
		SimpleStringProperty second = new SimpleStringProperty("second");
		operator_doubleLessThan(a, first);
		// Binding again replaces the first binding, so a later change to first no longer reaches
		// a.
		operator_doubleLessThan(a, second);
		first.set("ignored");
		assertEquals("second", a.get());
		SimpleStringProperty b = new SimpleStringProperty("b");
		operator_diamond(a, b);
		a.set("both");
		assertEquals("both", b.get());
		// The supplier form binds a to a computed value, so a reads "computed" and counts as
		// bound.
		operator_doubleLessThan(a, () -> "computed");
		assertEquals("computed", a.get());
		assertTrue(a.isBound());
	}

	@Test
	void invalidationAndChangeListenersAttachAndDetach() {
		SimpleIntegerProperty x = new SimpleIntegerProperty();
		SimpleIntegerProperty y = new SimpleIntegerProperty();
		List<Object> seen = new ArrayList<>();
		// Calling get makes the property valid again; invalidation listeners fire only when a
		// valid value turns invalid, so without it a second set on the same property would not be
		// reported.
		InvalidationListener l = o -> {
			seen.add(o);
			((SimpleIntegerProperty) o).get();
		};
		operator_greaterThan(List.of(x, y), l);
		x.set(1);
		y.set(1);
		operator_minus(List.of(x, y), l);
		operator_greaterThan(x, l);
		x.set(2);
		operator_minus(x, l);
		x.set(3);
		// Trace: x=1 and y=1 are each reported once through the list form, both are detached, x=2
		// is reported through the single form, and x=3 comes after the final detach, giving [x, y,
		// x].
		assertEquals(List.of(x, y, x), seen);

		List<Number> values = new ArrayList<>();
		// The single-argument consumer is called at once with the current value 3 and then with 4;
		// after removal of the returned listener, 5 is missed.
		ChangeListener<Number> c = operator_doubleGreaterThan(x, (Number n) -> values.add(n));
		x.set(4);
		operator_minus(x, c);
		x.set(5);
		List<String> changes = new ArrayList<>();
		// The two-argument form starts with a null old value and the current 5, then reports 5 to
		// 6.
		operator_doubleGreaterThan(x, (Number o, Number n) -> changes.add(o + ">" + n));
		x.set(6);
		assertEquals(List.of(3, 4), values);
		assertEquals(List.of("null>5", "5>6"), changes);
	}

	@Test
	void listMapAndSetConsumersStartWithTheCurrentContent() {
		List<String> seen = new ArrayList<>();
		ObservableList<String> list = FXCollections.observableArrayList("a");
		// Each consumer first gets the current content as added items. The list reports "[a]-[]"
		// and then "[b]-[a]" for the replacement. The map reports key k with 1 and a null removed
		// value, then k with 2 replacing 1. The set reports "s/null" at the start and "null/s" on
		// removal.
		operator_doubleGreaterThan(list, (added, removed) -> seen.add(added + "-" + removed));
		list.set(0, "b");
		ObservableMap<String, Integer> map = FXCollections.observableHashMap();
		map.put("k", 1);
		operator_doubleGreaterThan(map, (k, added, removed) -> seen.add(k + added + removed));
		map.put("k", 2);
		ObservableSet<String> set = FXCollections.observableSet("s");
		operator_doubleGreaterThan(set, (added, removed) -> seen.add(added + "/" + removed));
		set.remove("s");
		assertEquals(List.of("[a]-[]", "[b]-[a]", "k1null", "k21", "s/null", "null/s"), seen);
	}

	@Test
	void arithmeticComparisonBooleanAndObjectOperators() {
		SimpleIntegerProperty a = new SimpleIntegerProperty(6);
		SimpleIntegerProperty b = new SimpleIntegerProperty(3);
		// Trace with a=6 and b=3: 6/3=2, 2-1=1, 1*3=3, 3+(-6)=-3.
		NumberBinding result = operator_plus(operator_multiply(operator_minus(operator_divide(a, b), 1), b),
				operator_minus(a));
		assertEquals(-3, result.intValue());
		BooleanBinding le = operator_lessEqualsThan(a, b);
		BooleanBinding gt = operator_greaterThan(a, b);
		SimpleBooleanProperty t = new SimpleBooleanProperty(true);
		BooleanBinding and = operator_and(t, gt);
		BooleanBinding or = operator_or(le, operator_equals(a, 5));
		// With a=6 and b=3: le is false and gt is true, so and is true, while or is false because
		// 6 is not 5; after b becomes 6, each value flips.
		assertEquals(List.of(false, true, true, false), List.of(le.get(), gt.get(), and.get(), or.get()));
		b.set(6);
		assertEquals(List.of(true, false, false, true), List.of(le.get(), gt.get(), and.get(), or.get()));
		// Both values are now 6, so notEquals is false.
		assertFalse(operator_notEquals(a, b).get());
		SimpleObjectProperty<Mode> mode = new SimpleObjectProperty<>(Mode.IDLE);
		// Comparing with an enum constant tracks the property, so it turns false once mode
		// changes.
		BooleanBinding idle = operator_equals(mode, Mode.IDLE);
		mode.set(Mode.BUSY);
		assertFalse(idle.get());
		assertEquals("ab", operator_plus(new SimpleStringProperty("a"), new SimpleStringProperty("b")).get());
	}

	@Test
	void booleanFollowsAPseudoClassUntilDetached() {
		Pane node = new Pane();
		PseudoClass on = PseudoClass.getPseudoClass("on");
		SimpleBooleanProperty flag = new SimpleBooleanProperty(true);
		// flag is already true, so the pseudo-class is set at once; the returned listener is what
		// minus needs for removal.
		ChangeListener<? super Boolean> listener = operator_doubleGreaterThan(flag, Pair.of(node, on));
		assertEquals(Set.of(on), node.getPseudoClassStates());
		flag.set(false);
		assertEquals(Set.of(), node.getPseudoClassStates());
		operator_minus(flag, listener);
		flag.set(true);
		assertEquals(Set.of(), node.getPseudoClassStates());
	}

	@Test
	void eventHandlerAttachesAndDetaches() {
		Pane node = new Pane();
		List<ActionEvent> seen = new ArrayList<>();
		EventHandler<ActionEvent> handler = seen::add;
		// Detaching with a pair holding the same handler instance stops delivery, so only the
		// first event is seen.
		operator_doubleGreaterThan(node, Pair.of(ActionEvent.ACTION, handler));
		node.fireEvent(new ActionEvent());
		operator_minus(node, Pair.of(ActionEvent.ACTION, handler));
		node.fireEvent(new ActionEvent());
		assertEquals(1, seen.size());
	}

	@Test
	void enumValueIsThePseudoClassOfTheNode() {
		Pane node = new Pane();
		SimpleObjectProperty<Mode> mode = new SimpleObjectProperty<>();
		// Only the current value's pseudo-class stays set: after IDLE then BUSY, only "busy"
		// remains, and null leaves none.
		asPseudoClassesFor(mode, node);
		mode.set(Mode.IDLE);
		mode.set(Mode.BUSY);
		assertEquals(Set.of(PseudoClass.getPseudoClass("busy")), node.getPseudoClassStates());
		mode.set(null);
		assertEquals(Set.of(), node.getPseudoClassStates());
		// A listener that has not seen the old value yet clears that value's pseudo-class.
		node.pseudoClassStateChanged(PseudoClass.getPseudoClass("idle"), true);
		// A fresh listener is handed the change directly; it clears "idle" from the given old
		// value and sets "busy".
		new EnumPseudoclassListener<Mode>(node, new SimpleObjectProperty<>()).changed(mode, Mode.IDLE, Mode.BUSY);
		assertEquals(Set.of(PseudoClass.getPseudoClass("busy")), node.getPseudoClassStates());
		new EnumPseudoclassListener<Mode>(node, new SimpleObjectProperty<>()).changed(mode, Mode.BUSY, null);
		assertEquals(Set.of(), node.getPseudoClassStates());
		// A constant with a body of its own is an instance of a subclass of its enum.
		SimpleObjectProperty<Level> level = new SimpleObjectProperty<>(Level.LOW);
		// LOW's pseudo-class must be removed even though its class is a subclass, so only "high"
		// remains.
		asPseudoClassesFor(level, node);
		level.set(Level.HIGH);
		assertEquals(Set.of(PseudoClass.getPseudoClass("high")), node.getPseudoClassStates());
	}

	@Test
	void operatorsResolveAsXtendWritesThem() throws Exception {
		// Trace: le is 1<=2 and then 1<=0 after b changes, so false; true&&false is false; sum
		// stays bound to a+b and becomes 1+0=1.
		Object[] results = ((List<?>) Xtend.call(Xtend.load("""
				import static extension net.obvivik.fxtended.extensions.BindingOperatorExtensions.*
				import javafx.beans.property.*
				class Ops {
					def static run() {
						val a = new SimpleIntegerProperty(1)
						val b = new SimpleIntegerProperty(2)
						val le = a <= b
						val and = new SimpleBooleanProperty(true) && new SimpleBooleanProperty(false)
						val sum = new SimpleIntegerProperty
						sum << a + b
						b.set(0)
						#[le.get, and.get, sum.get]
					}
				}
				"""), "run")).toArray();
		assertEquals(List.of(false, false, 1), List.of(results));
	}
}
