/*
 * Checks the program's entry points by capturing what they print: main on sample 14, printStats on
 * a small graph and ScreenUpdate.printText. The last test prunes samples 0 to 14 through
 * PruneTest's helpers and checks each result with assertPruned.
 */
package de.zalmenex.crumbtrail;

import static de.zalmenex.crumbtrail.PruneTest.assertPruned;
import static de.zalmenex.crumbtrail.PruneTest.graph;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalmenex.crumbtrail.utility.ScreenUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.junit.Test;

public class ProgramTest {

	/**
	 * Lets the lambdas below throw checked exceptions, which Runnable would not allow.
	 */
	interface Action {
		void run() throws Exception;
	}

	/** What action prints on System.out. */
	static String printed(Action action) throws Exception {
		// The old stream is kept so that finally can restore it even when action throws; otherwise
		// later tests would print into a stale buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on so that println output is in the buffer before toString reads it.
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void mainPrunesSample14() throws Exception {
		// The outputs are deleted first, so the length checks at the end show that this run wrote
		// them.
		new File("pruningTEST14.tsv").delete();
		new File("pruningTEST14.out").delete();
		String out = printed(() -> TestCrumbTrail.main(new String[0]));

		assertTrue(out.startsWith("***********************************************************\n*|V|=5\n*|E|=6\n"));
		assertTrue(out.contains("*hasCycles=true"));
		// If the marker is missing, indexOf gives -1 and substring throws, which fails the test.
		String pruned = out.substring(out.indexOf("****pruned*****"));
		assertTrue(pruned, pruned.trim().endsWith("*hasCycles=false\n***********************************************************"));
		assertTrue(new File("pruningTEST14.tsv").length() > 0);
		assertTrue(new File("pruningTEST14.out").length() > 0);
	}

	@Test
	public void printStatsCountsComponentsAndCycles() throws Exception {
		DefaultDirectedGraph<String, DefaultEdge> g = graph("a>b", "b>a", "c>d");
		String out = printed(() -> TestCrumbTrail.printStats(g));

		// a>b and b>a form one component with a cycle, and c>d forms another, so there are 4
		// vertices, 3 edges and 2 components.
		assertTrue(out.contains("*|V|=4\n*|E|=3\n*#connectedcomponents =2\n*hasCycles=true\n"));
	}

	@Test
	public void printTextWithoutConsolePrintsPlainLine() throws Exception {
		assertEquals("progress\n", printed(() -> ScreenUpdate.printText("progress", 3, 1)));
	}

	@Test
	public void everySamplePrunesToAnAcyclicGraphReachingItsGoods() throws Exception {
		for (int i = 0; i <= 14; i++) {
			DefaultDirectedGraph<String, DefaultEdge> g = TestCrumbTrail.getTestGraph(i);
			Set<String> good = TestCrumbTrail.getTestGood(i);
			// good is copied before prune because prune can remove entries from it, and the check
			// must cover every good the sample started with.
			Set<String> wanted = new HashSet<>(good);
			PruneTest.prune(g, good, TestCrumbTrail.getTestK(i), "sample" + i, false, false, false);
			assertPruned(g, TestCrumbTrail.getRoot(i), wanted);
		}
	}
}
