package net.obvivik.fxtended;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.eclipse.xtend.core.compiler.batch.XtendCompilerTester;
import org.eclipse.xtend.core.compiler.batch.XtendCompilerTester.CompilationResult;

/** Test helper: compiles Xtend sources with the real Xtend compiler and runs what it generates. */
public final class Xtend {

	private static final XtendCompilerTester COMPILER = XtendCompilerTester
			.newXtendCompilerTester(Xtend.class.getClassLoader());

	private static boolean fxStarted;

	private Xtend() {
	}

	public static CompilationResult compile(String source) {
		CompilationResult[] result = new CompilationResult[1];
		COMPILER.compile(source, r -> result[0] = r);
		return result[0];
	}

	/** The errors and warnings of the compile, as "ERROR: message" or "WARNING: message". */
	public static List<String> problems(String source) {
		return compile(source).getAllProblems().stream().map(p -> p.getSeverity() + ": " + p.getMessage())
				.collect(Collectors.toList());
	}

	/** Compiles the source and returns the class of that name, or its only class. */
	public static Class<?> load(String source, String... className) {
		CompilationResult result = compile(source);
		return className.length == 0 ? result.getCompiledClass() : result.getCompiledClass(className[0]);
	}

	public static Object call(Object target, String method, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						if (e.getCause() instanceof Error) {
							throw (Error) e.getCause();
						}
						throw (Exception) e.getCause();
					}
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	public static synchronized void startFx() {
		if (!fxStarted) {
			Platform.startup(() -> {
			});
			fxStarted = true;
		}
	}

	/** Runs the work on the FX thread and waits for its result. */
	public static <T> T onFx(Callable<T> work) throws Exception {
		startFx();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}
}
