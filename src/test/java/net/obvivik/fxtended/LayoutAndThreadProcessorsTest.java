/*
 * Compiles small Xtend sources with the layout, thread-check and locking annotations through the
 * Xtend helper, then checks the generated code in two ways. Generated members are called by
 * reflection, and the compiler's problem messages are compared as "SEVERITY: message" strings.
 * Instances of JavaFX node classes are created on the FX thread through onFx. The one test that
 * sets a system property clears it again straight after compiling, so it does not reach the
 * compiles of other tests.
 */
package net.obvivik.fxtended;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.ConcurrentModificationException;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** Jobs 3 to 6: @FXMLRoot, @CheckFXThread, @TestCheckFXThread and @Synchronized. */
class LayoutAndThreadProcessorsTest {

	/**
	 * Three classes share one compile: Entry uses its own name as the FXML file name, Plain names
	 * Entry's file but writes no initialize method, and NoFile names a file that cannot be found.
	 */
	private static final String ENTRY = """
			package p
			import java.net.URL
			import java.util.ResourceBundle
			@net.obvivik.fxtended.annotations.layout.FXMLRoot
			class Entry extends javafx.scene.layout.StackPane {
				@javafx.fxml.FXML public javafx.scene.control.Label label
				public var initialized = false
				override initialize(URL location, ResourceBundle resources) { initialized = true }
			}
			@net.obvivik.fxtended.annotations.layout.FXMLRoot("Entry")
			class Plain extends javafx.scene.layout.StackPane {}
			@net.obvivik.fxtended.annotations.layout.FXMLRoot("Missing")
			class NoFile extends javafx.scene.layout.StackPane {
				override initialize(URL location, ResourceBundle resources) {}
			}
			""";

	@Test
	void fxmlRootLoadsItsFileWithTheInstanceAsRootAndController() throws Exception {
		var result = Xtend.compile(ENTRY);
		// Construction runs on the FX thread through onFx, which waits up to ten seconds and
		// rethrows whatever the constructor threw.
		Parent entry = Xtend.onFx(() -> (Parent) result.getCompiledClass("p.Entry").getConstructor().newInstance());
		// The label field is filled by FXML injection, and its parent is the instance itself,
		// which shows that the instance served as the FXML root.
		Label label = (Label) entry.getClass().getField("label").get(entry);
		assertEquals("Hello", label.getText());
		assertSame(entry, label.getParent());
		// The flag is true only if the generated constructor called initialize after the file was
		// loaded.
		assertTrue((Boolean) entry.getClass().getField("initialized").get(entry));
		// A class that writes no initialize method loads its file too.
		assertEquals(1, Xtend.onFx(() -> (Parent) result.getCompiledClass("p.Plain").getConstructor().newInstance())
				.getChildrenUnmodifiable().size());
		// A reflective constructor call wraps what the constructor throws in
		// InvocationTargetException, so getCause gives the exception thrown by the generated code.
		var missing = assertThrows(InvocationTargetException.class,
				() -> result.getCompiledClass("p.NoFile").getConstructor().newInstance()).getCause();
		assertInstanceOf(IllegalStateException.class, missing);
		assertEquals("Cannot find FXML file 'Missing.fxml'!", missing.getMessage());
	}

	@Test
	void fxmlRootRejectsAnOwnNoArgConstructorAndWarnsOfOneWithoutThis() {
		// Shared start of the class; each case appends only a constructor and the closing brace.
		String head = "@net.obvivik.fxtended.annotations.layout.FXMLRoot class A extends javafx.scene.layout.Pane {"
				+ " override initialize(java.net.URL l, java.util.ResourceBundle r) {} ";
		// An own no-argument constructor would clash with the generated one, so it is an error.
		assertEquals(List.of("ERROR: Constructor will be generated automatically! Use 'initialize()' method for"
				+ " customized initialization. "), Xtend.problems(head + "new() {} }"));
		// A constructor with parameters is allowed, but without this() it skips the generated
		// loading, so it only draws a warning.
		assertEquals(List.of("WARNING: Constructor does not explicitly call 'this()'. No FXML will content be loaded!"),
				Xtend.problems(head + "new(String s) {} }"));
	}

	/**
	 * Covers a custom exception with a message, the test-only check that depends on a compile
	 * property, and an exception type nested in the checked class itself.
	 */
	private static final String CHECKED = """
			package p
			import net.obvivik.fxtended.annotations.binding.*
			class Checked extends javafx.scene.layout.Pane {
				@CheckFXThread(exception=java.util.ConcurrentModificationException, message="Off FX!")
				def String hello(String who) { "hi " + who }
				@TestCheckFXThread(message="Test check!")
				def int answer() { 42 }
				@CheckFXThread(exception=Failure, message="nested") def void nested() {}
				static class Failure extends RuntimeException { new(String m) { super(m) } }
			}
			""";

	/**
	 * Creates the node on the FX thread and makes it the root of a new Scene, so it sits in a
	 * scene when the tests later call its checked methods.
	 */
	private static Node inScene(Class<?> type) throws Exception {
		return Xtend.onFx(() -> {
			Node node = (Node) type.getConstructor().newInstance();
			new Scene((Parent) node);
			return node;
		});
	}

	@Test
	void checkFXThreadThrowsOffTheFxThreadWhileInASceneAndPassesOnIt() throws Exception {
		Node node = inScene(Xtend.load(CHECKED, "p.Checked"));
		// JUnit's thread is not the FX thread, so the check throws; the message is the configured
		// text followed by " Current thread = " and the calling thread's name.
		var e = assertThrows(ConcurrentModificationException.class, () -> Xtend.call(node, "hello", "you"));
		assertEquals("Off FX! Current thread = " + Thread.currentThread().getName(), e.getMessage());
		assertEquals("hi you", Xtend.onFx(() -> Xtend.call(node, "hello", "you")));
		// Checked$Failure is the binary name of the nested class, so this shows that the nested
		// exception type was used.
		assertEquals("p.Checked$Failure", assertThrows(RuntimeException.class, () -> Xtend.call(node, "nested"))
				.getClass().getName());
		// Without the compile property, @TestCheckFXThread leaves the method as written.
		assertEquals(42, Xtend.call(node, "answer"));
	}

	@Test
	void testCheckFXThreadChecksWithItsOwnValuesWhenTheCompilePropertyIsSet() throws Exception {
		// The property is read at compile time, so it is set only around load and cleared in
		// finally, even if the compile fails.
		System.setProperty("fxtended.compile.check.fx.thread", "true");
		Class<?> type;
		try {
			type = Xtend.load(CHECKED, "p.Checked");
		} finally {
			System.clearProperty("fxtended.compile.check.fx.thread");
		}
		Node node = inScene(type);
		// No exception type is given in @TestCheckFXThread here, and the thrown type is
		// IllegalStateException.
		var e = assertThrows(IllegalStateException.class, () -> Xtend.call(node, "answer"));
		assertTrue(e.getMessage().startsWith("Test check! Current thread = "));
		assertEquals(42, Xtend.onFx(() -> Xtend.call(node, "answer")));
	}

	@Test
	void checkFXThreadWarnsOnANonNodeAndAnInferredReturnType() {
		// Class A does not extend Node, so the annotation only draws a warning.
		assertEquals(List.of("WARNING: Annotation CheckFXThread has no effect on classes that are not derived from"
				+ " javafx.scene.Node"), Xtend.problems("""
				class A { @net.obvivik.fxtended.annotations.binding.CheckFXThread def void run() {} }
				"""));
		// run() infers its return type from the body, which the processor refuses to wrap, so it
		// warns.
		assertEquals(List.of("WARNING: Cannot add thread check on Method with inferred return type. Please specify"
				+ " explicit return type!"), Xtend.problems("""
				class B extends javafx.scene.layout.Pane {
					@net.obvivik.fxtended.annotations.binding.CheckFXThread def run() { 1 }
				}
				"""));
	}

	@Test
	void synchronizedLocksTheObjectOrTheNamedField() throws Exception {
		Object locked = Xtend.load("""
				import net.obvivik.fxtended.annotations.concurrent.Synchronized
				import java.util.List
				class Locked {
					val lock = new Object
					@Synchronized def boolean onThis() { Thread.holdsLock(this) }
					@Synchronized("lock") def boolean onLock(int i) { Thread.holdsLock(lock) && !Thread.holdsLock(this) }
					static val LOCK = new Object
					@Synchronized("LOCK") def static boolean onStatic() { Thread.holdsLock(LOCK) }
					@Synchronized("lock") def <T> T first(List<T> l) { l.get(0) }
				}
				""").getConstructor().newInstance();
		// holdsLock(this) is true inside the method, so the plain annotation locks on the
		// instance.
		assertTrue((Boolean) Xtend.call(locked, "onThis"));
		// Naming a field locks on that field's object and not on the instance.
		assertTrue((Boolean) Xtend.call(locked, "onLock", 1));
		// Passing the Class makes call invoke the static method with a null target; the static
		// method locks on the static field.
		assertTrue((Boolean) Xtend.call(locked.getClass(), "onStatic"));
		// A generic method keeps its type parameter when wrapped and returns the list's first
		// element.
		assertEquals("a", Xtend.call(locked, "first", List.of("a")));
		// The lock on the instance is released once the calls have returned.
		assertFalse(Thread.holdsLock(locked));
	}

	@Test
	void synchronizedRejectsAbstractMethodsAndDefaultMethodsWithAField() {
		// An abstract method has no body to wrap, so it is an error.
		assertEquals(List.of("ERROR: Abstract methods cannot be synchronized."), Xtend.problems("""
				abstract class A { @net.obvivik.fxtended.annotations.concurrent.Synchronized def void run() }
				"""));
		// An interface method cannot lock on a field, so naming one on a default method is an
		// error.
		assertEquals(List.of("ERROR: Default methods cannot be synchronized on a field."), Xtend.problems("""
				interface I { @net.obvivik.fxtended.annotations.concurrent.Synchronized("x") def void run() {} }
				"""));
	}
}
