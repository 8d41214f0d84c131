/*
 * Tests the static helpers of CrumbTrail one at a time on small graphs: saving a graph and a
 * numbered state snapshot, the two reachability checks, breaking a cycle through a given edge,
 * removing isolated and unconnected parts, and ranking nodes. Files are written relative to the
 * working directory. One case runs this class's own main in a child JVM and expects a nonzero exit
 * code, because with its first flag set removeCyclesOverEdge ends the JVM when no edge of a cycle
 * can be removed.
 */
package de.zalmenex.crumbtrail;

import static de.zalmenex.crumbtrail.PruneTest.graph;
import static de.zalmenex.crumbtrail.PruneTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zalmenex.crumbtrail.pruner.CrumbTrail;

import it.uniroma1.lcl.jlt.util.IntegerCounter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.junit.Test;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

public class ToolsTest {

	@Test
	public void saveGraphWritesIdTargetSource() throws Exception {
		CrumbTrail.saveGraph(graph("R>a", "a>g"), "saved/graph.tsv");

		// Each edge becomes one line: a running id starting at 1, then the target, then the
		// source. So R>a is written as "1\ta\tR".
		assertEquals(Arrays.asList("1\ta\tR", "2\tg\ta"), Files.readAllLines(Paths.get("saved/graph.tsv")));
	}

	@Test
	public void saveStateWritesNumberedSnapshot() throws Exception {
		DefaultDirectedGraph<String, DefaultEdge> g = graph("R>a", "a>g", "p>g", "n>a");
		Multimap<Integer, String> pushed = HashMultimap.create();
		pushed.put(3, "a");
		Set<DefaultEdge> removed = new HashSet<>();
		// dataoutcounter is static and shared with every other caller. It is read before the call
		// because the file is named with its current value, and the call then raises it by one.
		int n = CrumbTrail.dataoutcounter;
		CrumbTrail.saveState("data/test/snap", "Step", CrumbTrail.toGraph(set("n"), g, pushed, set("g"), set("p"),
				set(), removed, set("R"), set("g"), set("a")));

		List<String> lines = Files.readAllLines(Paths.get("data/test/snap_" + n + ".dat"));
		assertEquals("Step", lines.get(0));
		// The labels show how the sets are written: R as Root, g as Traversed, n as Current Layer,
		// p as Removed Pending, and a under the V_3 group taken from pushed at key 3.
		assertTrue(lines.containsAll(Arrays.asList("v\tV_3", "v\tR\tRoot\tr", "v\ta\tV_3\ti", "v\tg\tTraversed\tl",
				"v\tn\tCurrent Layer\t0", "v\tp\tRemoved Pending\t0", "v\tRemoved Pending\tundefined\t0",
				"e\tR\ta", "e\ta\tg", "e\tn\ta", "re\tp\tg")));
		// p>g is written as an "re" line rather than "e", and toGraph records that edge in
		// removed.
		assertFalse(lines.contains("e\tp\tg"));
		assertEquals(new HashSet<>(Arrays.asList(g.getEdge("p", "g"))), removed);
		assertEquals(n + 1, CrumbTrail.dataoutcounter);
	}

	@Test
	public void reachabilityChecks() throws Exception {
		DefaultDirectedGraph<String, DefaultEdge> g = graph("R>a", "a>g1", "x>g2");

		assertTrue(CrumbTrail.sanityCheck(g, "R", set("R", "a", "g1"), set()));
		new File("data/Events/WRONG_g2.tsv").delete();
		// g2 is reachable only from x, so the check fails and writes WRONG_g2.tsv. The file is
		// deleted first so that exists shows this call wrote it.
		assertFalse(CrumbTrail.sanityCheck(g, "R", set("g1", "g2"), set()));
		assertTrue(new File("data/Events/WRONG_g2.tsv").exists());
		// A good that is not in the graph also makes the check fail.
		assertFalse(CrumbTrail.sanityCheck(g, "R", set("g1", "gone"), set()));

		// quickCheck gives true only for the set holding g2, which R cannot reach; with every good
		// reachable, or with an empty set, it gives false.
		assertFalse(CrumbTrail.quickCheck(g, "R", set("g1", "R")));
		assertTrue(CrumbTrail.quickCheck(g, "R", set("g1", "g2")));
		assertFalse(CrumbTrail.quickCheck(g, "R", set()));
	}

	static DefaultEdge breakCycle(DefaultDirectedGraph<String, DefaultEdge> g, String source, String target)
			throws Exception {
		// The target is passed before the source. The trace goes to an in-memory writer and is
		// discarded, R is the only protected node and g the only good.
		return CrumbTrail.removeCyclesOverEdge(false, 0, "T", target, source, g, "R",
				new BufferedWriter(new StringWriter()), set("R"), new HashSet<String>(), false, set("g"));
	}

	@Test
	public void removeCyclesOverEdge() throws Exception {
		DefaultDirectedGraph<String, DefaultEdge> g = graph("R>a", "a>b", "b>a", "b>g");
		DefaultEdge ba = g.getEdge("b", "a");
		// Path R>a>b>g needs a>b, so the cycle edge b>a is removed and returned.
		assertSame(ba, breakCycle(g, "b", "a"));
		assertFalse(g.containsEdge("b", "a"));
		// With b>a gone no cycle passes through a>b, so the call returns null and all 3 remaining
		// edges stay.
		assertNull(breakCycle(g, "a", "b"));
		assertEquals(3, g.edgeSet().size());

		// b->a lies on the path R->b->a, so the other edge of the cycle goes.
		g = graph("R>b", "b>a", "a>b", "a>g");
		DefaultEdge ab = g.getEdge("a", "b");
		assertSame(ab, breakCycle(g, "b", "a"));
		assertTrue(g.containsEdge("b", "a"));
		assertFalse(g.containsEdge("a", "b"));

		// Run by main in a JVM of its own: no edge of the cycle may go, which ends that JVM.
		new File("unbreakable.log").delete();
		// The child uses the same java binary and classpath and runs this class's main. Its output
		// is discarded, and only the exit code and the log are checked.
		Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ToolsTest.class.getName())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertNotEquals(0, run.waitFor());
		// The log lists the cycle as its edges written "(source : target)".
		assertTrue(Files.readAllLines(Paths.get("unbreakable.log")).contains("$T-CYCLE :[(y : z), (z : x), (x : y)]"));
	}

	// x->y and z->x lie on the protected paths to y, and without y->z the good is cut off.
	public static void main(String[] args) throws Exception {
		// The first flag is true, R and z are protected, and the trace goes to unbreakable.log in
		// the working directory.
		CrumbTrail.removeCyclesOverEdge(true, 0, "T", "y", "x", graph("R>x", "x>y", "y>z", "z>x", "z>g"), "R",
				it.uniroma1.lcl.jlt.util.Files.getBufferedWriter("unbreakable.log"), set("R", "z"), new HashSet<String>(),
				true, set("g"));
	}

	@Test
	public void cleanUp() throws Exception {
		DefaultDirectedGraph<String, DefaultEdge> g = graph("b>b", "c>d", "d>d");
		g.addVertex("a");
		// a has no edge and is removed, and the loops b>b and d>d go. b stays as a vertex even
		// though it ends with no edge.
		CrumbTrail.removeIsolated(g);
		assertEquals(set("b", "c", "d"), g.vertexSet());
		assertEquals(1, g.edgeSet().size());
		assertTrue(g.containsEdge("c", "d"));

		g = graph("R>a", "a>k", "u>b", "u>j");
		Set<String> good = set("R", "a", "b", "gone");
		Set<String> k = set("R", "k", "j", "lost");
		// good and k keep only entries that R reaches. b, j, gone and lost go, while u's part of
		// the graph stays: 6 vertices and 4 edges.
		CrumbTrail.removeUnConnected(g, "R", good, k);
		assertEquals(set("R", "a"), good);
		assertEquals(set("R", "k"), k);
		assertEquals(6, g.vertexSet().size());
		assertEquals(4, g.edgeSet().size());
	}

	@Test
	public void getRank() throws Exception {
		// n is counted once, z has an entry at 0, and m has no entry at all.
		IntegerCounter<String> node2goods = new IntegerCounter<>();
		node2goods.count("n");
		node2goods.count("z", 0);
		Set<String> good = set("g1", "g2", "g3", "g4");

		assertEquals(0.0, CrumbTrail.getRank("g1", good, set(), set(), node2goods, null, set()), 0);
		// A node in the fourth or the last set ranks 0, as a good does.
		assertEquals(0.0, CrumbTrail.getRank("n", good, set(), set("n"), node2goods, null, set()), 0);
		assertEquals(0.0, CrumbTrail.getRank("n", good, set(), set(), node2goods, null, set("n")), 0);
		// A count of 0 and a missing count both give Double.MAX_VALUE.
		assertEquals(Double.MAX_VALUE, CrumbTrail.getRank("z", good, set(), set(), node2goods, null, set()), 0);
		assertEquals(Double.MAX_VALUE, CrumbTrail.getRank("m", good, set(), set(), node2goods, null, set()), 0);
		// n, counted once against four goods, ranks 1.75.
		assertEquals(1.75, CrumbTrail.getRank("n", good, set(), set(), node2goods, null, set()), 0);
	}
}
