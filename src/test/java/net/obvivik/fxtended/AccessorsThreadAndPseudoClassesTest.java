/*
 * Checks FXAccessors, OnFXThread and PseudoClasses end to end. Each test compiles a small Xtend
 * class through the Xtend test helper and calls the generated members by name, on or off the
 * JavaFX Application Thread.
 */
package net.obvivik.fxtended;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.css.PseudoClass;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

/** Jobs 14 to 16: @FXAccessors, @OnFXThread and @PseudoClasses. */
class AccessorsThreadAndPseudoClassesTest {

	/**
	 * Box covers one case per field: default accessors with a custom exception, set visibilities,
	 * NONE, ReadOnly, a hand-written getter, a nested exception class and a final val.
	 */
	@Test
	void fxAccessorsAddCheckedAccessorsWithTheirVisibilities() throws Exception {
		var result = Xtend.compile("""
				import net.obvivik.fxtended.annotations.binding.*
				import org.eclipse.xtend.lib.annotations.AccessorType
				class Box extends javafx.scene.layout.Pane {
					@FXAccessors(exception=UnsupportedOperationException, message="FX only!") String text
					@FXAccessors(#[AccessorType.PROTECTED_GETTER, AccessorType.PRIVATE_SETTER]) int size
					@FXAccessors(AccessorType.NONE) int none
					@FXAccessors @ReadOnly int fixed
					@FXAccessors String own
					@FXAccessors(exception=Failure, message="nested") String nested
					@FXAccessors val String name = "v"
					static class Failure extends RuntimeException { new(String m) { super(m) } }
					def String getOwn() { "own" }
				}
				""");
		Class<?> type = result.getCompiledClass();
		Object box = Xtend.onFx(() -> type.getConstructor().newInstance());
		// Box is not yet in a scene, so this off-thread setter call is expected to pass the check.
		Xtend.call(box, "setText", "off scene");
		assertEquals("off scene", Xtend.call(box, "getText"));
		Xtend.onFx(() -> new Scene((Pane) box));
		var e = assertThrows(UnsupportedOperationException.class, () -> Xtend.call(box, "setText", "in scene"));
		// The message is the annotation's message followed by the current thread.
		assertTrue(e.getMessage().startsWith("FX only! Current thread = "));
		assertThrows(UnsupportedOperationException.class, () -> Xtend.call(box, "getText"));
		// The nested Failure class is thrown as Box$Failure.
		assertEquals("Box$Failure", assertThrows(RuntimeException.class, () -> Xtend.call(box, "getNested")).getClass()
				.getName());
		Xtend.onFx(() -> Xtend.call(box, "setText", "on FX"));
		assertEquals("on FX", Xtend.onFx(() -> Xtend.call(box, "getText")));
		// The generated getter carries the CheckFXThread annotation with the values copied from
		// FXAccessors.
		assertTrue(result.getSingleGeneratedCode().contains("@CheckFXThread(exception = UnsupportedOperationException.class,"
				+ " message = \"FX only!\")\n  public String getText() {"));

		assertTrue(Modifier.isProtected(type.getDeclaredMethod("getSize").getModifiers()));
		assertTrue(Modifier.isPrivate(type.getDeclaredMethod("setSize", int.class).getModifiers()));
		Set<String> methods = java.util.Arrays.stream(type.getDeclaredMethods()).map(m -> m.getName())
				.collect(Collectors.toSet());
		// getOwn is the hand-written one and setOwn is generated. The val field name gets no
		// setter.
		assertTrue(methods.containsAll(Set.of("getOwn", "setOwn", "getName")) && !methods.contains("setName"));
		// NONE and ReadOnly fields receive no accessors at all.
		assertTrue(methods.stream().noneMatch(m -> m.endsWith("None") || m.endsWith("Fixed")));
		assertEquals("own", Xtend.onFx(() -> Xtend.call(box, "getOwn")));
	}

	@Test
	void onFXThreadRunsTheBodyOnTheFxThread() throws Exception {
		// run records its tag and whether it ran on the JavaFX Application Thread.
		Object runner = Xtend.load("""
				class Runner {
					public val threads = <String>newArrayList
					@net.obvivik.fxtended.annotations.binding.OnFXThread def void run(String tag) {
						threads += tag + " " + javafx.application.Platform.isFxApplicationThread
					}
				}
				""").getConstructor().newInstance();
		Xtend.startFx();
		// Called off the FX thread, so the body is queued through runLater.
		Xtend.call(runner, "run", "later");
		List<String> onFx = Xtend.onFx(() -> {
			Xtend.call(runner, "run", "now");
			// Copied on the FX thread, after both calls have been made there.
			return List.copyOf((List<String>) runner.getClass().getField("threads").get(runner));
		});
		// The call from the FX thread ran at once, after the one handed over before it.
		assertEquals(List.of("later true", "now true"), onFx);
	}

	@Test
	void onFXThreadRejectsAMethodThatReturnsAValue() {
		assertEquals(List.of("ERROR: Only methods declared void can be run on the JavaFX Application Thread."),
				Xtend.problems("""
						class A { @net.obvivik.fxtended.annotations.binding.OnFXThread def int get() { 1 } }
						"""));
	}

	@Test
	void pseudoClassesGettersReturnTheSamePseudoClass() throws Exception {
		Class<?> type = Xtend.load("""
				@net.obvivik.fxtended.annotations.css.PseudoClasses("foo", "foo-bar") class Styles {}
				""");
		// JavaFX returns one instance per pseudo-class name, so the getter must return that same
		// object.
		assertSame(PseudoClass.getPseudoClass("foo"), Xtend.call(type, "getFoo"));
		Object fooBar = Xtend.call(type, "getFooBar");
		assertEquals("foo-bar", ((PseudoClass) fooBar).getPseudoClassName());
		// The second call returns the instance stored on the first call.
		assertSame(fooBar, Xtend.call(type, "getFooBar"));
	}
}
