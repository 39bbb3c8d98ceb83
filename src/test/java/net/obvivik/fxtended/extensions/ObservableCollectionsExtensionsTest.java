/*
 * Checks that linking an observable list or map to a plain list forwards only changes made after
 * the link, either as they are or mapped by a function. Every form, push with >> and pull with <<
 * or pull(), is tested for both lists and maps. The item present before linking never reaches the
 * targets.
 */
package net.obvivik.fxtended.extensions;

import static net.obvivik.fxtended.extensions.ObservableCollectionsExtensions.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Pair;
import org.junit.jupiter.api.Test;

/** Job 18: later changes of an observable list or map forwarded into a list. */
class ObservableCollectionsExtensionsTest {

	@Test
	void listsPushAndPullLaterChangesWithAndWithoutMapping() {
		// "old" is present before any link and must not be copied into the targets.
		ObservableList<String> source = FXCollections.observableArrayList("old");
		List<String> pushed = new ArrayList<>();
		List<String> pulled = new ArrayList<>();
		List<Integer> lengths = new ArrayList<>();
		operator_doubleGreaterThan(source, pushed);
		operator_doubleLessThan(pulled, source);
		operator_doubleGreaterThan(source, Pair.of(lengths, (Function1<String, Integer>) String::length));
		source.addAll("a", "bb");
		source.remove("a");
		// Trace: "a" and "bb" are added, and then removing "a" removes it from each target,
		// leaving only "bb".
		assertEquals(List.of("bb"), pushed);
		assertEquals(List.of("bb"), pulled);
		// Mapped items are removed by their mapped value: lengths go from [1, 2] to [2].
		assertEquals(List.of(2), lengths);
		List<Integer> pulledLengths = new ArrayList<>();
		// Linked after the earlier changes, so only the later "ccc" arrives as length 3.
		pull(pulledLengths, source, String::length);
		source.add("ccc");
		assertEquals(List.of(3), pulledLengths);
	}

	@Test
	void mapsPushAndPullLaterValuesWithAndWithoutMapping() {
		ObservableMap<String, String> source = FXCollections.observableHashMap();
		List<String> pushed = new ArrayList<>();
		List<String> pulled = new ArrayList<>();
		List<Integer> lengths = new ArrayList<>();
		List<Integer> pulledLengths = new ArrayList<>();
		operator_doubleGreaterThan(source, pushed);
		operator_doubleLessThan(pulled, source);
		operator_doubleGreaterThan(source, Pair.of(lengths, (Function1<String, Integer>) String::length));
		pull(pulledLengths, source, String::length);
		source.put("k", "a");
		source.put("k", "bb");
		source.put("j", "ccc");
		source.remove("j");
		// Trace: putting "a" adds it and replacing it with "bb" swaps it; "ccc" is added and then
		// removed with key j, leaving "bb", or length 2.
		assertEquals(List.of("bb"), pushed);
		assertEquals(List.of("bb"), pulled);
		assertEquals(List.of(2), lengths);
		assertEquals(List.of(2), pulledLengths);
	}
}
