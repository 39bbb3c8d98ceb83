/*
 * Keeps plain lists in step with JavaFX observable lists and maps by attaching change listeners
 * that replay each removal and addition onto a target list, optionally passing each element
 * through a mapping function first. The operator methods only delegate: push takes the source
 * first, pull takes the target first, and the matching push and pull overloads do the same work.
 * No listener handle is returned, so the link stays on the source and cannot be detached through
 * this class. Target order does not follow source positions, because added elements are always
 * appended at the end.
 */
package net.obvivik.fxtended.extensions;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Pair;

public class ObservableCollectionsExtensions {

	// Xtend operator "a >> b": forwards later changes of the observable a into b
	public static <T> void operator_doubleGreaterThan(ObservableList<? extends T> a, List<T> b) {
		push(a, b);
	}

	/**
	 * The pair carries the target list as its key and the mapping function as its value.
	 */
	public static <T, U> void operator_doubleGreaterThan(ObservableList<T> a,
			Pair<List<U>, Function1<? super T, ? extends U>> p) {
		push(a, p.getKey(), p.getValue());
	}

	public static <T, U> void operator_doubleGreaterThan(ObservableMap<? extends U, ? extends T> a, List<T> b) {
		push(a, b);
	}

	public static <T, U, V> void operator_doubleGreaterThan(ObservableMap<? extends U, T> a,
			Pair<List<V>, Function1<? super T, ? extends V>> p) {
		push(a, p.getKey(), p.getValue());
	}

	// Xtend operator "a << b": pulls later changes of the observable b into a
	public static <T> void operator_doubleLessThan(List<T> a, ObservableList<? extends T> b) {
		pull(a, b);
	}

	public static <T, U> void operator_doubleLessThan(List<T> a, ObservableMap<? extends U, ? extends T> b) {
		pull(a, b);
	}

	/**
	 * Each sub-change first drops every target element equal to a removed one, then appends the
	 * added ones. Permutations and updates report empty removed and added lists, so they leave the
	 * target untouched. Example: source [a,b] with index 0 set to c turns target [a,b] into [b,c].
	 */
	public static <T> void push(ObservableList<? extends T> source, List<T> target) {
		ListChangeListener<T> _function = (Change<? extends T> change) -> {
			while (change.next()) {
				List<? extends T> _removed = change.getRemoved();
				// removeAll removes all equal copies, so if the target holds x twice and one x
				// leaves the source, both go.
				target.removeAll(_removed);
				List<? extends T> _addedSubList = change.getAddedSubList();
				target.addAll(_addedSubList);
			}
		};
		source.addListener(_function);
	}

	/**
	 * Removal maps the removed source elements again, so it only finds earlier results if fun
	 * returns values equal (by equals) to those it produced when they were added.
	 */
	public static <T, U> void push(ObservableList<T> source, List<U> target,
			final Function1<? super T, ? extends U> fun) {
		ListChangeListener<T> _function = (Change<? extends T> change) -> {
			while (change.next()) {
				List<? extends T> _removed = change.getRemoved();
				final Function1<T, U> _function_1 = (T it) -> {
					return fun.apply(it);
				};
				List<U> _map = ListExtensions.map(_removed, _function_1);
				target.removeAll(_map);
				List<? extends T> _addedSubList = change.getAddedSubList();
				final Function1<T, U> _function_2 = (T it) -> {
					return fun.apply(it);
				};
				List<U> _map_1 = ListExtensions.map(_addedSubList, _function_2);
				target.addAll(_map_1);
			}
		};
		source.addListener(_function);
	}

	/**
	 * A replaced key reports both values, and the old one is removed before the new one is
	 * appended. List.remove drops only the first equal element. A null value counts as absent, so
	 * putting null under a key adds nothing to the target, and keys are never copied.
	 */
	public static <T, U> void push(ObservableMap<? extends U, ? extends T> source, List<T> target) {
		MapChangeListener<U, T> _function = (MapChangeListener.Change<? extends U, ? extends T> change) -> {
			T _valueAdded = change.getValueAdded();
			T _valueRemoved = change.getValueRemoved();
			if (_valueRemoved != null) {
				target.remove(_valueRemoved);
			}
			if (_valueAdded != null) {
				target.add(_valueAdded);
			}
		};
		source.addListener(_function);
	}

	/**
	 * fun runs once for the removed value and once for the added one, so a replacement calls it
	 * twice. Removal matches by equals on fun's result.
	 */
	public static <T, U, V> void push(ObservableMap<? extends U, T> source, List<V> target,
			@Extension final Function1<? super T, ? extends V> fun) {
		MapChangeListener<U, T> _function = (MapChangeListener.Change<? extends U, ? extends T> change) -> {
			T _valueAdded = change.getValueAdded();
			T _valueRemoved = change.getValueRemoved();
			if (_valueRemoved != null) {
				V _apply = fun.apply(_valueRemoved);
				target.remove(_apply);
			}
			if (_valueAdded != null) {
				V _apply_1 = fun.apply(_valueAdded);
				target.add(_apply_1);
			}
		};
		source.addListener(_function);
	}

	/**
	 * Same steps as the unmapped list push, with the argument order of the left-shift operator.
	 */
	public static <T> void pull(List<T> target, ObservableList<? extends T> source) {
		ListChangeListener<T> _function = (Change<? extends T> change) -> {
			while (change.next()) {
				List<? extends T> _removed = change.getRemoved();
				target.removeAll(_removed);
				List<? extends T> _addedSubList = change.getAddedSubList();
				target.addAll(_addedSubList);
			}
		};
		source.addListener(_function);
	}

	/**
	 * As in the mapped list push, removal only matches when fun gives equal results for equal
	 * inputs.
	 */
	public static <T, U> void pull(List<U> target, ObservableList<T> source,
			final Function1<? super T, ? extends U> fun) {
		ListChangeListener<T> _function = (Change<? extends T> change) -> {
			while (change.next()) {
				List<? extends T> _removed = change.getRemoved();
				final Function1<T, U> _function_1 = (T it) -> {
					return fun.apply(it);
				};
				List<U> _map = ListExtensions.map(_removed, _function_1);
				target.removeAll(_map);
				List<? extends T> _addedSubList = change.getAddedSubList();
				final Function1<T, U> _function_2 = (T it) -> {
					return fun.apply(it);
				};
				List<U> _map_1 = ListExtensions.map(_addedSubList, _function_2);
				target.addAll(_map_1);
			}
		};
		source.addListener(_function);
	}

	/**
	 * Same null handling and remove-then-add order as the unmapped map push.
	 */
	public static <T, U> void pull(List<T> target, ObservableMap<? extends U, ? extends T> source) {
		MapChangeListener<U, T> _function = (MapChangeListener.Change<? extends U, ? extends T> change) -> {
			T _valueAdded = change.getValueAdded();
			T _valueRemoved = change.getValueRemoved();
			if (_valueRemoved != null) {
				target.remove(_valueRemoved);
			}
			if (_valueAdded != null) {
				target.add(_valueAdded);
			}
		};
		source.addListener(_function);
	}

	/**
	 * Same as the mapped map push: one fun call per removed or added value, matched by equals.
	 */
	public static <T, U, V> void pull(List<V> target, ObservableMap<? extends U, T> source,
			@Extension final Function1<? super T, ? extends V> fun) {
		MapChangeListener<U, T> _function = (MapChangeListener.Change<? extends U, ? extends T> change) -> {
			T _valueAdded = change.getValueAdded();
			T _valueRemoved = change.getValueRemoved();
			if (_valueRemoved != null) {
				V _apply = fun.apply(_valueRemoved);
				target.remove(_apply);
			}
			if (_valueAdded != null) {
				V _apply_1 = fun.apply(_valueAdded);
				target.add(_apply_1);
			}
		};
		source.addListener(_function);
	}
}
