/*
 * Tests @PanelTest: the generated static main must show an instance of the panel as the root of a
 * showing Stage, and the processor must reject a class that is not a Parent or that already has a
 * main method.
 */
package net.obvivik.fxtended;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class PanelTestProcessorTest {

	@Test
	void mainShowsANewPanelInTheTestAppStage() throws Exception {
		Class<?> panel = Xtend.load("""
				@net.obvivik.fxtended.annotations.layout.PanelTest
				class Panel extends javafx.scene.layout.StackPane {}
				""");
		// startFx starts the FX toolkit at most once per JVM, so this does nothing if an earlier
		// test already started it.
		Xtend.startFx();
		// The cast to Object passes the String array as one argument rather than spreading it into
		// varargs.
		Xtend.call(panel, "main", (Object) new String[0]);
		boolean shown = false;
		// Polls up to 100 times at 100 ms intervals, about ten seconds, until a showing Stage has
		// a panel instance as its scene root.
		for (int i = 0; i < 100 && !shown; i++) {
			Thread.sleep(100);
			shown = Xtend.onFx(() -> Window.getWindows().stream().anyMatch(
					w -> w instanceof Stage && w.isShowing() && panel.isInstance(w.getScene().getRoot())));
		}
		assertTrue(shown);
	}

	@Test
	void rejectsANonParentAndAnOwnMain() {
		assertEquals(List.of("ERROR: PanelTest can only be used on classes derived from class javafx.scene.Parent"),
				Xtend.problems("@net.obvivik.fxtended.annotations.layout.PanelTest class A {}"));
		assertEquals(List.of("ERROR: This class already contains a method called 'main'."), Xtend.problems("""
				@net.obvivik.fxtended.annotations.layout.PanelTest class B extends javafx.scene.layout.Pane {
					def static void main(String[] args) {}
				}
				"""));
	}
}
