/*
 * Builds one of fifteen hand-made directed test graphs, runs CrumbTrail.prune on it, and prints
 * the graph before and after so the two can be compared. The case is picked by an index from 0 to
 * 14. getTestGraph, getTestGood, getTestK and getRoot all switch on that same index, so changing
 * or adding a case means editing the matching branch in each of them. main passes the graph, good
 * set, K set and root to prune and then saves the graph. printStats uses two JGraphT inspectors to
 * print size, component count and whether a cycle exists, once on each side of the prune.
 */
package de.zalmenex.crumbtrail;

import de.zalmenex.crumbtrail.pruner.CrumbTrail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jgrapht.alg.ConnectivityInspector;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * Every member is static, so nothing here holds per-instance state; main drives the lookups and
 * the stats printer and hands them all the same index.
 */
public class TestCrumbTrail {

    /**
     * Public and static, so one counter is shared by every caller in the process; it starts at
     * zero.
     */
    public static long count = 0;

    /**
     * IOException, which covers FileNotFoundException, and InterruptedException are caught below.
     * ClassNotFoundException is declared but not caught, so if it is thrown it leaves main.
     */
    public static void main(String[] args) throws IOException, FileNotFoundException, ClassNotFoundException, InterruptedException {
        //no of the test dataset
        int testnum = 14;//0 to 14
        // testnum, set just above, is the single switch for every lookup in this block. With 14
        // the graph is R->a, R->b, a<->b, a->g1, b->g2, with good set {g1, g2}, an empty K and
        // root R.
        try {
            // A fresh graph is built on each call, so the prune below never sees changes left over
            // from an earlier run.
            DefaultDirectedGraph<String, DefaultEdge> test = getTestGraph(testnum);
            // For case 14 this prints |V|=5, |E|=6, one connected component and hasCycles=true,
            // the cycle being a->b->a.
            TestCrumbTrail.printStats(test);
            System.out.println("****ORIGINAL*****");
            // Each edge is printed as source;target, for example R;a, giving a plain list to
            // compare with the list printed after pruning.
            for (DefaultEdge de : test.edgeSet()) {
                System.out.println(test.getEdgeSource(de) + ";" + test.getEdgeTarget(de));
            }
            // Good and K are looked up with the same index as the graph, so their names refer to
            // vertices of that graph; for case 14 K is empty, since getTestK only fills cases 9 to
            // 12.
            Set<String> good = getTestGood(testnum);
            Set<String> K = getTestK(testnum);
            System.out.println("****TREE*****");
            // The same graph object is passed, not a copy, so any change prune makes to it in
            // place shows up in the prints and the save that follow. The input path and the output
            // name both embed testnum, giving data/website/test14/state and pruningTEST14.out for
            // case 14.
            CrumbTrail.prune("data/website/test" + testnum + "/state", true, false, true,
                    false, test, getRoot(testnum),
                    good, K,
                    "pruningTEST" + testnum + ".out", "test_" + testnum,
                    "test_" + testnum,
                    "G",false,true);
            // Saves the graph as it stands after prune, under a name tied to testnum, so each case
            // writes its own file and rerunning a case reuses the same name.
            CrumbTrail.saveGraph(test,"pruningTEST" + testnum + ".tsv");
            System.out.println("****pruned*****");
            // Same edge format as the first listing, so the two outputs can be compared line by
            // line.
            for (DefaultEdge de : test.edgeSet()) {
                System.out.println(test.getEdgeSource(de) + ";" + test.getEdgeTarget(de));
            }
            // Recomputed from the current graph, so vertex and edge counts, components and cycles
            // all reflect what prune left behind.
            TestCrumbTrail.printStats(test);


        } catch (IOException | InterruptedException e) {
            // Only the stack trace is printed and main then returns normally, so any prints after
            // the failing call are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Returns the vertex names treated as good for a test case; every name given here is a vertex
     * of the graph that getTestGraph builds for the same index.
     */
    public static Set<String> getTestGood(int index) {
        // A new set is made on each call, so a caller may change the returned set without
        // affecting later lookups.
        Set<String> result = new HashSet<>();
        // There is no default branch, so an index outside 0 to 14 falls through and yields an
        // empty set.
        switch (index) {
            case 0:
                result.add("g1");
                result.add("g2");
                break;
            case 1:
                result.add("g1");
                result.add("g2");
                break;
            case 2:
                result.add("g1");
                result.add("g2");
                result.add("g3");
                result.add("g4");
                break;
            case 3:
                result.add("g1");
                result.add("g2");
                result.add("g3");
                result.add("g4");
                break;
            case 4:
                result.add("g1");
                result.add("g2");
                break;
            case 5:
                result.add("g1");
                result.add("g2");
                break;
            case 6:
                result.add("g1");
                result.add("g2");
                result.add("g3");
                break;
            case 7:
                result.add("g1");
                break;
            case 8:
                result.add("g1");
                result.add("g2");
                result.add("g3");
                break;
            // In case 9 none of the good vertices is a sink: a->1, b->11, c->f and f->3, so good
            // vertices also sit in the middle of paths.
            case 9:
                result.add("a");
                result.add("b");
                result.add("c");
                result.add("f");
                break;
            // In case 10 all four good vertices a, b, c and d have no outgoing edges.
            case 10:
                result.add("a");
                result.add("b");
                result.add("c");
                result.add("d");
                break;
            // The set matches case 10, but the graph for case 11 adds d->1, so d is no longer a
            // sink there.
            case 11:
                result.add("a");
                result.add("b");
                result.add("c");
                result.add("d");
                break;
            case 12:
                result.add("a");
                break;
            // Case 13 uses digit names for its good vertices, matching the leaves 1, 2 and 3 of
            // its graph.
            case 13:
                result.add("1");
                result.add("2");
                result.add("3");
                break;
            case 14:
                result.add("g1");
                result.add("g2");
                break;
        }
        return result;
    }

    /**
     * Returns the K vertex names for a test case. Only cases 9 to 12 fill the set; every other
     * index, inside or outside 0 to 14, gives an empty set. In each filled case the names are
     * vertices of that case's graph and none of them is in the case's good set.
     */
    public static Set<String> getTestK(int index) {
        Set<String> result = new HashSet<>();
        switch (index) {
            // In case 9 both d and e sit in two-way pairs (d<->4, e<->7, e<->8, e<->9), and d also
            // has a self-loop.
            case 9:
                result.add("d");
                result.add("e");
                break;
            // In case 10 e is a direct child of R and feeds 13, 8, 3 and 4, so much of the graph
            // is reached through it.
            case 10:
                result.add("e");
                break;
            case 11:
                result.add("e");
                break;
            // In case 12 K is exactly the six children of R, each of which feeds one vertex of the
            // numbered cycle.
            case 12:
                result.add("b");
                result.add("c");
                result.add("d");
                result.add("e");
                result.add("f");
                result.add("g");
                break;
        }
        return result;
    }

    /**
     * Every case from 0 to 14 returns R. R has no incoming edges in most cases, but in case 9
     * (1->R) and case 11 (6->R) it lies on a cycle.
     */
    public static String getRoot(int index) {
        // Any other index falls through and returns this initial empty string, which is not a
        // vertex name in any graph built here.
        String result = "";
        switch (index) {
            case 0:
                result = "R";
                break;
            case 1:
                result = "R";
                break;
            case 2:
                result = "R";
                break;
            case 3:
                result = "R";
                break;
            case 4:
                result = "R";
                break;
            case 5:
                result = "R";
                break;
            case 6:
                result = "R";
                break;
            case 7:
                result = "R";
                break;
            case 8:
                result = "R";
                break;
            case 9:
                result = "R";
                break;
            case 10:
                result = "R";
                break;
            case 11:
                result = "R";
                break;
            case 12:
                result = "R";
                break;
            case 13:
                result = "R";
                break;
            case 14:
                result = "R";
                break;
        }
        return result;
    }

    /**
     * Builds a new graph on each call. Each case adds its vertices before its edges, because
     * JGraphT's addEdge throws IllegalArgumentException when an endpoint is absent.
     * DefaultDirectedGraph accepts self-loops but not parallel edges: a repeated source and target
     * pair makes addEdge return null and leaves the graph unchanged.
     */
    public static DefaultDirectedGraph<String, DefaultEdge> getTestGraph(int index) {
        DefaultDirectedGraph<String, DefaultEdge> result = new DefaultDirectedGraph<>(DefaultEdge.class);

        // There is no default branch, so an unknown index returns an empty graph.
        switch (index) {
            // A single chain R->a->b that forks into the two good leaves; 5 vertices, 4 edges, no
            // cycle.
            case 0:
                result.addVertex("R");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("g1");
                result.addVertex("g2");
                result.addEdge("R", "a");
                result.addEdge("a", "b");
                result.addEdge("b", "g1");
                result.addEdge("b", "g2");
                break;
            // a alone reaches both good leaves, while b and c reach only g1; 6 vertices, 7 edges.
            case 1:
                result.addVertex("R");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("g1");
                result.addVertex("g2");
                result.addEdge("R", "a");
                result.addEdge("R", "b");
                result.addEdge("R", "c");
                result.addEdge("a", "g1");
                result.addEdge("a", "g2");
                result.addEdge("b", "g1");
                result.addEdge("c", "g1");
                break;
            // Layers run from R through C3, C2 and C1 down to the g and b leaves; 21 vertices, 34
            // edges.
            case 2:
                result.addVertex("R");
                result.addVertex("C3_1");
                result.addVertex("C3_2");
                result.addVertex("C3_3");
                result.addVertex("C2_1");
                result.addVertex("C2_2");
                result.addVertex("C2_3");
                result.addVertex("C2_4");
                result.addVertex("C1_1");
                result.addVertex("C1_2");
                result.addVertex("C1_3");
                result.addVertex("C1_4");
                result.addVertex("C1_5");
                result.addVertex("C1_6");
                result.addVertex("g1");
                result.addVertex("g2");
                result.addVertex("g3");
                result.addVertex("g4");
                result.addVertex("b1");
                result.addVertex("b2");
                result.addVertex("b3");
                result.addEdge("R", "C3_1");
                result.addEdge("R", "C3_2");
                result.addEdge("R", "C3_3");

                result.addEdge("C3_1", "C2_1");
                result.addEdge("C3_1", "C2_2");

                // These two edges make case 2 cyclic: C3_1->C2_1->C1_3->C2_3->C3_1. Here C1_3 has
                // no edge to any leaf.
                result.addEdge("C1_3", "C2_3");
                result.addEdge("C2_3", "C3_1");

                result.addEdge("C3_2", "C2_2");
                result.addEdge("C3_2", "C2_3");

                result.addEdge("C3_3", "C2_3");
                result.addEdge("C3_3", "C2_4");

                result.addEdge("C2_1", "C1_1");
                result.addEdge("C2_1", "C1_2");
                result.addEdge("C2_1", "C1_3");

                result.addEdge("C2_2", "C1_2");
                result.addEdge("C2_2", "C1_3");
                result.addEdge("C2_2", "C1_4");

                result.addEdge("C2_3", "C1_3");
                result.addEdge("C2_3", "C1_4");
                result.addEdge("C2_3", "C1_5");

                result.addEdge("C2_4", "C1_4");
                result.addEdge("C2_4", "C1_5");
                result.addEdge("C2_4", "C1_6");

                result.addEdge("C1_1", "b1");
                result.addEdge("C1_1", "b2");
                result.addEdge("C1_2", "b2");
                result.addEdge("C1_6", "b3");
                result.addEdge("C1_1", "g4");


                result.addEdge("C1_2", "g1");
                result.addEdge("C1_2", "g2");
                result.addEdge("C1_4", "g2");
                result.addEdge("C1_4", "g3");
                result.addEdge("C1_5", "g3");
                result.addEdge("C1_5", "g4");
                break;
            // Same vertices as case 2, but without C1_3->C2_3, and C1_3 leads straight to g4.
            // Nothing that C3_1 reaches leads back up to it, so this graph is acyclic: 21
            // vertices, 31 edges.
            case 3:
                result.addVertex("R");
                result.addVertex("C3_1");
                result.addVertex("C3_2");
                result.addVertex("C3_3");
                result.addVertex("C2_1");
                result.addVertex("C2_2");
                result.addVertex("C2_3");
                result.addVertex("C2_4");
                result.addVertex("C1_1");
                result.addVertex("C1_2");
                result.addVertex("C1_3");
                result.addVertex("C1_4");
                result.addVertex("C1_5");
                result.addVertex("C1_6");
                result.addVertex("g1");
                result.addVertex("g2");
                result.addVertex("g3");
                result.addVertex("g4");
                result.addVertex("b1");
                result.addVertex("b2");
                result.addVertex("b3");
                result.addEdge("R", "C3_1");
                result.addEdge("R", "C3_2");
                result.addEdge("R", "C3_3");

                result.addEdge("C3_1", "C2_1");
                result.addEdge("C3_1", "C2_2");

                result.addEdge("C3_2", "C2_2");
                result.addEdge("C3_2", "C2_3");

                result.addEdge("C3_3", "C2_3");
                result.addEdge("C3_3", "C2_4");

                result.addEdge("C2_1", "C1_1");
                result.addEdge("C2_1", "C1_2");
                result.addEdge("C2_1", "C1_3");

                result.addEdge("C2_2", "C1_2");
                result.addEdge("C2_2", "C1_3");
                result.addEdge("C2_2", "C1_4");

                // This edge points back up a layer, but no path leads from C3_1 to C2_3, so no
                // cycle forms.
                result.addEdge("C2_3", "C3_1");
                result.addEdge("C2_3", "C1_3");
                result.addEdge("C2_3", "C1_4");
                result.addEdge("C2_3", "C1_5");

                result.addEdge("C2_4", "C1_4");
                result.addEdge("C2_4", "C1_5");
                result.addEdge("C2_4", "C1_6");

                // Only b2 gets an edge in this case; b1 and b3 stay isolated, so printStats
                // reports three connected components and hasCycles=false.
                result.addEdge("C1_1", "g4");
                result.addEdge("C1_1", "b2");
                result.addEdge("C1_3", "g4");


                result.addEdge("C1_2", "g1");
                result.addEdge("C1_2", "g2");
                result.addEdge("C1_4", "g2");
                result.addEdge("C1_4", "g3");
                result.addEdge("C1_5", "g3");
                result.addEdge("C1_5", "g4");
                break;
            // The chain R->a->b->c ends in both good leaves, and b1 is a dead end branching off a;
            // 7 vertices, 6 edges.
            case 4:
                result.addVertex("R");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("g1");
                result.addVertex("g2");
                result.addVertex("b1");
                result.addEdge("R", "a");
                result.addEdge("a", "b");
                result.addEdge("b", "c");
                result.addEdge("c", "g1");
                result.addEdge("c", "g2");
                result.addEdge("a", "b1");
                break;
            // a reaches g1 both directly through d and through d->b->c, and b1 and b2 are dead
            // ends off a; 9 vertices, 10 edges.
            case 5:
                result.addVertex("R");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("d");
                result.addVertex("g1");
                result.addVertex("g2");
                result.addVertex("b1");
                result.addVertex("b2");
                result.addEdge("R", "a");
                result.addEdge("a", "b");
                result.addEdge("a", "d");
                result.addEdge("d", "g1");
                result.addEdge("d", "b");
                result.addEdge("b", "c");
                result.addEdge("c", "g1");
                result.addEdge("c", "g2");
                result.addEdge("a", "b1");
                result.addEdge("a", "b2");
                break;
            // g1 is a direct child of R. The cycles 1->4->5->1, 5->6->4->5, 5->6->7->5 and
            // 7->8->5->6->7 are tangled around the paths to g2 and g3, and 9 is a sink.
            case 6:
                result.addVertex("R");
                result.addVertex("1");
                result.addVertex("2");
                result.addVertex("3");
                result.addVertex("4");
                result.addVertex("5");
                result.addVertex("6");
                result.addVertex("7");
                result.addVertex("8");
                result.addVertex("9");
                result.addVertex("g1");
                result.addVertex("g2");
                result.addVertex("g3");
                result.addVertex("b1");
                result.addEdge("R", "g1");
                result.addEdge("R", "1");
                result.addEdge("R", "2");
                result.addEdge("1", "2");
                result.addEdge("2", "3");
                result.addEdge("2", "9");
                result.addEdge("3", "9");
                result.addEdge("3", "g2");
                result.addEdge("1", "4");

                result.addEdge("4", "5");
                result.addEdge("5", "1");
                result.addEdge("5", "6");
                result.addEdge("6", "3");
                result.addEdge("6", "7");
                result.addEdge("7", "8");
                result.addEdge("7", "5");
                result.addEdge("8", "5");
                result.addEdge("6", "4");
                result.addEdge("6", "g3");
                result.addEdge("3", "b1");

                break;
            // Two cycles, a->b->c->d->a and a->b->d->a, both pass through d, the only vertex with
            // an edge to g1.
            case 7:
                result.addVertex("R");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("d");
                result.addVertex("g1");
                result.addEdge("R", "a");
                result.addEdge("a", "b");
                result.addEdge("b", "c");
                result.addEdge("c", "d");
                result.addEdge("d", "g1");
                result.addEdge("d", "a");
                result.addEdge("b", "d");
                // This repeats d->a from two lines above; the graph type rejects the parallel
                // edge, so case 7 has 7 edges, not 8.
                result.addEdge("d", "a");
                break;
            // a and b form a two-way pair, and each of a, b and c has its own edge to one good
            // leaf.
            case 8:
                result.addVertex("R");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("g1");
                result.addVertex("g2");
                result.addVertex("g3");
                result.addEdge("R", "a");
                result.addEdge("a", "b");
                result.addEdge("b", "c");
                result.addEdge("c", "g1");
                result.addEdge("b", "g2");
                result.addEdge("a", "g3");
                result.addEdge("a", "c");
                result.addEdge("b", "a");
                break;
            // 22 vertices with many two-way pairs. 10 has only an outgoing edge, so it is not
            // reachable from R. 11 is reached only through b. The edge 1->R puts the root on a
            // cycle.
            case 9:
                result.addVertex("R");
                result.addVertex("1");
                result.addVertex("2");
                result.addVertex("3");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("f");
                result.addVertex("4");
                result.addVertex("d");
                result.addVertex("5");
                result.addVertex("6");
                result.addVertex("e");
                result.addVertex("7");
                result.addVertex("8");
                result.addVertex("9");
                result.addVertex("10");
                result.addVertex("11");
                result.addVertex("12");
                result.addVertex("13");
                result.addVertex("14");
                result.addVertex("15");

                result.addEdge("R", "1");
                result.addEdge("R", "12");
                result.addEdge("12", "13");
                result.addEdge("13", "c");
                result.addEdge("R", "14");
                result.addEdge("14", "15");
                result.addEdge("15", "c");
                result.addEdge("1", "2");
                result.addEdge("2", "3");
                result.addEdge("3", "c");
                result.addEdge("2", "b");
                result.addEdge("a", "1");
                result.addEdge("1", "a");
                result.addEdge("1", "3");
                result.addEdge("2", "1");
                result.addEdge("4", "d");
                result.addEdge("d", "4");
                result.addEdge("4", "5");
                result.addEdge("5", "4");
                result.addEdge("4", "6");
                result.addEdge("6", "4");
                result.addEdge("7", "e");
                result.addEdge("e", "7");
                result.addEdge("9", "e");
                result.addEdge("e", "9");
                result.addEdge("8", "e");
                result.addEdge("e", "8");
                result.addEdge("R", "7");
                result.addEdge("R", "8");
                result.addEdge("R", "9");
                result.addEdge("R", "4");
                result.addEdge("e", "3");
                result.addEdge("d", "2");
                result.addEdge("5", "2");
                result.addEdge("6", "2");
                result.addEdge("5", "6");
                result.addEdge("7", "8");
                result.addEdge("9", "8");
                result.addEdge("1", "d");
                result.addEdge("3", "6");
                result.addEdge("c", "f");
                result.addEdge("f", "3");
                // With this edge R->1->R is a cycle, so the root has an incoming edge in this
                // case.
                result.addEdge("1", "R");
                result.addEdge("b", "11");
                result.addEdge("10", "9");

                // Self-loops on 3 and d; the graph type accepts them, and each is counted in |E|.
                result.addEdge("3", "3");
                result.addEdge("d", "d");
                break;
            // R has only the children 7 and e. 11 has only the edge 11->7, so it cannot be reached
            // from R, while 10 is reached through 3->10 and has no outgoing edges.
            case 10:
                result.addVertex("R");
                result.addVertex("1");
                result.addVertex("2");
                result.addVertex("3");
                result.addVertex("4");
                result.addVertex("5");
                result.addVertex("6");
                result.addVertex("7");
                result.addVertex("8");
                result.addVertex("9");
                result.addVertex("10");
                result.addVertex("11");
                result.addVertex("12");
                result.addVertex("13");
                result.addVertex("14");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("d");
                result.addVertex("e");

                result.addEdge("e", "13");
                result.addEdge("13", "2");
                result.addEdge("13", "3");
                result.addEdge("2", "4");
                // A repeat of 13->2 added four lines above; addEdge returns null here and the
                // graph keeps a single edge.
                result.addEdge("13", "2");
                result.addEdge("14", "4");
                result.addEdge("R", "7");
                result.addEdge("R", "e");
                result.addEdge("11", "7");
                result.addEdge("e", "8");
                result.addEdge("e", "3");
                result.addEdge("e", "4");
                result.addEdge("8", "4");
                result.addEdge("8", "9");
                result.addEdge("8", "6");
                result.addEdge("8", "7");
                result.addEdge("6", "8");
                result.addEdge("6", "a");
                result.addEdge("6", "b");
                result.addEdge("7", "6");
                result.addEdge("7", "a");
                result.addEdge("9", "5");
                result.addEdge("5", "b");
                result.addEdge("5", "12");
                result.addEdge("4", "5");
                result.addEdge("4", "2");
                result.addEdge("4", "14");
                result.addEdge("3", "14");
                result.addEdge("3", "2");
                result.addEdge("3", "1");
                result.addEdge("3", "10");
                result.addEdge("2", "12");
                result.addEdge("2", "c");
                result.addEdge("14", "12");
                result.addEdge("14", "c");
                result.addEdge("1", "c");
                result.addEdge("1", "d");
                // Self-loops on 3 and 9, as in case 11.
                result.addEdge("3", "3");
                result.addEdge("9", "9");
                break;
            // Built from case 10's shape with changes: 6->R closes a cycle through the root, 2->e
            // and 4->d add back edges, d<->1 forms a pair, and 15 adds a further route from 8 to a
            // and b. 13->14 replaces the repeated 13->2.
            case 11:
                result.addVertex("R");
                result.addVertex("1");
                result.addVertex("2");
                result.addVertex("3");
                result.addVertex("4");
                result.addVertex("5");
                result.addVertex("6");
                result.addVertex("7");
                result.addVertex("8");
                result.addVertex("9");
                result.addVertex("10");
                result.addVertex("11");
                result.addVertex("12");
                result.addVertex("13");
                result.addVertex("14");
                result.addVertex("15");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("d");
                result.addVertex("e");
                result.addEdge("R", "7");
                result.addEdge("R", "e");
                result.addEdge("1", "c");
                result.addEdge("1", "d");
                result.addEdge("2", "12");
                result.addEdge("2", "c");
                result.addEdge("2", "e");
                result.addEdge("2", "4");
                result.addEdge("3", "14");
                result.addEdge("3", "2");
                result.addEdge("3", "1");
                result.addEdge("3", "10");
                result.addEdge("3", "3");
                result.addEdge("4", "5");
                result.addEdge("4", "2");
                result.addEdge("4", "14");
                result.addEdge("4", "d");
                result.addEdge("5", "b");
                result.addEdge("5", "12");
                result.addEdge("6", "8");
                result.addEdge("6", "a");
                result.addEdge("6", "b");
                // The only edge into R in this case; it makes R->7->6->R a cycle.
                result.addEdge("6", "R");
                result.addEdge("7", "6");
                result.addEdge("7", "a");
                result.addEdge("8", "4");
                result.addEdge("8", "9");
                result.addEdge("8", "6");
                result.addEdge("8", "7");
                result.addEdge("8", "15");
                result.addEdge("9", "9");
                result.addEdge("9", "5");
                result.addEdge("11", "7");
                result.addEdge("13", "2");
                result.addEdge("13", "3");
                result.addEdge("13", "14");
                result.addEdge("e", "13");
                result.addEdge("e", "8");
                result.addEdge("e", "3");
                result.addEdge("e", "4");
                result.addEdge("d", "1");
                result.addEdge("14", "12");
                result.addEdge("14", "c");
                result.addEdge("14", "4");
                result.addEdge("15", "a");
                result.addEdge("15", "b");
                break;
            // R feeds b to g, each of which enters the cycle 1->6->5->4->3->2->1 at a different
            // vertex. Only 1 reaches the single good vertex a, so every path to a goes around part
            // of that cycle.
            case 12:
                result.addVertex("R");
                result.addVertex("1");
                result.addVertex("2");
                result.addVertex("3");
                result.addVertex("4");
                result.addVertex("5");
                result.addVertex("6");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("d");
                result.addVertex("e");
                result.addVertex("f");
                result.addVertex("g");
                // This edge closes the ring that the edges 2->1 through 6->5 build, all pointing
                // toward 1.
                result.addEdge("1", "a");
                result.addEdge("1", "6");
                result.addEdge("2", "1");
                result.addEdge("3", "2");
                result.addEdge("4", "3");
                result.addEdge("5", "4");
                result.addEdge("6", "5");
                result.addEdge("b", "1");
                result.addEdge("g", "6");
                result.addEdge("f", "5");
                result.addEdge("e", "4");
                result.addEdge("d", "3");
                result.addEdge("c", "2");
                result.addEdge("R", "b");
                result.addEdge("R", "c");
                result.addEdge("R", "d");
                result.addEdge("R", "e");
                result.addEdge("R", "f");
                result.addEdge("R", "g");
                break;
            // b and c form a two-way pair, and each of a, b and c has one edge to a digit leaf; 7
            // vertices, 7 edges.
            case 13:
                result.addVertex("R");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("c");
                result.addVertex("1");
                result.addVertex("2");
                result.addVertex("3");
                result.addEdge("R", "a");
                result.addEdge("a", "1");
                result.addEdge("a", "b");
                result.addEdge("b", "c");
                result.addEdge("c", "b");
                result.addEdge("b", "2");
                result.addEdge("c", "3");
                break;
            // The case main runs: a and b are both children of R and point at each other, and each
            // leads to one good leaf; 5 vertices, 6 edges, one cycle.
            case 14:
                result.addVertex("R");
                result.addVertex("a");
                result.addVertex("b");
                result.addVertex("g1");
                result.addVertex("g2");

                result.addEdge("R", "a");
                result.addEdge("R", "b");
                result.addEdge("a", "b");
                result.addEdge("b", "a");
                result.addEdge("a", "g1");
                result.addEdge("b", "g2");
                break;
        }
        return result;
    }

    /**
     * A new detector is made on each call, so the result reflects the graph's current edges; it
     * returns true when any directed cycle exists, for example a->b->a in case 14.
     */
    public static boolean hasCycle(DefaultDirectedGraph<String, DefaultEdge> graph) {
        CycleDetector<String, DefaultEdge> cd = new CycleDetector<>(graph);
        return cd.detectCycles();
    }

    /**
     * For a directed graph ConnectivityInspector ignores edge direction, so this counts weakly
     * connected components. In case 9, 10->9 joins 10 to the rest and the count is 1; in case 3
     * the isolated b1 and b3 make it 3.
     */
    public static int numberOfConnectedComponents(DefaultDirectedGraph<String, DefaultEdge> graph) {
        ConnectivityInspector<String, DefaultEdge> ci = new ConnectivityInspector<>(graph);
        return ci.connectedSets().size();
    }

    /**
     * Every figure is recomputed from the graph passed in, so calling this before and after prune
     * shows how vertex and edge counts, component count and cyclicity changed.
     */
    public static void printStats(DefaultDirectedGraph<String, DefaultEdge> graph) {
        System.out.println("***********************************************************");
        System.out.println("*|V|=" + graph.vertexSet().size());
        System.out.println("*|E|=" + graph.edgeSet().size());
        System.out.println("*#connectedcomponents =" + TestCrumbTrail.numberOfConnectedComponents(graph));
        System.out.println("*hasCycles=" + TestCrumbTrail.hasCycle(graph));
        System.out.println("***********************************************************");

    }


}
