/*
 * Static helpers that give JavaFX bindings, listeners and event handlers operator syntax through
 * the Xbase `operator_` naming convention, plus a listener that mirrors an enum value as CSS
 * pseudo classes. The `<<` and `<>` methods unbind properties before binding them. Each `>>`
 * method that takes a procedure first registers a listener, then replays the current state into
 * that procedure, and returns the listener so the matching `-` overload can detach it later. The
 * arithmetic and comparison operators delegate directly to the fluent methods of
 * `NumberExpression`, `BooleanExpression`, `StringExpression` and `ObjectExpression`.
 * `asPseudoClassesFor` hands an `EnumPseudoclassListener` to the enum observable, which toggles
 * one lowercased pseudo class per constant on a node.
 */
package net.obvivik.fxtended.extensions;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.NumberExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableNumberValue;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * Holds no state; every member is a static helper except the nested listener class, whose
 * instances each own their own cache.
 */
@SuppressWarnings("all")
public class BindingOperatorExtensions {
  /**
   * The operator `<<` is used to replace previous bindings of property.
   */
  public static <T extends Object> void operator_doubleLessThan(final Property<T> property, final ObservableValue<? extends T> binding) {
    // Both null checks run before `unbind`, so a null argument throws without disturbing the
    // property's current binding.
    Objects.<Property<T>>requireNonNull(property);
    Objects.<ObservableValue<? extends T>>requireNonNull(binding);
    // Unbinding first drops any earlier one-way binding, so after this call only `binding` drives
    // the property.
    property.unbind();
    property.bind(binding);
  }
  
  /**
   * The operator `<>` is used to establish a bidirectional binding between property A and property B.
   * The value of property B also replaces the current value of A.
   */
  public static <T extends Object> void operator_diamond(final Property<T> property1, final Property<T> property2) {
    Objects.<Property<T>>requireNonNull(property1);
    Objects.<Property<T>>requireNonNull(property2);
    // `bindBidirectional` copies property2's value into property1, and a property with a one-way
    // binding rejects `set`, so both one-way bindings are cleared first.
    property1.unbind();
    property2.unbind();
    property1.bindBidirectional(property2);
  }
  
  /**
   * The operator `<<` is also used to put an function into a binding.
   */
  public static <T extends Object> void operator_doubleLessThan(final Property<T> property, final Functions.Function0<? extends T> function) {
    Objects.<Property<T>>requireNonNull(property);
    Objects.<Functions.Function0<? extends T>>requireNonNull(function);
    property.unbind();
    // The binding registers no dependencies, so nothing invalidates it after its first
    // computation; the function runs when the value is first read and is not re-run on its own.
    final ObjectBinding<T> binding = new ObjectBinding<T>() {
      @Override
      protected T computeValue() {
        return function.apply();
      }
    };
    property.bind(binding);
  }
  
  /**
   * The operator `>` is used to attach an {@link InvalidationListener} to an {@link Observable}
   */
  public static void operator_greaterThan(final Observable o, final InvalidationListener l) {
    Objects.<Observable>requireNonNull(o);
    Objects.<InvalidationListener>requireNonNull(l);
    // JavaFX keeps duplicate registrations, so adding the same listener twice makes it fire twice
    // and needs two removals.
    o.addListener(l);
  }
  
  /**
   * The operator `-` is used to detach an {@link InvalidationListener} from an {@link Observable}
   */
  public static void operator_minus(final Observable o, final InvalidationListener l) {
    Objects.<Observable>requireNonNull(o);
    Objects.<InvalidationListener>requireNonNull(l);
    o.removeListener(l);
  }
  
  /**
   * The operator `>` is also used to attach an {@link InvalidationListener} to each {@link Observable} of an {@link Iterable}
   */
  public static <O extends Observable> void operator_greaterThan(final Iterable<O> os, final InvalidationListener l) {
    Objects.<Iterable<O>>requireNonNull(os);
    Objects.<InvalidationListener>requireNonNull(l);
    final Consumer<O> _function = (O it) -> {
      it.addListener(l);
    };
    // If an element is null or `addListener` throws partway through, the elements visited earlier
    // keep the listener attached.
    os.forEach(_function);
  }
  
  /**
   * The operator `-` is also used to detach an {@link InvalidationListener} from each {@link Observable} of an {@link Iterable}
   */
  public static <O extends Observable> void operator_minus(final Iterable<O> os, final InvalidationListener l) {
    Objects.<Iterable<O>>requireNonNull(os);
    Objects.<InvalidationListener>requireNonNull(l);
    final Consumer<O> _function = (O it) -> {
      it.removeListener(l);
    };
    // This needs the same listener instance that was attached; an equal but separate lambda would
    // not be found.
    os.forEach(_function);
  }
  
  /**
   * The operator `>>` is used to attach a consumer to an observable. The consumer is
   * called once immediately if the current value is not null and once every time
   * the value of the observable changes.
   * <p>
   * Use this operator with a {@link Procedures.Procedure1}.
   * <p>
   * Returns the registered {@link ChangeListener}.
   */
  public static <T extends Object> ChangeListener<T> operator_doubleGreaterThan(final ObservableValue<? extends T> observable, @Extension final Procedures.Procedure1<? super T> consumer) {
    Objects.<ObservableValue<? extends T>>requireNonNull(observable);
    Objects.<Procedures.Procedure1<? super T>>requireNonNull(consumer);
    // Only the new value reaches the consumer, and unlike the initial replay below, a change to
    // null is passed on as null.
    final ChangeListener<T> listener = (ObservableValue<? extends T> obs, T old, T next) -> {
      consumer.apply(next);
    };
    // The listener is registered before the replay, so a change made by the consumer during the
    // replay is also delivered.
    observable.addListener(listener);
    T _value = observable.getValue();
    // The replay is skipped when the value is null; for example, a value of "a" gives
    // consumer("a") now, and a later change to null gives consumer(null).
    if (_value != null) {
      consumer.apply(_value);
    }
    // Keep this reference to detach it with the `-` overload that takes a `ChangeListener`.
    return listener;
  }
  
  /**
   * The operator `>>` is used to attach a consumer to an observable. The consumer is
   * called once immediately if the current value is not null and once every time
   * the value of the observable changes.
   * <p>
   * Use this operator with a {@link Procedures.Procedure2}.
   * <p>
   * Returns the registered {@link ChangeListener}.
   */
  public static <T extends Object> ChangeListener<T> operator_doubleGreaterThan(final ObservableValue<? extends T> observable, final Procedures.Procedure2<? super T, ? super T> consumer) {
    Objects.<ObservableValue<? extends T>>requireNonNull(observable);
    Objects.<Procedures.Procedure2<? super T, ? super T>>requireNonNull(consumer);
    final ChangeListener<T> listener = (ObservableValue<? extends T> obs, T old, T next) -> {
      // The consumer receives (old, new) in that order, matching the listener's parameter order.
      consumer.apply(old, next);
    };
    observable.addListener(listener);
    T _value = observable.getValue();
    if (_value != null) {
      // The initial call reports null as the old value, so the consumer cannot tell this replay
      // from a real change away from null.
      consumer.apply(null, observable.getValue());
    }
    return listener;
  }
  
  /**
   * Attaches a custom {@link ChangeListener} to an {@link Observable}
   */
  public static <T extends Object> void operator_doubleGreaterThan(final ObservableValue<? extends T> observable, final ChangeListener<T> listener) {
    Objects.<ObservableValue<? extends T>>requireNonNull(observable);
    Objects.<ChangeListener<T>>requireNonNull(listener);
    observable.addListener(listener);
  }
  
  /**
   * Detaches a custom {@link ChangeListener} from an {@link Observable}
   */
  public static <T extends Object> void operator_minus(final ObservableValue<? extends T> observable, final ChangeListener<T> listener) {
    Objects.<ObservableValue<? extends T>>requireNonNull(observable);
    Objects.<ChangeListener<T>>requireNonNull(listener);
    observable.removeListener(listener);
  }
  
  /**
   * Delivers list contents to the consumer as (added, removed) pairs: first the whole current
   * list, then each sub-change; returns the listener for detaching.
   */
  public static <T extends Object> ListChangeListener<T> operator_doubleGreaterThan(final ObservableList<T> observable, @Extension final Procedures.Procedure2<? super List<? extends T>, ? super List<? extends T>> consumer) {
    Objects.<ObservableList<T>>requireNonNull(observable);
    Objects.<Procedures.Procedure2<? super List<? extends T>, ? super List<? extends T>>>requireNonNull(consumer);
    final ListChangeListener<T> listener = (ListChangeListener.Change<? extends T> change) -> {
      // One Change can hold several sub-changes, and each `next()` moves to the next one; for
      // example, `setAll(c)` on [a, b] yields one call with added [c] and removed [a, b].
      while (change.next()) {
        final List<? extends T> add = change.getAddedSubList();
        final List<? extends T> rem = change.getRemoved();
        // For permutation or in-place update sub-changes both lists are empty, so the consumer is
        // still called with nothing added or removed.
        consumer.apply(add, rem);
      }
    };
    observable.addListener(listener);
    // The replay passes the observable list itself as "added" and a fresh empty list as "removed",
    // so the consumer should not keep or mutate the first argument expecting a snapshot.
    consumer.apply(observable, CollectionLiterals.<T>newArrayList());
    return listener;
  }
  
  /**
   * Detaches a custom {@link ListChangeListener} from an {@link Observable}
   */
  public static <T extends Object> void operator_minus(final ObservableList<T> observable, final ListChangeListener<T> listener) {
    Objects.<ObservableList<T>>requireNonNull(observable);
    Objects.<ListChangeListener<T>>requireNonNull(listener);
    observable.removeListener(listener);
  }
  
  /**
   * Attaches a custom {@link MapChangeListener} to an {@link Observable}
   */
  public static <T extends Object, U extends Object> void operator_doubleGreaterThan(final ObservableMap<? extends T, ? extends U> observable, final MapChangeListener<? super T, ? super U> listener) {
    // The wildcard bounds let a listener written for supertypes of the map's key and value types
    // be attached.
    Objects.<ObservableMap<? extends T, ? extends U>>requireNonNull(observable);
    Objects.<MapChangeListener<? super T, ? super U>>requireNonNull(listener);
    observable.addListener(listener);
  }
  
  /**
   * Forwards each map change to the consumer as (key, valueAdded, valueRemoved) after replaying
   * every existing entry; returns the listener for detaching.
   */
  public static <T extends Object, U extends Object> MapChangeListener<T, U> operator_doubleGreaterThan(final ObservableMap<T, U> observable, @Extension final Procedures.Procedure3<? super T, ? super U, ? super U> consumer) {
    Objects.<ObservableMap<T, U>>requireNonNull(observable);
    Objects.<Procedures.Procedure3<? super T, ? super U, ? super U>>requireNonNull(consumer);
    final MapChangeListener<T, U> listener = (MapChangeListener.Change<? extends T, ? extends U> change) -> {
      // On a plain put, valueRemoved is null; on a removal, valueAdded is null; when a put
      // replaces an existing key, both are set, for example put(k, 2) over 1 gives (k, 2, 1).
      consumer.apply(change.getKey(), change.getValueAdded(), change.getValueRemoved());
    };
    observable.addListener(listener);
    final Consumer<T> _function = (T it) -> {
      consumer.apply(it, observable.get(it), null);
    };
    // Each existing entry is replayed as an addition with null as the removed value.
    observable.keySet().forEach(_function);
    return listener;
  }
  
  /**
   * Keeps a node's pseudo class in step with a Boolean observable; the pair carries the node as
   * its key and the pseudo class as its value.
   */
  public static ChangeListener<? super Boolean> operator_doubleGreaterThan(final ObservableValue<Boolean> property, final Pair<Node, PseudoClass> styleableClass) {
    Objects.<ObservableValue<Boolean>>requireNonNull(property);
    Objects.<Pair<Node, PseudoClass>>requireNonNull(styleableClass);
    final Node node = styleableClass.getKey();
    final PseudoClass pseudoClass = styleableClass.getValue();
    Objects.<Node>requireNonNull(node);
    Objects.<PseudoClass>requireNonNull(pseudoClass);
    final ChangeListener<Boolean> listener = (ObservableValue<? extends Boolean> o, Boolean old, Boolean next) -> {
      // Unboxing requires the observable never to become null, or the listener throws on that
      // change.
      node.pseudoClassStateChanged(pseudoClass, next.booleanValue());
    };
    property.addListener(listener);
    // The initial sync makes the node match the current value at once; it also requires that value
    // to be non-null.
    node.pseudoClassStateChanged(pseudoClass, property.getValue().booleanValue());
    // The registered listener is returned, so `-` can detach it.
    return listener;
  }
  
  /**
   * Registers the handler from a (type, handler) pair and returns the handler, so the same pair
   * can later be passed to `-`.
   */
  public static <T extends Event> EventHandler<T> operator_doubleGreaterThan(final Node node, final Pair<EventType<T>, EventHandler<T>> typeHandler) {
    Objects.<Node>requireNonNull(node);
    Objects.<Pair<EventType<T>, EventHandler<T>>>requireNonNull(typeHandler);
    final EventType<T> type = typeHandler.getKey();
    final EventHandler<T> handler = typeHandler.getValue();
    node.<T>addEventHandler(type, handler);
    return handler;
  }
  
  /**
   * Removal matches on both the event type and the exact handler instance, so the pair must hold
   * the same objects used when adding.
   */
  public static <T extends Event> void operator_minus(final Node node, final Pair<EventType<T>, EventHandler<T>> typeHandler) {
    Objects.<Node>requireNonNull(node);
    Objects.<Pair<EventType<T>, EventHandler<T>>>requireNonNull(typeHandler);
    final EventType<T> type = typeHandler.getKey();
    final EventHandler<T> handler = typeHandler.getValue();
    node.<T>removeEventHandler(type, handler);
  }
  
  /**
   * Forwards set changes as (added, removed); JavaFX reports a set change as either an addition or
   * a removal, so the other argument is null.
   */
  public static <T extends Object> SetChangeListener<T> operator_doubleGreaterThan(final ObservableSet<T> observable, final Procedures.Procedure2<? super T, ? super T> consumer) {
    Objects.<ObservableSet<T>>requireNonNull(observable);
    Objects.<Procedures.Procedure2<? super T, ? super T>>requireNonNull(consumer);
    final SetChangeListener<T> listener = (SetChangeListener.Change<? extends T> change) -> {
      consumer.apply(change.getElementAdded(), change.getElementRemoved());
    };
    observable.addListener(listener);
    final Consumer<T> _function = (T it) -> {
      consumer.apply(it, null);
    };
    // Existing elements are replayed as additions, with null as the removed element.
    observable.forEach(_function);
    return listener;
  }
  
  /**
   * Detaches a custom {@link SetChangeListener} from an {@link Observable}
   */
  public static <T extends Object> void operator_minus(final ObservableSet<T> observable, final SetChangeListener<T> listener) {
    Objects.<ObservableSet<T>>requireNonNull(observable);
    Objects.<SetChangeListener<T>>requireNonNull(listener);
    observable.removeListener(listener);
  }
  
  public static StringExpression operator_plus(final StringExpression a, final ObservableStringValue b) {
    // The result recomputes whenever either string changes.
    return a.concat(b);
  }
  
  /**
   * JavaFX picks the result type from the operands: double if either is double, else float, else
   * long, else integer.
   */
  public static NumberBinding operator_plus(final NumberExpression a, final ObservableNumberValue b) {
    return a.add(b);
  }
  
  public static NumberBinding operator_plus(final NumberExpression a, final double b) {
    return a.add(b);
  }
  
  public static NumberBinding operator_plus(final NumberExpression a, final float b) {
    return a.add(b);
  }
  
  public static NumberBinding operator_plus(final NumberExpression a, final long b) {
    return a.add(b);
  }
  
  public static NumberBinding operator_plus(final NumberExpression a, final int b) {
    return a.add(b);
  }
  
  public static NumberBinding operator_minus(final NumberExpression a, final ObservableNumberValue b) {
    return a.subtract(b);
  }
  
  public static NumberBinding operator_minus(final NumberExpression a, final double b) {
    return a.subtract(b);
  }
  
  public static NumberBinding operator_minus(final NumberExpression a, final float b) {
    return a.subtract(b);
  }
  
  public static NumberBinding operator_minus(final NumberExpression a, final long b) {
    return a.subtract(b);
  }
  
  public static NumberBinding operator_minus(final NumberExpression a, final int b) {
    return a.subtract(b);
  }
  
  /**
   * Unary minus, so `-a` yields a binding to the negated value.
   */
  public static NumberBinding operator_minus(final NumberExpression a) {
    return a.negate();
  }
  
  public static NumberBinding operator_multiply(final NumberExpression a, final ObservableNumberValue b) {
    return a.multiply(b);
  }
  
  public static NumberBinding operator_multiply(final NumberExpression a, final double b) {
    return a.multiply(b);
  }
  
  public static NumberBinding operator_multiply(final NumberExpression a, final float b) {
    return a.multiply(b);
  }
  
  public static NumberBinding operator_multiply(final NumberExpression a, final long b) {
    return a.multiply(b);
  }
  
  public static NumberBinding operator_multiply(final NumberExpression a, final int b) {
    return a.multiply(b);
  }
  
  public static NumberBinding operator_divide(final NumberExpression a, final ObservableNumberValue b) {
    return a.divide(b);
  }
  
  public static NumberBinding operator_divide(final NumberExpression a, final double b) {
    return a.divide(b);
  }
  
  public static NumberBinding operator_divide(final NumberExpression a, final float b) {
    return a.divide(b);
  }
  
  public static NumberBinding operator_divide(final NumberExpression a, final long b) {
    return a.divide(b);
  }
  
  public static NumberBinding operator_divide(final NumberExpression a, final int b) {
    // With an integer-valued expression this is integer division; for example, 7 / 2 gives 3,
    // while a double expression would give 3.5.
    return a.divide(b);
  }
  
  public static BooleanBinding operator_equals(final NumberExpression a, final ObservableNumberValue b) {
    // Comparison between two observables tracks changes on both sides.
    return a.isEqualTo(b);
  }
  
  public static BooleanBinding operator_equals(final NumberExpression a, final double b) {
    // Zero tolerance means an exact floating-point match; for example, a binding holding 0.1 + 0.2
    // is not equal to 0.3.
    return a.isEqualTo(b, 0);
  }
  
  public static BooleanBinding operator_equals(final NumberExpression a, final float b) {
    return a.isEqualTo(b, 0);
  }
  
  public static BooleanBinding operator_equals(final NumberExpression a, final long b) {
    // Integer overloads compare exactly and need no tolerance argument.
    return a.isEqualTo(b);
  }
  
  public static BooleanBinding operator_equals(final NumberExpression a, final int b) {
    return a.isEqualTo(b);
  }
  
  public static BooleanBinding operator_notEquals(final NumberExpression a, final ObservableNumberValue b) {
    return a.isNotEqualTo(b);
  }
  
  public static BooleanBinding operator_notEquals(final NumberExpression a, final double b) {
    // Zero tolerance again makes this exact; any difference, however small, counts as not equal.
    return a.isNotEqualTo(b, 0);
  }
  
  public static BooleanBinding operator_notEquals(final NumberExpression a, final float b) {
    return a.isNotEqualTo(b, 0);
  }
  
  public static BooleanBinding operator_notEquals(final NumberExpression a, final long b) {
    return a.isNotEqualTo(b);
  }
  
  public static BooleanBinding operator_notEquals(final NumberExpression a, final int b) {
    return a.isNotEqualTo(b);
  }
  
  public static BooleanBinding operator_greaterThan(final NumberExpression a, final ObservableNumberValue b) {
    return a.greaterThan(b);
  }
  
  public static BooleanBinding operator_greaterThan(final NumberExpression a, final double b) {
    return a.greaterThan(b);
  }
  
  public static BooleanBinding operator_greaterThan(final NumberExpression a, final float b) {
    return a.greaterThan(b);
  }
  
  public static BooleanBinding operator_greaterThan(final NumberExpression a, final long b) {
    return a.greaterThan(b);
  }
  
  public static BooleanBinding operator_greaterThan(final NumberExpression a, final int b) {
    return a.greaterThan(b);
  }
  
  public static BooleanBinding operator_lessThan(final NumberExpression a, final ObservableNumberValue b) {
    return a.lessThan(b);
  }
  
  public static BooleanBinding operator_lessThan(final NumberExpression a, final double b) {
    return a.lessThan(b);
  }
  
  public static BooleanBinding operator_lessThan(final NumberExpression a, final float b) {
    return a.lessThan(b);
  }
  
  public static BooleanBinding operator_lessThan(final NumberExpression a, final long b) {
    return a.lessThan(b);
  }
  
  public static BooleanBinding operator_lessThan(final NumberExpression a, final int b) {
    return a.lessThan(b);
  }
  
  public static BooleanBinding operator_greaterEqualsThan(final NumberExpression a, final ObservableNumberValue b) {
    return a.greaterThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_greaterEqualsThan(final NumberExpression a, final double b) {
    return a.greaterThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_greaterEqualsThan(final NumberExpression a, final float b) {
    return a.greaterThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_greaterEqualsThan(final NumberExpression a, final long b) {
    return a.greaterThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_greaterEqualsThan(final NumberExpression a, final int b) {
    return a.greaterThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_lessEqualsThan(final NumberExpression a, final ObservableNumberValue b) {
    return a.lessThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_lessEqualsThan(final NumberExpression a, final double b) {
    return a.lessThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_lessEqualsThan(final NumberExpression a, final float b) {
    return a.lessThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_lessEqualsThan(final NumberExpression a, final long b) {
    return a.lessThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_lessEqualsThan(final NumberExpression a, final int b) {
    return a.lessThanOrEqualTo(b);
  }
  
  public static BooleanBinding operator_and(final BooleanExpression a, final ObservableBooleanValue b) {
    // The result updates whenever either operand changes.
    return a.and(b);
  }
  
  public static BooleanBinding operator_or(final BooleanExpression a, final ObservableBooleanValue b) {
    return a.or(b);
  }
  
  public static <T extends Object> BooleanBinding operator_equals(final ObjectExpression<T> a, final ObservableObjectValue<T> b) {
    // Values are compared with `equals`, and two nulls count as equal.
    return a.isEqualTo(b);
  }
  
  public static <T extends Object> BooleanBinding operator_equals(final ObjectExpression<T> a, final T b) {
    // The plain value is fixed; only `a` is observed.
    return a.isEqualTo(b);
  }
  
  public static <T extends Object> BooleanBinding operator_notEquals(final ObjectExpression<T> a, final ObservableObjectValue<T> b) {
    return a.isNotEqualTo(b);
  }
  
  public static <T extends Object> BooleanBinding operator_notEquals(final ObjectExpression<T> a, final T b) {
    return a.isNotEqualTo(b);
  }
  
  /**
   * Constants map to their lowercased `toString`, so a constant LARGE activates `:large` in CSS;
   * only later changes toggle classes, because nothing here applies the value held at
   * registration.
   */
  public static <E extends Enum<?>> void asPseudoClassesFor(final ObservableValue<E> theEnum, final Node node) {
    final EnumPseudoclassListener<E> listener = new EnumPseudoclassListener<E>(node, theEnum);
    theEnum.addListener(listener);
  }
  
  @SuppressWarnings("all")
  public static class EnumPseudoclassListener<E extends Enum<?>> implements ChangeListener<E> {
    private final Node node;
    
    /**
     * True when the property held a value at construction, so the cache was filled with every
     * constant of that enum type up front.
     */
    private final boolean initialized;
    
    /**
     * Guards handleChange only on the uninitialized path, where misses write new entries into the
     * plain HashMap.
     */
    private final Object lock = new Object();
    
    /**
     * Maps each constant to its lowercased pseudo class; filled up front or lazily by
     * handleChange.
     */
    private final Map<E, PseudoClass> pseudoClasses = CollectionLiterals.<E, PseudoClass>newHashMap();
    
    public EnumPseudoclassListener(final Node node, final ObservableValue<E> property) {
      this.node = node;
      this.initialized = this.initialize(property);
    }
    
    /**
     * Caches a pseudo class for every constant of the current value's enum type.
     * Returns false if the property holds no value yet.
     */
    private boolean initialize(final ObservableValue<E> property) {
      E _value = property.getValue();
      if (_value != null) {
        // `getDeclaringClass` is used because a constant with its own body is an anonymous
        // subclass whose `getClass().getEnumConstants()` returns null.
        final Class<?> enumClass = _value.getDeclaringClass();
        final Consumer<Object> _function = (Object it) -> {
          // A fixed locale keeps the lowercasing stable; under a Turkish default locale, for
          // example, "TITLE" would lowercase to a dotless "tıtle".
          this.pseudoClasses.put(((E) it), PseudoClass.getPseudoClass(it.toString().toLowerCase(Locale.US)));
        };
        ((List<?>)Conversions.doWrapArray(enumClass.getEnumConstants())).forEach(_function);
        return true;
      }
      return false;
    }
    
    @Override
    public void changed(final ObservableValue<? extends E> observable, final E oldValue, final E newValue) {
      // When the cache was filled up front, lookups for constants of that enum find an entry
      // without writing, so the lock is skipped.
      if (this.initialized) {
        this.handleChange(oldValue, newValue);
      } else {
        synchronized (this.lock) {
          this.handleChange(oldValue, newValue);
        }
      }
    }
    
    private void handleChange(final E oldValue, final E newValue) {
      // The old class is switched off before the new one is switched on; if two constants
      // lowercase to the same name, such as Foo and FOO, this order leaves it on.
      if (oldValue!=null) {
        PseudoClass oldPseudoClass = this.pseudoClasses.get(oldValue);
        if (oldPseudoClass == null) {
          PseudoClass _pseudoClass = PseudoClass.getPseudoClass(oldValue.toString().toLowerCase(Locale.US));
          final Procedures.Procedure1<PseudoClass> _function = (PseudoClass it) -> {
            this.pseudoClasses.put(oldValue, it);
          };
          // The Xbase `=>` operator passes the new pseudo class to the lambda, which caches it,
          // and then returns it, so a miss both fills the cache and yields the value.
          oldPseudoClass = ObjectExtensions.<PseudoClass>operator_doubleArrow(_pseudoClass, _function);
        }
        this.node.pseudoClassStateChanged(oldPseudoClass, false);
      }
      if (newValue!=null) {
        PseudoClass newPseudoClass = this.pseudoClasses.get(newValue);
        if (newPseudoClass == null) {
          PseudoClass _pseudoClass_1 = PseudoClass.getPseudoClass(newValue.toString().toLowerCase(Locale.US));
          final Procedures.Procedure1<PseudoClass> _function_1 = (PseudoClass it) -> {
            this.pseudoClasses.put(newValue, it);
          };
          newPseudoClass = ObjectExtensions.<PseudoClass>operator_doubleArrow(_pseudoClass_1, _function_1);
        }
        // JavaFX only re-applies styles when the state actually changes, so switching on an
        // already active class does nothing.
        this.node.pseudoClassStateChanged(newPseudoClass, true);
      }
    }
  }
}
