/*
 * Tests @Styleable properties. Four classes are compiled once: Gauge builds its metadata list
 * eagerly, LazyGauge builds it lazily, and each subclass adds one property with the other build
 * style. Every instance is styled on the FX thread and put into a Scene, and applyCss is called
 * before its values are read. The values are then read through the generated getters.
 */
package net.obvivik.fxtended;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.css.CssMetaData;
import javafx.scene.Scene;
import javafx.scene.layout.Region;

import org.eclipse.xtend.core.compiler.batch.XtendCompilerTester.CompilationResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 13: @Styleable properties set by JavaFX CSS. */
class StyleableTest {

	/**
	 * Shared by all tests and set once in the BeforeAll method.
	 */
	private static CompilationResult result;

	@BeforeAll
	static void compile() {
		// SubGauge adds a lazy property to an eager parent, and SubLazyGauge adds an eager
		// property to a lazy parent, so both mixes are covered.
		result = Xtend.compile("""
				package p
				import net.obvivik.fxtended.annotations.binding.*
				class Gauge extends javafx.scene.layout.Region {
					@BindableProperty @Styleable("-fx-title") String title = "x"
					@BindableProperty @Styleable("-fx-level") double level = 1.0
					@BindableProperty @Styleable("-fx-on") boolean on
					def String getFullQualifiedName() { "p.Gauge" }
				}
				class LazyGauge extends javafx.scene.layout.Region {
					@BindableProperty @Styleable("-fx-size") @Lazy double size
					def String getFullQualifiedName() { "p.LazyGauge" }
				}
				class SubGauge extends Gauge {
					@BindableProperty @Styleable("-fx-ticks") @Lazy int ticks = 2
				}
				class SubLazyGauge extends LazyGauge {
					@BindableProperty @Styleable("-fx-ticks") int ticks = 2
				}
				""");
	}

	/**
	 * Builds a Gauge on the FX thread and may bind level to a constant 9. It then sets the inline
	 * style, attaches a Scene and calls applyCss, so the styles are applied before the node is
	 * returned.
	 */
	private static Region styled(String style, boolean bindLevel) throws Exception {
		return Xtend.onFx(() -> {
			Region gauge = (Region) result.getCompiledClass("p.Gauge").getConstructor().newInstance();
			if (bindLevel) {
				((DoubleProperty) Xtend.call(gauge, "levelProperty")).bind(new javafx.beans.property.SimpleDoubleProperty(9));
			}
			gauge.setStyle(style);
			new Scene(gauge);
			gauge.applyCss();
			return gauge;
		});
	}

	@Test
	void inlineStyleAndTheClassCssFileSetTheFields() throws Exception {
		Region gauge = styled("-fx-title: \"styled\"; -fx-on: true;", false);
		assertEquals("styled", Xtend.call(gauge, "getTitle"));
		assertEquals(true, Xtend.call(gauge, "isOn"));
		// Neither the inline style nor the initializer value 1.0 gives 3.0, so this value is
		// expected to come from the class's own stylesheet.
		assertEquals(3.0, Xtend.call(gauge, "getLevel"));
	}

	@Test
	void boundPropertyIsNotSetByCss() throws Exception {
		// CSS gives 5, but the property is bound to 9, so the bound value stays.
		assertEquals(9.0, Xtend.call(styled("-fx-level: 5;", true), "getLevel"));
	}

	@Test
	void metaDataListHoldsTheSuperclassesAndTheFields() throws Exception {
		List<CssMetaData<?, ?>> list = (List<CssMetaData<?, ?>>) Xtend.call(styled("", false), "getCssMetaData");
		assertTrue(list.containsAll(Region.getClassCssMetaData()));
		// After Region's entries, the list holds the class's own properties in the order the
		// fields are declared.
		assertEquals(List.of("-fx-title", "-fx-level", "-fx-on"), list.subList(Region.getClassCssMetaData().size(),
				list.size()).stream().map(CssMetaData::getProperty).toList());
	}

	@Test
	void lazyListIsBuiltAtItsFirstUse() throws Exception {
		Class<?> lazy = result.getCompiledClass("p.LazyGauge");
		// STYLEABLES is a static field that may be private, so it is made accessible before it is
		// read.
		Field styleables = lazy.getDeclaredField("STYLEABLES");
		styleables.setAccessible(true);
		Object gauge = Xtend.onFx(() -> lazy.getConstructor().newInstance());
		// Construction alone does not build the lazy list.
		assertNull(styleables.get(null));
		Object list = Xtend.call(gauge, "getCssMetaData");
		// The first getCssMetaData call builds the list, stores it in the static field and returns
		// that same object.
		assertSame(list, styleables.get(null));
		assertEquals("-fx-size", ((List<CssMetaData<?, ?>>) list).get(Region.getClassCssMetaData().size()).getProperty());
		Field eager = result.getCompiledClass("p.Gauge").getDeclaredField("STYLEABLES");
		eager.setAccessible(true);
		// Reading the static field initializes Gauge, and the eager list is built then.
		assertNotNull(eager.get(null));
	}

	@Test
	void subclassIsStyledThroughItsSuperclassesMetaDataAndItsOwn() throws Exception {
		// Each pair is a class name and the getter of a property from its superclass; the style
		// sets all three properties, and each class has only two of them.
		for (String[] sub : new String[][] { { "p.SubGauge", "getLevel" }, { "p.SubLazyGauge", "getSize" } }) {
			Region gauge = Xtend.onFx(() -> {
				Region g = (Region) result.getCompiledClass(sub[0]).getConstructor().newInstance();
				g.setStyle("-fx-level: 5; -fx-size: 5; -fx-ticks: 6;");
				new Scene(g);
				g.applyCss();
				return g;
			});
			assertEquals(5.0, Xtend.call(gauge, sub[1]));
			// The subclass's own ticks property is styled too, from its initial 2 to 6.
			assertEquals(6, Xtend.call(gauge, "getTicks"));
		}
	}
}
