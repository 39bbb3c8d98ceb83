/*
 * Checks the App annotation: the generated main must launch the application and call start, and an
 * unsupported superclass or a hand-written main must be rejected with an error.
 */
package net.obvivik.fxtended;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AppProcessorTest {

	@Test
	void mainLaunchesTheApplicationAndRunsStart() throws Exception {
		Class<?> app = Xtend.load("""
				package p
				@net.obvivik.fxtended.annotations.app.App
				class Hello {
					public static val started = new java.util.concurrent.CountDownLatch(1)
					override start(javafx.stage.Stage stage) { started.countDown }
				}
				""");
		// main runs on its own thread; launching an application blocks until it exits.
		Thread main = new Thread(() -> {
			try {
				Xtend.call(app, "main", (Object) new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Gives the launching thread the class loader that loaded the compiled class.
		main.setContextClassLoader(app.getClassLoader());
		main.start();
		// Waits at most ten seconds for start to count the latch down.
		assertTrue(((CountDownLatch) app.getField("started").get(null)).await(10, TimeUnit.SECONDS));
	}

	@Test
	void rejectsAnotherSuperclassAndAnOwnMain() {
		// Thread is neither Application nor Object, so it is rejected.
		assertEquals(List.of("ERROR: Application classes can only be derived from class javafx.application.Application"
				+ " or directly from java.lang.Object. This class extends java.lang.Thread."),
				Xtend.problems("@net.obvivik.fxtended.annotations.app.App class A extends Thread {}"));
		assertEquals(List.of("ERROR: This class already contains a method called 'main'."), Xtend.problems("""
				@net.obvivik.fxtended.annotations.app.App class B {
					override start(javafx.stage.Stage stage) {}
					def static void main(String[] args) {}
				}
				"""));
	}
}
