/*
 * Builds small directed graphs from "source>target" strings, runs CrumbTrail.prune through a
 * wrapper with fixed arguments, and checks each result with assertPruned: no cycle is left and the
 * root reaches every good. prune changes the graph and the good set in place, so tests copy a set
 * before the call when they need its old contents. The cases cover breaking cycles and dropping
 * unneeded nodes, layering orders around postponed nodes, the removeOnlyCycles and debug outputs,
 * additional mode keeping k nodes, and a layer 70 nodes wide. The helpers graph, set, assertPruned
 * and prune are also used by the other test classes.
 */
package de.zalmenex.crumbtrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalmenex.crumbtrail.pruner.CrumbTrail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.alg.CycleDetector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.BreadthFirstIterator;
import org.junit.Test;

public class PruneTest {

	/** A graph from edges written "source>target". */
	static DefaultDirectedGraph<String, DefaultEdge> graph(String... edges) {
		// A JGraphT DefaultDirectedGraph allows self-loops, so "a>a" adds a loop, but it rejects a
		// second edge between the same pair.
		DefaultDirectedGraph<String, DefaultEdge> g = new DefaultDirectedGraph<>(DefaultEdge.class);
		for (String e : edges) {
			// An item without ">" gives a one-element array, and st[1] then throws. Adding a
			// vertex that is already present changes nothing.
			String[] st = e.split(">");
			g.addVertex(st[0]);
			g.addVertex(st[1]);
			g.addEdge(st[0], st[1]);
		}
		return g;
	}

	static Set<String> set(String... items) {
		// Returns a mutable HashSet, because prune removes entries from the set it receives.
		return new HashSet<>(Arrays.asList(items));
	}

	/** The graph has no cycle and root reaches every node of goods. */
	static void assertPruned(DefaultDirectedGraph<String, DefaultEdge> g, String root, Set<String> goods) {
		// CycleDetector looks at the whole graph, including vertices the root does not reach.
		assertFalse("cycle left", new CycleDetector<>(g).detectCycles());
		Set<String> reached = new HashSet<>();
		// The breadth-first walk also visits root itself, so root counts as reached.
		new BreadthFirstIterator<>(g, root).forEachRemaining(reached::add);
		assertTrue("unreachable goods in " + g, reached.containsAll(goods));
	}

	static void prune(DefaultDirectedGraph<String, DefaultEdge> g, Set<String> good, Set<String> k, String name,
			boolean additional, boolean removeOnlyCycles, boolean debug) throws Exception {
		// Only the graph, the good and k sets, the name and the last three flags vary. The root is
		// always "R", and the trace goes to name + ".out" in the working directory, which
		// removeOnlyCycles reads back.
		CrumbTrail.prune("data/test/" + name + "/state", true, false, true, additional, g, "R", good, k,
				name + ".out", name, name, "G", removeOnlyCycles, debug);
	}

	@Test
	public void pruneBreaksCyclesAndDropsWhatNoGoodNeeds() throws Exception {
		// The graph has a two-cycle a<->b, the self-loop a>a and the back edge b>R. d reaches no
		// good, and u reaches g1 but R cannot reach u.
		DefaultDirectedGraph<String, DefaultEdge> g = graph("R>a", "R>b", "a>b", "b>a", "a>g1", "b>g2", "a>a",
				"b>R", "a>d", "u>g1");
		// gx is not in the graph, and the check after prune shows it dropped from good.
		Set<String> good = set("g1", "g2", "gx");
		prune(g, good, set(), "prune", false, false, false);

		assertPruned(g, "R", good);
		assertEquals(set("g1", "g2"), good);
		assertFalse(g.containsEdge("a", "a"));
		// R ends with no incoming edge, so b>R has been removed.
		assertTrue(g.incomingEdgesOf("R").isEmpty());
		assertFalse(g.containsVertex("d"));
		assertFalse(g.containsVertex("u"));
	}

	/**
	 * The timeout fails the test if prune runs longer than 30 seconds on one of these layerings.
	 */
	@Test(timeout = 30000)
	public void pruneKeepsEveryGoodReachable() throws Exception {
		// R is taken from its postponed level before b and a are layered.
		DefaultDirectedGraph<String, DefaultEdge> g = graph("R>a", "a>b", "b>c", "c>d", "c>e", "e>d", "d>g1",
				"R>g2");
		prune(g, set("g1", "g2"), set(), "earlyroot", false, false, false);
		// This graph has no cycle and every node leads to a good, so all 8 edges stay.
		assertEquals(8, g.edgeSet().size());

		// R reaches the postponed n8 when it is a source, and is never a source again.
		g = graph("R>n9", "n9>n12", "n12>n8", "n8>n0", "n8>n10", "n0>n5", "n0>n10", "n5>n6", "n6>n2", "n10>n2");
		prune(g, set("n2", "n12"), set(), "skippedroot", false, false, false);
		assertPruned(g, "R", set("n2", "n12"));

		// n4 reaches the postponed n9 when it is a source, and n4->n16 goes with the cycle.
		g = graph("R>n16", "n16>n9", "n16>n10", "n9>n1", "n9>n8", "n8>n12", "n10>n4", "n4>n2", "n4>n16", "n2>n11");
		prune(g, set("n1", "n12", "n11"), set(), "skippednode", false, false, false);
		assertPruned(g, "R", set("n1", "n12", "n11"));
	}

	@Test
	public void removeOnlyCyclesSkipsPassingFilesAndDebugTraces() throws Exception {
		DefaultDirectedGraph<String, DefaultEdge> g = graph("R>a", "a>b", "b>c", "c>a", "c>g1", "b>g2");
		Set<String> good = set("g1", "g2");
		// listFiles returns null when the folder does not exist, hence the null check. Earlier
		// outputs are deleted so the checks below see only this run's files.
		File[] earlier = new File("data/jdoe").listFiles((dir, name) -> name.startsWith("onlycycles_"));
		for (File f : earlier == null ? new File[0] : earlier)
			f.delete();
		prune(g, good, set(), "onlycycles", false, true, true);

		assertPruned(g, "R", good);
		String[] written = new File("data/jdoe").list();
		assertTrue(Arrays.asList(written).contains("onlycycles_level_1.tsv"));
		for (String f : written)
			assertFalse(f, f.startsWith("onlycycles_level__passing_"));
		List<String> trace = Files.readAllLines(Paths.get("onlycycles.out"));
		assertTrue(trace.stream().anyMatch(l -> l.startsWith("$ACTUAL: ")));
		assertTrue(trace.stream().anyMatch(l -> l.startsWith("$LEVEL:[")));
	}

	@Test
	public void additionalKeepsIntermediateNodes() throws Exception {
		DefaultDirectedGraph<String, DefaultEdge> g = TestCrumbTrail.getTestGraph(9);
		Set<String> good = TestCrumbTrail.getTestGood(9);
		Set<String> k = TestCrumbTrail.getTestK(9);
		// In additional mode the k nodes must stay reachable as well, so they are checked together
		// with the goods.
		Set<String> needed = new HashSet<>(good);
		needed.addAll(k);
		prune(g, good, k, "additional", true, false, false);

		assertPruned(g, "R", needed);
	}

	@Test
	public void layersOfFiftyOrMoreAreSplitAcrossWorkers() throws Exception {
		DefaultDirectedGraph<String, DefaultEdge> g = graph();
		Set<String> good = new HashSet<>();
		g.addVertex("R");
		// R gets 70 children h0 to h69, a layer wider than fifty, and each h_i leads to its own
		// good g_i.
		for (int i = 0; i < 70; i++) {
			g.addVertex("h" + i);
			g.addVertex("g" + i);
			good.add("g" + i);
		}
		for (int i = 0; i < 70; i++) {
			g.addEdge("R", "h" + i);
			g.addEdge("h" + i, "g" + i);
			// For i = 0, 20, 40 and 60 both edges are added, so h_i<->h_(i+1) form a two-cycle;
			// for i = 10, 30 and 50 only the forward edge is added. The largest index used is 61,
			// so the modulo never wraps.
			if (i % 10 == 0)
				g.addEdge("h" + i, "h" + (i + 1) % 70);
			if (i % 20 == 0)
				g.addEdge("h" + (i + 1) % 70, "h" + i);
		}
		prune(g, good, set(), "wide", false, false, false);

		// None of the 70 goods is dropped, because each stays reachable through its h node.
		assertEquals(70, good.size());
		assertPruned(g, "R", good);
	}
}
