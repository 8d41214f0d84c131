/*
 * Prunes a noisy directed graph until every leaf node stays reachable from one root, writing a
 * "$"-tagged log and a numbered series of snapshot files as it goes. prune first drops unreachable
 * vertices, edges into the root and self loops. It then breaks cycles through the leaves' outgoing
 * edges and strips vertices with no outgoing edges (outside the leaves) or no incoming edges
 * (other than the root). It then builds layers upward from the leaves along incoming edges. Each
 * layer gets its own cycle breaking, a LevelThread pool that may postpone nodes, a PassingThread
 * pool that fills the passing tables and counters, and a ranking round in which getRank picks
 * nodes to delete. Afterwards every unsaved vertex goes, and a failed sanityCheck ends the JVM.
 * The state shared between steps lives in sets and multimaps local to prune, handed to the helpers
 * and worker threads, and toGraph with saveState turns that state into the snapshot text.
 */
package de.zalmenex.crumbtrail.pruner;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import de.zalmenex.crumbtrail.utility.ScreenUpdate;

import it.uniroma1.lcl.jlt.util.DoubleCounter;
import it.uniroma1.lcl.jlt.util.Files;
import it.uniroma1.lcl.jlt.util.IntegerCounter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.jgrapht.alg.BellmanFordShortestPath;
import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

/**
 * Holds only static members: prune is the entry point and the rest are helpers it calls. Both
 * prune and removeCycle can end the JVM with System.exit(1) instead of throwing.
 */
public class CrumbTrail {

	/**
	 * Divisor for the chunk length when a layer is split across worker threads: each chunk holds
	 * size/bins nodes, at least one.
	 */
	public static final int bins=6;
	public static final int BF=0;
	public static final int SPmethod=0;
	/**
	 * Levels at or below this value, and past it only multiples of ten, get their layer, postponed
	 * and passing tables written as TSV files.
	 */
	public static final int upuntilsave = 100;
	/**
	 * Layers with fewer nodes than this run as one chunk on a single-thread pool; from this size
	 * on they are split into chunks.
	 */
	public static final int monothreadlimit=50;
	/**
	 * Suffix of the next snapshot file written by saveState. It only grows, and being static it
	 * keeps counting across prune calls in the same JVM, so snapshots of a later call do not reuse
	 * earlier names.
	 */
	public static int dataoutcounter=0;

	/**
	 * Mutates noisyGraph, leafNodes and intermediate in place; datatout is the prefix of the
	 * snapshot files and filename the log. With additional set, the first reachability pass is
	 * skipped, a cycle edge is only removed if sanityCheck still passes, and a vertex picked for
	 * deletion is put back when its removal cuts a leaf off. With removeOnlyCycles set, no vertex
	 * is ranked or deleted as unessential and no passing table is written.
	 */
	public static void prune(String datatout, boolean forcetestcycle, boolean alsopostponed, boolean optimized, boolean additional,DefaultDirectedGraph<String, DefaultEdge> noisyGraph, String rootLabel,Set<String> leafNodes, Set<String> intermediate, String filename, String label,String label2,String method,boolean removeOnlyCycles, boolean debug) throws IOException, InterruptedException {
		// Counts, per vertex, how often it was postponed out of a layer; the totals feed the Max
		// postponed, TOTAL and AVERAGE lines at the end.
		IntegerCounter<String> postponedcounts = new IntegerCounter<String>();
		// edges already checked for cycles
		Set<DefaultEdge> testededges = new HashSet<DefaultEdge>();
		// Handed to every LevelThread and never reset, so it persists across all layers of this
		// call.
		HashMultimap<String,String> testedpostponed = HashMultimap.create();
		
		// Level number to the nodes that stayed in that layer after postponing, filled once per
		// built layer.
		HashMultimap<Integer,String> level2nodes = HashMultimap.create();
		// For each node taken into a layer, the lower-layer node whose incoming edge brought it
		// in, or a "posponed level:" marker with the level number when it came from the postponed
		// set.
		HashMultimap<String,String> node2pusher = HashMultimap.create();

		// Skipped in additional mode, where removeUnConnected below still prunes the node sets but
		// no vertex leaves the graph for being unreachable.
		if (!additional) {
			Set<String> alltheothers = new HashSet<String>(noisyGraph.vertexSet());
			alltheothers.remove(rootLabel);
			// One single-source run from the root answers every getCost query below; an infinite
			// cost means no directed path from the root.
			BellmanFordShortestPath bfcheck = new BellmanFordShortestPath(noisyGraph, rootLabel);
			// alltheothers is a copy of the vertex set, so removing vertices from the graph inside
			// the loop does not disturb the iteration.
			for (String s : alltheothers) {
				Double cost = bfcheck.getCost(s);
				if (cost == Double.POSITIVE_INFINITY) {
					System.out.println("********* UNREACHABLE **************" + s);
					noisyGraph.removeVertex(s);
					leafNodes.remove(s);
					intermediate.remove(s);
				}
			}
		}

		// Log for this call; most records start with "$" so they can be told apart from plain
		// progress lines.
		BufferedWriter bw = Files.getBufferedWriter(filename);
		bw.write("$|G.V|: " + noisyGraph.vertexSet().size() + "\n");
		bw.write("$|G.E|: " + noisyGraph.edgeSet().size() + "\n");
		if (debug)
			for (DefaultEdge de : noisyGraph.edgeSet())
				bw.write("$ACTUAL: " + de + "\n");
		
		// Drops from both node sets any non-root entry that is missing from the graph or
		// unreachable from the root; the graph itself is left as is.
		removeUnConnected(noisyGraph, rootLabel, leafNodes,intermediate);
		Set<String> roots = new HashSet<String>();
		roots.add(rootLabel);

		// Removing the one taching the root...
		Set<DefaultEdge> toedgre = new HashSet<DefaultEdge>();
		// The root's incoming edges are gathered into a separate set first, because the removals
		// below would change the live incomingEdgesOf set under the loop.
		for (DefaultEdge de : noisyGraph.incomingEdgesOf(rootLabel))
			toedgre.add(de);
		Set<String> analyzed = new HashSet<String>();
		Set<String> removedPending = new HashSet<String>();
		Set<String> removedNoisy = new HashSet<String>();
		Set<DefaultEdge> removedEdges = new HashSet<DefaultEdge>();

		// Level number to the nodes postponed to that level. Entries at or below the current level
		// are cleared when a new layer starts, and a node leaves every level once it is taken into
		// a layer or deleted.
		Multimap<Integer, String> pushed = HashMultimap.create();

		// Each saveState call writes a new numbered snapshot, so the files replay the pruning step
		// by step.
		saveState(datatout, "Initial noisy",toGraph(new HashSet<String>(), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
		for (DefaultEdge de : toedgre) {
			removedEdges.add(de);
			saveState(datatout, "Preliminar incoming edge of root",toGraph(new HashSet<String>(), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
			bw.write("$REMOVE-EDGE INCOMING OF ROOT: " + de + "\n");
			// DefaultDirectedGraph allows at most one edge per ordered pair, so this removes
			// exactly the edge de.
			noisyGraph.removeAllEdges(noisyGraph.getEdgeSource(de),noisyGraph.getEdgeTarget(de));
			System.out.println("Removing edge:" + de);
		}
		
		System.out.println("Remove self loops...");
		// Only edges are removed inside this loop, so iterating the live vertex set does not
		// change it.
		for (String s : noisyGraph.vertexSet()) {
			DefaultEdge de = noisyGraph.getEdge(s, s);
			if (de != null) {
			    removedEdges.add(de);
				saveState(datatout, "Preliminar self loop",toGraph(new HashSet<String>(), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
				noisyGraph.removeAllEdges(noisyGraph.getEdgeSource(de),noisyGraph.getEdgeTarget(de));
				System.out.println("Removed self loop on:" + s);
				bw.write("$REMOVE EDGE SELF-LOOP: " + de + "\n");
			}
		}

		// Drops vertices the steps above left with no edges at all.
		removeIsolated(noisyGraph);
	
		System.out.println("Clean the goods....");
		// Iterates a copy since leafNodes shrinks inside the loop. A leaf absent from the graph,
		// or present with no edges, stops being a leaf, and the latter also leaves the graph.
		for (String g : new HashSet<String>(leafNodes)){
			if (!noisyGraph.containsVertex(g)){
			    System.out.println(g + " is not good!");
			    bw.write(g + " is not good!\n");
			    leafNodes.remove(g);
			} else {
				if (noisyGraph.incomingEdgesOf(g).isEmpty() && noisyGraph.outgoingEdgesOf(g).isEmpty()){
			         System.out.println(g + " is not good ISOLATED!");
				     bw.write(g + " is not good ISOLATED!\n");
			         noisyGraph.removeVertex(g);
					 leafNodes.remove(g);
					 analyzed.remove(g);
					}
			}
		}
		// Highest level that still has postponed nodes, recomputed after each layer; the outer
		// loop goes on while it lies ahead of leveli.
		int max = 0;
		// True while some leaf is cut off from the root through saved vertices, or right after
		// skipped sources were queued again.
		boolean cut = false;
		// Sources held back from a layer because they reach a node postponed to another level;
		// they are queued again once layering runs out.
		Set<String> skipped = new HashSet<String>();
		// Vertices that survive the final filter after the main loop; leaves are in it from the
		// start and each finished layer adds its remaining nodes.
		Set<String> saved = new HashSet<String>();

		System.out.println("removecycles out of");
		// Protected set for cycle breaking: an edge on a path from one of these nodes to the
		// cycle's target is never chosen for removal. Only the root is in it.
		Set<String> KK = new HashSet<String>();
		KK.add(rootLabel);
		for (String kc : leafNodes)
		{
			// Each outgoing edge of a leaf is checked for a cycle through it and then marked
			// tested, so the layer passes below skip it. The copy is needed because removals
			// change the edge set.
			for (DefaultEdge de : new HashSet<DefaultEdge>(noisyGraph.outgoingEdgesOf(kc))) {
				DefaultEdge removed = removeCyclesOverEdge(additional, 0, "OUTOGING-EDGE OF P",noisyGraph.getEdgeTarget(de), kc, noisyGraph, rootLabel, bw, KK, new HashSet<String>(), debug, leafNodes);
				if (removed!=null) {
					removedEdges.add(removed);
					saveState(datatout, "Preliminar outgoing edge of p in P",toGraph(new HashSet<String>(), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
				}
				testededges.add(de);
			}
		}

		
		// removing pending
		System.out.println("REMOVING PENDING....");
		boolean removed0=false;
		// Removes, until none is left, every non-leaf vertex with no outgoing edges. A removal can
		// take the last outgoing edge of a predecessor, hence the repeat: with x->y and neither a
		// leaf, y goes in one pass and x in the next.
		do {
			removed0=false;
			Set<String> toremove = new HashSet<String>();
			for (String h : noisyGraph.vertexSet()) {
				if (!leafNodes.contains(h)) {
				    if (noisyGraph.outgoingEdgesOf(h).size() == 0) {
				    	removed0 = true;
				    	toremove.add(h);
				    	removedPending.add(h);
					    // Edges are recorded before the vertex is removed, since removeVertex
					    // takes its edges with it.
					    removedEdges.addAll(noisyGraph.incomingEdgesOf(h));
					    removedEdges.addAll(noisyGraph.outgoingEdgesOf(h));
				    }
				}
			}
			for (String d:toremove) {
				noisyGraph.removeVertex(d);
				intermediate.remove(d);
				analyzed.remove(d);
				if (debug)
				    bw.write("$REMOVE-NODE PENDING LEAF: " + d + "\n");
				System.out.println("Removing fake leaf:" + d);
			}
		} while (removed0);
		// The mirror pass: every non-root vertex with no incoming edges goes, leaves included,
		// repeated until none is left, since a removal can leave a successor with no incoming
		// edges.
		do {
			removed0=false;
			  Set<String> toremove = new HashSet<String>();
			  for (String h : noisyGraph.vertexSet()) {
				if (!h.equals(rootLabel)) {
				    if (noisyGraph.incomingEdgesOf(h).isEmpty()) {
					    removed0 = true;
				    	toremove.add(h);
				    	removedPending.add(h);
					    removedEdges.addAll(noisyGraph.incomingEdgesOf(h));
					    removedEdges.addAll(noisyGraph.outgoingEdgesOf(h));
				    }
				}
			  }
			  for (String d:toremove) {
				  	noisyGraph.removeVertex(d);
				  	intermediate.remove(d);
			    	leafNodes.remove(d);
					analyzed.remove(d);
					bw.write("$REMOVE-NODE PENDING ROOT: " + d + "\n");
					System.out.println("Removing fake root:" + d);
			   }
		   } while (removed0);

		saveState(datatout, "Remove pending",toGraph(new HashSet<String>(), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));

		// A node listed in both sets is kept as intermediate only.
		leafNodes.removeAll(intermediate);
		if (debug) {
			bw.write("$GROUND: " + leafNodes + " " + leafNodes.size() + "\n");
			bw.write("$INTERMEDIATE: " + intermediate + " "+ intermediate.size() + "\n");
			System.out.println("GOOD:"+leafNodes.size() + " " + leafNodes);
			System.out.println("K:"+intermediate.size() + " " + intermediate);
		} else
		{
			bw.write("$GROUND: " + leafNodes + " " + leafNodes.size() + "\n");
			bw.write("$INTERMEDIATE: " + intermediate + " "+ intermediate.size() + "\n");
			System.out.println("GOOD:"+leafNodes.size());
			System.out.println("K:"+intermediate.size());
		}

		// Current level number. It rises at the start of each layer and again for each empty level
		// passed while looking for postponed nodes, so it can advance by more than one per layer.
		int leveli = 0;
		// Frontier for building the next layer: the leaves first, then each finished layer in
		// turn.
		List<String> level = new ArrayList<String>();
		level.addAll(leafNodes);

		List<String> nextlevel = null;

		// Leaves start as saved and analyzed, so a layer does not take them in as sources.
		saved.addAll(level);
		analyzed.addAll(level);
		// usata per capire quali nodi passano da k (essenziali)
		HashMultimap<String, String> passing = HashMultimap.create();
		// usata per capire quali goodi passano da nodi di k
		HashMultimap<String, String> passingk = HashMultimap.create();

		// Per-node count that getRank turns into a rank; a missing or zero count marks the node
		// for deletion. Cleared before each PassingThread run, so it reflects the current layer
		// only.
		IntegerCounter<String> node2goods = new IntegerCounter();
		IntegerCounter<String> node2ks = new IntegerCounter();

		// Nodes getRank scores 0, which shields them from deletion. It only grows during the call,
		// and after each ranking pass it holds the root, every intermediate node and every leaf.
		Set<String> essential = new HashSet<String>();

		for (String s : noisyGraph.vertexSet())
		{
			postponedcounts.count(s, 0);
		}
		
		// One layer per pass, built upward from the leaves along incoming edges. The loop ends
		// once the root is analyzed, no postponed level lies beyond leveli and no leaf is cut off.
		do {

			if (debug) {
				for (DefaultEdge de : noisyGraph.edgeSet()) {
					bw.write("$ACTUAL: " + de + "\n");
				}
				bw.flush();
			}

			if (debug) {
				bw.write("$LEVEL:" + level + " " + level.size() + "\n");
				bw.flush();
			} else {
				bw.write("$LEVEL:" + level.size() + "\n");
				bw.flush();
			}
			bw.write("$NEW LEVEL\n");
			System.out.println("NEW LEVEL");
			// True only in the first pass of the inner loop, which builds the layer, postpones
			// nodes and fills the tables; later passes only rank and delete.
			boolean firstlevel=true;
			// costruisco sulla base di level

				boolean somethingchanged=false;
				// The first ranking step may delete many nodes with no count; when it changes
				// nothing, the fallback deletes at most one top-ranked node. The loop repeats
				// until a pass changes nothing.
				do {
					somethingchanged=false;
					if (firstlevel) {
						// Drops postponements for levels already reached before leveli moves on;
						// the level about to be built keeps its entries for the read further down.
						for(int plevel=0;plevel<=leveli;plevel++){
							if (pushed.containsKey(plevel)) {
								pushed.removeAll(plevel);
							}
						}
						leveli++;
						nextlevel = new ArrayList<String>();
						saveState(datatout, "Iteration:"+leveli,toGraph(new HashSet<String>(), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
						
						// Intermediate nodes already saved turn into leaves and join the frontier,
						// so their own sources are layered too.
						for (String a : new HashSet<String>(intermediate)) {
							if (saved.contains(a)) {
								if (debug) {
									bw.write("$TOGROUND:" + a + "\n");
									System.out.println(a+ " passed K->G and added to level cause is leafleaf");
								}
								level.add(a);
								leafNodes.add(a);
								intermediate.remove(a);
							}
						}
						
						if (debug) {
							bw.write("$GROUND: " + leafNodes + " " + leafNodes.size()+ "\n");
							bw.write("$INTERMEDIATE: " + intermediate + " "+ intermediate.size() + "\n");
						}
						
						saveState(datatout, "GroundVSIntermediate:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));

						int z = 0;
						ScreenUpdate.cleanScreen();
						if (debug) {
							bw.write("$BUILDINGLEVEL:" + leveli + "\n");
						}
						ScreenUpdate.printText("Building: level " + leveli, 1, 1);
						Set<String> Kr = new HashSet<String>(intermediate);
						Kr.add(rootLabel);
						// Each frontier node still in the graph proposes the unanalyzed sources of
						// its incoming edges. A source that is itself postponed to another level
						// is left alone, and one reaching such a node goes to skipped. With p
						// postponed to a later level and edges x->g, x->p, frontier node g does
						// not take x now.
						for (String s : level) {
							z++;
							ScreenUpdate.printText(z + "/" + level.size(), 3, 1);
							if (noisyGraph.containsVertex(s)) {

								for (DefaultEdge de : new HashSet<DefaultEdge>(noisyGraph.incomingEdgesOf(s))) {
									String so = noisyGraph.getEdgeSource(de);
									if (!analyzed.contains(so)) {
										// All postponed nodes except those due at this level: a
										// new source must neither be one of these nor reach one.
										Set<String> values = new HashSet<String>(pushed.values());
										values.removeAll(pushed.get(leveli));
										if (!values.contains(so)) {

											// a source reaching a node postponed to a later level is not taken now
											BellmanFordShortestPath<String, DefaultEdge> bf = new BellmanFordShortestPath<String, DefaultEdge>(
													noisyGraph, so);
											boolean found = false;
											for (String push : values) {
												Double costo=bf.getCost(push);
												if (costo!=Double.POSITIVE_INFINITY){
													found=true;
													break;
												}
											}

											// Recorded per frontier node, so a source pushed by
											// several frontier nodes gets several entries.
											if (!found) {
												node2pusher.put(so, s);
												nextlevel.add(so);
											} else
												skipped.add(so);
										}
									}
								}
							}
						}
						saveState(datatout, "Bulding Layer from lower layer:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));

						z = 0;
						ScreenUpdate.cleanScreen();

						if (debug) {
							bw.write("$LEVELAFTERBUILDINGLEVEL:" + nextlevel+ "\n");
							bw.write("$BUILDINGLEVEL-RESCHEDUED:" + leveli + "\n");
						}
						// ci aggiungo pushed prima di ogni cosa
						// se ci sono pushed
						int max2 = 0;
						// Highest postponed level, which bounds the search below.
						for (Integer i : pushed.keySet()) {
							if (i > max2)
								max2 = i;
						}
						// Adds the nodes postponed to the current level that are still present and
						// unanalyzed, and purges them from every level; postponed nodes already
						// gone from the graph are purged too. While the layer stays empty, leveli
						// moves up: with pushed holding only {5: [p]} at level 3, levels 3 and 4
						// yield nothing and p joins at level 5. An empty layer with nothing
						// postponed still raises leveli once.
						do {
							ScreenUpdate.printText("Building pushed: level " + leveli, 1, 1);
							// Copied because the loop removes entries from pushed.
							HashSet<String> levis = new HashSet<String>(pushed.get(leveli));
							int size = levis.size();
							for (String s : levis) {
								z++;
								ScreenUpdate.printText(leveli+" "+z + "/" + size, 3, 1);
								if (noisyGraph.containsVertex(s))
								// potrebbe essere rimosso subto in pendings
								{
									if (!analyzed.contains(s)) {
										nextlevel.add(s);
										node2pusher.put(s, "posponed level:"+leveli);
											for (int i : new HashSet<Integer>(pushed.keySet()))
											{ 
												pushed.remove(i, s);
											}
									}
								} else {
									for (int i : new HashSet<Integer>(pushed.keySet()))
									{ 
									    pushed.remove(i, s);
									}
									
								}

							}
							if (nextlevel.isEmpty())
								leveli++;
						} while (leveli <= max2 && nextlevel.isEmpty());

						saveState(datatout, "Bulding Layer from postponed:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));

						// tolgo duplicati
						Set<String> hs = new HashSet<String>();
						// Removes duplicates; the list order afterwards follows the HashSet and
						// decides where the chunks are cut.
						hs.addAll(nextlevel);
						nextlevel.clear();
						nextlevel.addAll(hs);
						hs = null;
						if (debug) {
							bw.write("$LEVELAFTERBUILDINGLEVEL-RESCHEDULED:" + nextlevel + "\n");
						}

						System.out.println("REMOVING cycles on Layer's edges");

						// -- edge sul bordo
						HashSet<String> border=new HashSet<String>();
						// Collects layer nodes that have at least one incoming edge from outside
						// the layer; the cycle check spreads from them.
						for (String s : nextlevel) {
							for (DefaultEdge de : new HashSet<DefaultEdge>(noisyGraph.incomingEdgesOf(s))) {
								String source = noisyGraph.getEdgeSource(de);
								if (!nextlevel.contains(source)){
									border.add(s);
								}
							}
								
						}
						HashSet<DefaultEdge> visitededges=new HashSet<DefaultEdge>();
						// Walks outgoing edges breadth-first from the border, each edge at most
						// once, and sends every edge not tested before through cycle breaking.
						// Only targets inside the layer join the next border, so edges leaving the
						// layer are checked but not followed.
						while (!border.isEmpty()){
							HashSet<String> newborder = new HashSet<String>();  
							for (String s:border){
								for (DefaultEdge de : new HashSet<DefaultEdge>(noisyGraph.outgoingEdgesOf(s))) {
									if (!visitededges.contains(de)){
										visitededges.add(de); //evito di ripassare sullo stesso
										String target = noisyGraph.getEdgeTarget(de);
										if (nextlevel.contains(target)){
											newborder.add(target);
										}
									
										if (!testededges.contains(de)) {
											DefaultEdge removed = removeCyclesOverEdge(additional, 0, "OUTOGING-EDGE OF P",
													noisyGraph.getEdgeTarget(de), noisyGraph.getEdgeSource(de), noisyGraph, rootLabel, bw, KK,
													new HashSet<String>(), debug, leafNodes);
											if (removed!=null){
												removedEdges.add(removed);
												saveState(datatout, "Removing cycle inside the layer:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
											}
											testededges.add(de);
										}
									}
								}
							}
							border.clear(); // cycle on newborder
							border.addAll(newborder); // cycle on newborder
						}
						
						System.out.println("REMOVING OUTGOING");
						// Layer nodes with an edge down into the frontier get all their untested
						// outgoing edges checked for cycles.
						for (String s : nextlevel) {
							for (DefaultEdge de : new HashSet<DefaultEdge>(noisyGraph.outgoingEdgesOf(s))) {
								String target = noisyGraph.getEdgeTarget(de);
								if (level.contains(target)) {
									for (DefaultEdge de2 : new HashSet<DefaultEdge>(noisyGraph.outgoingEdgesOf(s)))
										if (!testededges.contains(de2)) {

											DefaultEdge removed = removeCyclesOverEdge(additional, 0, "OUTOGING-EDGE OF P",
													noisyGraph.getEdgeTarget(de2), noisyGraph.getEdgeSource(de2), noisyGraph, rootLabel, bw, KK,
													new HashSet<String>(), debug, leafNodes);
											if (removed!=null){
												removedEdges.add(removed);
												saveState(datatout, "Removing cycle inside the layer:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
											}
											testededges.add(de);
										}
									// One edge into the frontier is enough: the inner loop above
									// has already gone over every outgoing edge of s.
									break;
								}
							}
						}

						// Filled during the LevelThread run; its nodes are taken out of the layer
						// afterwards and counted as postponed.
						Set<String> pumped = new HashSet<String>();
						Map<String, Integer> n2l = new HashMap<String, Integer>();

						// numerobins first holds the length of each chunk for Lists.partition, not
						// the number of chunks: size/6, at least 1. For 120 nodes, chunks of 20
						// give 6 chunks. For 50 nodes, chunks of 8 give 7 chunks (six of 8, one of
						// 2). Below monothreadlimit the whole layer is one chunk. The lines below
						// then set numerobins to the real chunk count, which sizes the pool.
						int numerobins = Math.max(nextlevel.size() / bins, 1);
						List<List<String>> partition = new ArrayList<List<String>>();
						if (nextlevel.size() >= monothreadlimit) {
							if (numerobins > 0)
								partition = Lists.partition(nextlevel, numerobins);
							numerobins = partition.size();

						} else {
							partition.add(nextlevel);
						}
						numerobins = partition.size();

						// One thread per chunk. Each task gets a copy of its chunk but shares the
						// graph, pushed, n2l, pumped, analyzed and nextlevel with the others.
						ThreadPoolExecutor spe = (ThreadPoolExecutor) Executors.newFixedThreadPool(numerobins);
						List<LevelThread> lth = new ArrayList<LevelThread>();
						for (int nb = 0; nb < numerobins; nb++) {

							List<String> subl = new ArrayList<String>(partition.get(nb));
							LevelThread tr = new LevelThread(nb, leveli, subl, pushed, n2l, pumped, analyzed,nextlevel, noisyGraph,testedpostponed);
							spe.submit(tr);
							lth.add(tr);
						}
						bw.flush();
						ScreenUpdate.cleanScreen();
						ScreenUpdate.printText("PUSHING:level " + leveli, 1, 1);
						// Polls every 100 ms until each task's done flag is set, so completion is
						// read from the tasks and not from the pool. Screen row i+3 shows chunk i.
						while (true) {
							boolean somethingstill = false;
							for (int i = 0; i < numerobins; i++) {
								LevelThread ltt = lth.get(i);
								String text = "";
								if (!ltt.done) {
									text = i + " " + ltt.getActual() + "/"+ ltt.getTotal() + " - " + ltt.getOverall();
									ScreenUpdate.printText(text, i + 3, 1);
									somethingstill = true;
								} else {
									text = i + " ******  done! *******";
									ScreenUpdate.printText(text, i + 3, 1);
								}
							}

							if (!somethingstill) {
								// Every task reports done at this point, so shutdown only releases
								// the idle threads.
								spe.shutdown();
								if (debug) {
									bw.write(leveli + " PUMPED:" + pumped.size() + "\n");
									bw.flush();
								}
								nextlevel.removeAll(pumped);
								
								// update info of postponed statiscs
								for(String s:pumped)
								{
									// Adds one postponement per pumped node, on top of the zero
									// entry each vertex got before the loop.
									postponedcounts.count(s);
								}
								level2nodes.putAll(leveli,nextlevel);
								
								saveState(datatout, "After postponing:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
								if (debug) {
									bw.write("$RESCHEDULED: " + pushed + "\n");
									System.out.println(leveli + " PUSHED:" + pushed+ "\n");
								}
								bw.flush();

								// pulisco
								// tolgo i duplicati
								hs = new HashSet<String>();
								// Second dedup, after the postponed nodes were taken out.
								hs.addAll(nextlevel);
								nextlevel.clear();
								nextlevel.addAll(hs);
								hs = null;

								// The tables and counters are emptied so the PassingThread run
								// below fills them for this layer alone.
								passing.clear();
								passingk.clear();
								node2goods.clear();
								node2ks.clear();
		
								ScreenUpdate.cleanScreen();
								ScreenUpdate.printText("Precomputing the passing list: level "+ leveli, 1, 1);
								if (debug) {
									System.out.println("ANALYZED:" + analyzed);
									System.out.println("SAVED:" + saved);
									System.out.println("NEXTLEVEL:" + nextlevel);
								}
								// An analyzed intermediate node becomes a leaf, so the tables and
								// ranks below treat it like the other leaves.
								for (String a : analyzed) {
									if (intermediate.contains(a)) {
										System.out.println(a+ " passed K->G");
										leafNodes.add(a);
										intermediate.remove(a);
									}
								}
								// Same chunking as for the LevelThread run, applied to the layer
								// after postponing.
								numerobins = Math.max(nextlevel.size()/bins, 1);
								partition = new ArrayList<List<String>>();
								// copio nodi da next level, seleziono a blocchi

								if (nextlevel.size() >= monothreadlimit) {
									if (numerobins > 0)
										partition = Lists.partition(nextlevel,
												numerobins);
									numerobins = partition.size();
								} else
									partition.add(nextlevel);
								
								numerobins = partition.size();
								
								spe = (ThreadPoolExecutor) Executors
										.newFixedThreadPool(numerobins);
								
								List<PassingThread> lth1 = new ArrayList<PassingThread>();
								for (int nb = 0; nb < numerobins; nb++) {
									List<String> subl = new ArrayList<String>(
											partition.get(nb));

									// Each task reads its own chunk and shares the tables,
									// counters, node sets and essential with the others.
									PassingThread tr = new PassingThread(nb, leveli,
											subl, passing, passingk, noisyGraph,
											leafNodes, intermediate, rootLabel, analyzed, essential,node2goods,node2ks);
									spe.submit(tr);
									lth1.add(tr);
								}
								bw.flush();

								ScreenUpdate.cleanScreen();
								ScreenUpdate.printText("PASSING:level " + leveli, 1, 1);

								// Polls every 200 ms until every PassingThread is done, then runs
								// the per-layer dumps and cleanups before ranking.
								while (true) {
									boolean somethingstill1 = false;
									for (int i = 0; i < numerobins; i++) {
										PassingThread ltt = lth1.get(i);
										String text = "";
										if (!ltt.done) {
											text = i + " " + ltt.getActual() + "/"
													+ ltt.getTotal() + " - "
													+ ltt.getOverall();
											ScreenUpdate.printText(text, i + 3, 1);
											somethingstill1 = true;
										} else {
											text = i + " ******  done! *******";
											ScreenUpdate.printText(text, i + 3, 1);
										}
									}

									if (!somethingstill1) {
										spe.shutdown();
										// Later passes of the inner loop skip building and go
										// straight to ranking.
										firstlevel=false;
										
										// -- SAVE VARIABLES
										if (!nextlevel.isEmpty())
										{
											// The TSV dumps go under the data directory, named
											// after label2 and the level; with upuntilsave at 100,
											// level 100 is written, 101 to 109 are not, and 110
											// is.
											if (leveli<=upuntilsave||leveli%10==0) {
												BufferedWriter bwl = Files.getBufferedWriter("data/jdoe/"+label2+"_level_"+leveli+".tsv");
												for(String sbw:nextlevel){
													bwl.write(sbw+"\n");
												}
												bwl.close();
											}
										}
										
										if (leveli<=upuntilsave||leveli%10==0) {
											BufferedWriter bwl = Files.getBufferedWriter("data/jdoe/"+label2+"_level__pushed_"+leveli+".tsv");
											if (pushed.size()>0)
												for(int i:pushed.keySet()){
													if (pushed.get(i)!=null && !pushed.get(i).isEmpty()) {
														for(String sbw:pushed.get(i)){
															bwl.write(i+"\t"+sbw+"\n");
														}
													}
												}
											bwl.close();
										}
										
										// The passing table is only dumped while ranking is on and
										// when it holds entries.
										if (removeOnlyCycles==false)
											if (leveli<=upuntilsave||leveli%10==0) {
												if (passing.size()>0) {
													BufferedWriter bwl = Files.getBufferedWriter("data/jdoe/"+label2+"_level__passing_"+leveli+".tsv");
													for(String s:passing.keySet()){
														bwl.write(s+"\t");
														for(String sbw:passing.get(s)){
															bwl.write(sbw+"\t");
														}
														bwl.write("\n");
													}
													bwl.close();
												}
											}
										
										System.out.println("REMOVING PENDING....");
										boolean removed;
										// Cleanup after the layer: every non-leaf without outgoing
										// edges is removed and erased from the layer, counters,
										// tables, saved, analyzed and pushed, repeated until none
										// is left.
										do {
											removed=false;
											Set<String> toremove = new HashSet<String>();
											for (String h : noisyGraph.vertexSet()) {
												if (!leafNodes.contains(h)) {
													if (noisyGraph.outgoingEdgesOf(h).isEmpty()) {
														removed = true;
														toremove.add(h);
													}
												}
											}
											for (String d:toremove) {
												removedEdges.addAll(noisyGraph.incomingEdgesOf(d));
												removedEdges.addAll(noisyGraph.outgoingEdgesOf(d));
												
												
												noisyGraph.removeVertex(d);
												
												nextlevel.remove(d);
												
												node2goods.remove(d);
												node2ks.remove(d);
												intermediate.remove(d);
												removedPending.add(d);
												saveState(datatout, "Remove Pending:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy, removedEdges,roots,leafNodes,intermediate));
												for(String h:new HashSet<String>(passing.keySet())) {
												   passing.remove(h, d);
												}
												for(String h:new HashSet<String>(passingk.keySet())) {
												   passingk.remove(h, d);
												}
												saved.remove(d);
												analyzed.remove(d);
												if (debug)
												  bw.write("$REMOVE-NODE PENDING LEAF: " + d + "\n");
												if (additional)
													System.out.println("Rmv. leaf:"+d);
												for(int i:new HashSet<Integer>(pushed.keySet())){
												  	pushed.remove(i, d);
												}
											}
											
										} while (removed);
										
										System.out.println("REMOVING PENDING....");
										// Mirror cleanup: every vertex outside roots with no
										// incoming edges goes, leaves and intermediate nodes
										// included, and is erased from the same structures, until
										// none is left.
										do {
											removed=false;
											Set<String> toremove = new HashSet<String>();
											for (String h : noisyGraph.vertexSet()) {
												if (!roots.contains(h)) {
													if (noisyGraph.incomingEdgesOf(h).isEmpty()) {
														{
															removed = true;
															toremove.add(h);
														}
													}
												}
											}
											for (String d:toremove){
												removedEdges.addAll(noisyGraph.incomingEdgesOf(d));
												removedEdges.addAll(noisyGraph.outgoingEdgesOf(d));
												removedPending.add(d);
												// Unlike the pass above, the snapshot is taken
												// before the vertex leaves the graph, so its edges
												// still show.
												saveState(datatout, "Remove Pending:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
												noisyGraph.removeVertex(d);
												nextlevel.remove(d);
												saved.remove(d);
												analyzed.remove(d);
												intermediate.remove(d);
												leafNodes.remove(d);
												if (debug)
												   bw.write("$REMOVE-NODE PENDING ROOT: " + d + "\n");
												if (additional)
													System.out.println("Rmv. root:"+d);
												for(int i:new HashSet<Integer>(pushed.keySet())){
												  	pushed.remove(i, d);
												}
												node2goods.remove(d);
												for(String h:new HashSet<String>(passing.keySet())) {
													   passing.remove(h, d);
												}
												node2ks.remove(d);
												for(String h:new HashSet<String>(passingk.keySet())) {
												   passingk.remove(h, d);
												}
											}
										} while (removed);
										
										// Layer nodes left after both cleanups are saved, so the
										// final filter keeps them.
										saved.addAll(nextlevel);
										// This break leaves the PassingThread polling loop; the
										// one after that loop leaves the LevelThread polling loop.
										break;
									}

									try {
										Thread.sleep(200);
									} catch (Exception e) {
									}

								}
								break;
							}

							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
					}
					// A leaf reached through exactly one node makes that node essential: with
					// passing holding g -> [x], x becomes essential, while g -> [x, y] marks
					// neither.
					for (String g : leafNodes)
					{
						if (passing.containsKey(g))
						{
							if (passing.get(g).size()==1)
							{
								essential.addAll(passing.get(g));
							}
						}
					}
						
					// The same rule for intermediate nodes, read from passingk.
					for (String k : intermediate)
					{
						if (passingk.containsKey(k))
						{
							if (passingk.get(k).size()==1)
								essential.addAll(passingk.get(k));
						}
					}
					
					// The root, the intermediate nodes and the leaves are essential regardless, so
					// getRank scores them 0.
					essential.add(rootLabel);
					essential.addAll(intermediate);
					essential.addAll(leafNodes);

					if (debug) {
						bw.write("$UNDELETABLE:" + essential + "\n");
						bw.write("$TOGROUNDTABLE:" + passing + "\n");
						bw.write("$TOINTERMEDIATETABLE:" + passingk + "\n");
						System.out.println("ESSE:"+essential);
						System.out.println("PASSSING:" + passing);
						System.out.println("PASSSINGK:" + passingk);
					}

					ScreenUpdate.cleanScreen();
					ScreenUpdate.printText("level " + leveli + " size:" + nextlevel.size(), 1, 1);

					// srank keeps the rank of each layer node that survives this pass; res
					// collects the nodes deleted in it.
					DoubleCounter<String> srank = new DoubleCounter();
					Set<String> res = new HashSet<String>();
	
					// Iterates a copy of the layer because deletions shrink nextlevel; ranking is
					// skipped entirely when only cycles are to be removed.
					if (removeOnlyCycles==false)
					for (String n : new HashSet<String>(nextlevel)) {
							Double r = getRank(n, leafNodes, intermediate, essential, node2goods,
									node2ks,analyzed);
							// MAX_VALUE means a node that is neither a leaf, essential nor
							// analyzed and has no leaf count; every such node is deleted here,
							// several per pass.
							if (!roots.contains(n) && r == Double.MAX_VALUE) {
								if (additional) {
									// Trial deletion: the neighbours are remembered, the vertex
									// removed, and each leaf listing n in passing is checked for a
									// path from the root. If one is cut off, the vertex and its
									// edges are put back and n becomes essential, so it is not
									// tried again.
									Set<String> incomingofN = new HashSet<String>();
									Set<String> outgoingofN = new HashSet<String>();
									for (DefaultEdge de : noisyGraph.incomingEdgesOf(n))
										incomingofN.add(noisyGraph.getEdgeSource(de));
									for (DefaultEdge de : noisyGraph.outgoingEdgesOf(n))
										outgoingofN.add(noisyGraph.getEdgeTarget(de));
	
									noisyGraph.removeVertex(n);
									analyzed.remove(n);
	
									Set<String> tocheck = new HashSet<String>();
									for (String hj : leafNodes) {
										if (passing.containsEntry(hj, n))
											tocheck.add(hj);
									}
	
									// With no leaf to check or none cut off, this empty branch
									// lets control fall through to the permanent deletion below.
									if (tocheck.isEmpty()
											|| !quickCheck(noisyGraph, rootLabel, tocheck)) {
									} else {
										noisyGraph.addVertex(n);
										analyzed.add(n);
										for (String in : incomingofN)
											noisyGraph.addEdge(in, n);
										for (String on : outgoingofN)
											noisyGraph.addEdge(n, on);
	
										System.out.println("********* UNREMOVABLE NODE:" + n
												+ " " + essential.contains(n) + " "
												+ node2goods.get(n) + " "
												+ node2ks.get(n) + " "
												+ srank.get(n));
	
										essential.add(n);
										somethingchanged = true;
										continue;
									}
								}
									// Permanent deletion: edges are recorded first, then the node
									// is erased from the graph, layer, saved, counters, tables and
									// pushed.
									removedEdges.addAll(noisyGraph.incomingEdgesOf(n));
									removedEdges.addAll(noisyGraph.outgoingEdgesOf(n));
									noisyGraph.removeVertex(n);
									analyzed.remove(n);
									removedNoisy.add(n);
									saveState(datatout, "Remove Unessential:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
									if (debug)
											bw.write("$REMOVE-NODE NOT NECESSARY: "+ n + "\n");
									nextlevel.remove(n);
									saved.remove(n);
									res.add(n);
									somethingchanged = true;
									node2goods.remove(n);
									node2ks.remove(n);
									for(String h:new HashSet<String>(passing.keySet())) {
									   if (passing.containsEntry(h, n))
										      passing.remove(h, n);
									}
									for(String h:new HashSet<String>(passingk.keySet())) {
									   passingk.remove(h, n);
									}
									
									for (Integer li : new HashSet<Integer>(
											pushed.keySet()))
									{
											pushed.remove(li, n);
									}
									
							} else {
								// Nodes with a finite rank wait for the fallback below.
								srank.count(n, r);
							}
					}
						
					if (debug)
					{
						
						for (String j:srank.getSortedElements()){
							bw.write("$RANK: "+j+" "+srank.get(j)+"\n");
						}
						System.out.println("srank:"+srank);
					}


					// Runs only when nothing was deleted or restored above. The top nodes from
					// srank are tried in turn, and the first with a positive rank that is not the
					// root is deleted, with the same trial in additional mode. The break ends the
					// pass after that one deletion. Ranks are 2 - count/|good|, so a node counted
					// for fewer leaves ranks higher.
					if (!somethingchanged) {
						
						List<String> tops = srank.getTops();

						for (String s : tops)
						{
							if (srank.get(s) > 0&&!roots.contains(s))
							{
								if (additional)
								{
									Set<String> incomingofN = new HashSet<String>();
									Set<String> outgoingofN = new HashSet<String>();
									for (DefaultEdge de : noisyGraph.incomingEdgesOf(s))
										incomingofN.add(noisyGraph.getEdgeSource(de));
									for (DefaultEdge de : noisyGraph.outgoingEdgesOf(s))
										outgoingofN.add(noisyGraph.getEdgeTarget(de));
									noisyGraph.removeVertex(s);
									analyzed.remove(s);
									
									Set<String> tocheck = new HashSet<String>();
									for (String hj : leafNodes)
									{
										if (passing.containsEntry(hj, s))
											tocheck.add(hj);
									}



									if (tocheck.isEmpty() || !quickCheck(noisyGraph, rootLabel, tocheck))
									{
									}
									else
									{
										noisyGraph.addVertex(s);
										analyzed.add(s);
										for (String in : incomingofN)
											noisyGraph.addEdge(in, s);
										for (String on : outgoingofN)
											noisyGraph.addEdge(s, on);

										System.out.println("********* UNREMOVABLE NODE:" + s + " " + essential.contains(s) + " " + node2goods.get(s) + " " + node2ks.get(s) + " " + srank.get(s));

										essential.add(s);
										somethingchanged = true;

										// The restored node is now essential, and the next top
										// node is tried.
										continue;
									}
									
								}
								removedNoisy.add(s);
								removedEdges.addAll(noisyGraph.incomingEdgesOf(s));
								removedEdges.addAll(noisyGraph.outgoingEdgesOf(s));
								saveState(datatout, "Remove Unessential:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
								noisyGraph.removeVertex(s);
								saved.remove(s);
								analyzed.remove(s);
								somethingchanged = true;
								
								noisyGraph.removeVertex(s);
								nextlevel.remove(s);
								res.add(s);
								
								if (debug)
									 bw.write("$REMOVE-NODE NOISY: " + s + "\n");
								node2goods.remove(s);
								node2ks.remove(s);
								for(String h:new HashSet<String>(passing.keySet())) {
								   if (passing.containsEntry(h, s))
									      passing.remove(h, s);
								}
								for(String h:new HashSet<String>(passingk.keySet())) {
								   passingk.remove(h, s);
								}
								for (Integer li : new HashSet<Integer>(pushed.keySet()))
								{
										pushed.remove(li, s);
								}
								somethingchanged = true;
								break;
							}
						}
					}

					// Nodes deleted this pass are purged from every postponed level.
					for (Integer li : new HashSet<Integer>(pushed.keySet())) {
						for (String s : res) {
							pushed.remove(li, s);
						}
					}
					
				} while (somethingchanged);
				passing.clear();
				passingk.clear();
				// level now refers to the finished layer; the next layer is built in a fresh list,
				// so the two do not share storage.
				level = nextlevel;
				max = 0;
				for (Integer m : pushed.keySet()) {
					if (m > max && pushed.size() > 0
							&& pushed.get(m) != null
							&& !pushed.get(m).isEmpty())
					{
						max = m;
					}
				}

				// Layering goes on past the root while the saved vertices alone, which are all
				// that stays after the loop, leave some leaf cut off from it. With a postponed
				// level ahead the loop goes on anyway, so the graph is not copied then.
				cut = false;
				// Removing from the clone leaves noisyGraph unchanged. The clone keeps only saved
				// vertices and leaves, and quickCheck reports whether any leaf lacks a path from
				// the root among them.
				if (analyzed.contains(rootLabel) && max <= leveli) {
					DefaultDirectedGraph<String, DefaultEdge> kept = (DefaultDirectedGraph<String, DefaultEdge>) noisyGraph.clone();
					Set<String> unsaved = new HashSet<String>(kept.vertexSet());
					unsaved.removeAll(saved);
					unsaved.removeAll(leafNodes);
					kept.removeAllVertices(unsaved);
					cut = quickCheck(kept, rootLabel, leafNodes);
				}
				// Once nothing else is left to layer, the sources skipped so far come back in the
				// next level if the root is still not analyzed or a leaf is still cut off.
				if (nextlevel.isEmpty() && max <= leveli && (cut || !analyzed.contains(rootLabel))) {
					// Skipped sources that were saved meanwhile are dropped, and the rest are due
					// at the next level. cut turns true if any were queued, which keeps the loop
					// running for them.
					skipped.removeAll(saved);
					for (String s : skipped)
						pushed.put(leveli + 1, s);
					cut = !skipped.isEmpty();
					skipped.clear();
				}

				if (debug) {
					bw.write("$SAVED:" + saved.size() + "\n");
					bw.write("$MAX: " + max + "\n");
					bw.write("$CONTAINS ROOT:" + analyzed.contains(rootLabel)+ "\n");
					bw.write("$|G.V|: " + noisyGraph.vertexSet().size() + "\n");
					bw.write("$|G.E|: " + noisyGraph.edgeSet().size() + "\n");
				}

				bw.flush();

	
				// Every twentieth level the current edges go to a TSV file named after the root.
				if (leveli%20==0)
					saveGraph(noisyGraph, "data/jdoe/"+rootLabel+"_tjdoe_"+leveli+".tsv");
				

			
		} while (!analyzed.contains(rootLabel) || max > leveli || cut);

		// Final filter: any vertex never saved leaves the graph.
		Set<String> appv = new HashSet<String>(noisyGraph.vertexSet());
		for (String a : appv) {
			if (!saved.contains(a)) {
				noisyGraph.removeVertex(a);
				analyzed.remove(a);
			}
		}
		
		// removing pending
		boolean removed;
		// Same pending-leaf removal as after each layer, now followed by sanityCheck on every
		// pass.
		do {
			removed=false;
			Set<String> toremove = new HashSet<String>();
			for (String h : noisyGraph.vertexSet()) {
				if (!leafNodes.contains(h)) {
					if (noisyGraph.outgoingEdgesOf(h).isEmpty()) {
						removed = true;
						toremove.add(h);
					}
				}
			}
			for (String d:toremove){
				removedPending.add(d);
				removedEdges.addAll(noisyGraph.incomingEdgesOf(d));
				removedEdges.addAll(noisyGraph.outgoingEdgesOf(d));
				saveState(datatout, "Remove Pending:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
				removedEdges.addAll(noisyGraph.incomingEdgesOf(d));
				removedEdges.addAll(noisyGraph.outgoingEdgesOf(d));
				noisyGraph.removeVertex(d);
				intermediate.remove(d);
				analyzed.remove(d);
				if (debug)
					  bw.write("$REMOVE-NODE PENDING LEAF:" + d +"\n");
				if (additional)
					System.out.println("Rmv. leaf:"+d);
				
			}
			
			// The check runs after every pass, and a failed check closes the log and ends the JVM
			// with status 1.
			if (!sanityCheck(noisyGraph, rootLabel, leafNodes, intermediate)) {
				bw.close();
		    	System.exit(1);
			}
			
		} while (removed);

		// Final mirror pass; intermediate nodes are exempt here, unlike in the per-layer one, and
		// leafNodes is not updated.
		do {
			removed=false;
			Set<String> toremove = new HashSet<String>();
			for (String h : noisyGraph.vertexSet()) {
				if (!intermediate.contains(h)) {
					if (!roots.contains(h)) {
						if (noisyGraph.incomingEdgesOf(h).isEmpty()) {
							{
								removed = true;
								toremove.add(h);
							}
						}
					}
				}
			}
			for (String d:toremove){
				removedPending.add(d);
				removedEdges.addAll(noisyGraph.incomingEdgesOf(d));
				removedEdges.addAll(noisyGraph.outgoingEdgesOf(d));
				removedEdges.addAll(noisyGraph.incomingEdgesOf(d));
				removedEdges.addAll(noisyGraph.outgoingEdgesOf(d));
				saveState(datatout, "Remove Pending:"+leveli,toGraph(new HashSet<String>(nextlevel), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));
				noisyGraph.removeVertex(d);
				analyzed.remove(d);
				if (debug)
				  bw.write("$REMOVE-NODE PENDING ROOT:" + d + "\n");
				if (additional)
					System.out.println("Rmv. root:"+d);
			}

		} while (removed);

		if (debug) {
			for (DefaultEdge de : noisyGraph.edgeSet())
				bw.write("$ACTUAL: " + de + "\n");
			bw.write("END\n");
			for (DefaultEdge de : noisyGraph.edgeSet())
				bw.write("$ACTUAL: " + de + "\n");
			bw.write("END\n");
		}
		bw.close();
		
		System.out.println("Max postponed:"+postponedcounts.getTopValue());
		
		// Cleared so the final snapshot marks no vertex as Traversed.
		analyzed.clear();
		saveState(datatout, "Final graph",toGraph(new HashSet<String>(), noisyGraph, pushed, analyzed, removedPending, removedNoisy,removedEdges,roots,leafNodes,intermediate));

		// Sum of postponements over all counted vertices.
		double total=0.0;
		for(String s:postponedcounts.keySet())
			total+=postponedcounts.get(s);
		System.out.println("TOTAL:"+total);
		// The average is over every vertex present before the main loop, since count(s, 0) there
		// gives each one an entry. It is NaN when there were none.
		System.out.println("AVERAGE:"+total/postponedcounts.keySet().size());
	}

	/**
	 * Returns true only when the root is present and each good node other than the root is present
	 * with a directed path from it. For each unreachable good node it also saves the graph to a
	 * WRONG_ file under data named after that node and prints its incoming edges.
	 */
	public static boolean sanityCheck(
			DefaultDirectedGraph<String, DefaultEdge> result, String root,
			Set<String> good, Set<String> K) throws IOException {
		boolean wrong=false;
		
		if (!result.containsVertex(root))
		{
			System.out.println(" Graph must contains:"+root);
			wrong = true;
		}
		
		
		for (String g : good)
		{
			if (!g.equals(root))
			{
				if (!result.containsVertex(g))
				{
					System.out.println(" Graph must contains:"+g);
					wrong = true;
				}
				else
				{
					Double cost = Double.POSITIVE_INFINITY;
					
					// The path's edge count only serves to make cost finite; any path at all
					// counts as reachable.
					List<DefaultEdge> bf = DijkstraShortestPath.findPathBetween(result, root, g);
					if (bf!=null&&!bf.isEmpty())
					{
					    cost=new Double(bf.size());
					}
					
					if (cost == Double.POSITIVE_INFINITY)
					{
						System.out.println(" WRONG G:" + g);
						saveGraph(result, "data/Events/WRONG_"+g+".tsv");
						for(DefaultEdge de:result.incomingEdgesOf(g))
							System.out.println(" INCOMING OF G:"+de);
						wrong=true;
					}
				    
				}
			}
		}
		return (!wrong);

	}
	
	/**
	 * The opposite sense of sanityCheck: returns true as soon as one good node other than the root
	 * has no path from it, and false when all are reachable. Callers read true as a leaf being cut
	 * off.
	 */
	public static boolean quickCheck(
			DefaultDirectedGraph<String, DefaultEdge> result, String root,
			Set<String> good) {
		for (String g : good) {
			if (!g.equals(root)) {
				Double cost = Double.POSITIVE_INFINITY;
				List<DefaultEdge> bf = DijkstraShortestPath.findPathBetween(result, root, g);
				if (bf!=null&&!bf.isEmpty())
				    cost=new Double(bf.size());

				if (cost == Double.POSITIVE_INFINITY)
					return true;
			}
		}
		return false;
	}

	/**
	 * Ranks a layer node: 0 for leaves, essential or analyzed nodes, which are never deleted by
	 * rank; MAX_VALUE when node2goods holds no count or a zero count for it; otherwise a value
	 * from the count.
	 */
	public static Double getRank(String n, Set<String> good,Set<String> K, Set<String> essential,IntegerCounter<String> node2goods, IntegerCounter<String> node2ks,Set<String> analyzed) throws IOException 
	{
		double goodv=0.0;
		if (good!=null)
			if (good.contains(n))
			    return 0.0;
		if (essential!=null)
			if (essential.contains(n))
			    return 0.0;
		if (analyzed!=null)
			if (analyzed.contains(n))
				return 0.0;
		if (node2goods.keySet().contains(n))
		{
			Integer i = node2goods.get(n);
			
			if (i != null)
			    goodv = i.intValue();
		}
		
		
		if (goodv==0.0)
			return Double.MAX_VALUE;

		// With 10 good nodes, a count of 4 gives 1 - 0.4 + 1 = 1.6 and a count of 10 gives 1.0, so
		// counts from 1 to |good| yield ranks in [1, 2).
		Double arank = 1.0 - goodv / good.size();
		arank += 1;
		
		return arank;
	}

	/**
	 * Breaks every cycle through the edge so->s, one edge per pass, until that edge is gone or no
	 * path leads back from s to so. Returns the last edge it removed, or null if it removed none.
	 * If no edge of a found cycle may be removed, the whole process exits with status 1.
	 */
	private static DefaultEdge removeCycle(boolean additional, int leveli,
			String s, ArrayList<ArrayList<DefaultEdge>> p_r_s, String so,
			DefaultDirectedGraph<String, DefaultEdge> result, String root,
			String label, BufferedWriter bw, Set<String> analyzed,
			Set<String> protec, boolean debug, Set<String> goods)
			throws IOException {

		// C is the target and B the source of the edge under test; each cycle found is closed by
		// B->C.
		String C = s;
		String B = so;
		DefaultEdge removed = null;
		boolean ifound = true;
		List<DefaultEdge> bfcb = null;
		while (result.containsEdge(B, C) && result.containsVertex(C)
				&& result.containsVertex(B) && !C.equals(B)) {

			// A path back from C to B plus the edge B->C forms one cycle: with root->a, a->b, b->a
			// and the edge b->a, the cycle is [a->b, b->a].
			bfcb = BellmanFordShortestPath.findPathBetween(result, C, B);

			// no path back from C to B: the edge B->C closes no cycle
			if (bfcb == null)
				break;

			bfcb.add(result.getEdge(B, C));

			if (debug) {
				try {
					bw.write("$" + label + "-PASSING-THROUGH :" + C + "->" + B
							+ "\n");
					bw.write("$" + label + "-CYCLE :" + bfcb + "\n");

				} catch (Exception e) {
				}
				System.out.println("E=" + B + "->" + C + "\n");
				System.out.println("CYCLE:" + bfcb);
			}

			ifound = false;
			// Candidates run from the end, so the edge under test is tried first. In the example
			// above, root->a is the protected path to a and b->a is not on it, so b->a is removed
			// and the outer loop ends.
			for (int zu = bfcb.size() - 1; zu >= 0; zu--)
			{
				DefaultEdge dez = bfcb.get(zu);
				String k = result.getEdgeSource(dez);
				String kt = result.getEdgeTarget(dez);
				// The protected paths are found once per call, at the first candidate, and reused
				// for later cycles even after edges were removed.
				if (p_r_s == null) {
					p_r_s = getAllPathFromK(s, result, protec);
				}
				if (debug) {
					try {
						bw.write("$" + label + "-CANDIDATE :" + dez + "\n");
						bw.write("$" + label + "-CANDIDATE-ROOT-SOURCE :"
								+ p_r_s + "\n");

					} catch (Exception e) {
					}

				}
				// edges on a path from the protected nodes are kept
				if (!edgeContained(dez, p_r_s)) {
					result.removeAllEdges(k, kt);
					removed = dez;
					// Outside additional mode every removal stands; in it a removal stands only if
					// every good node is still reachable from the root, otherwise the edge is
					// restored and the next candidate is tried.
					if (!additional||(sanityCheck(result, root, goods, protec)))
					{
						// After the removal both lookups return null exactly when the removed edge
						// was B->C itself.
						if (result.getEdge(B, C) == result.getEdge(k, kt))
						{
							System.out.println("**************"+ " REMOVING PASSING:" + B + "->" + C);
						}
						
						if (zu==0)
						{
							System.out.println("**************"+ " REMOVING c_1->c_2:" + k + "->" + kt);
						}
						
						ifound = true;
						if (debug)
							try {
								bw.write("$REMOVE-EDGE " + label + " " + zu
										+ " : " + k + "->" + kt + "\n");
										System.out.println(
												"REMOVED EDGE:" + k + "->" + kt);

							} catch (Exception e) {
							}
						break;
					}
					else
					{
						// addEdge creates a new edge object, so the restored edge no longer equals
						// the candidate object held in the cycle list.
						result.addEdge(k, kt);
						System.out.println("**** EDGE ESSENTIAL CAN NOT BE REMOVED!!!! *****"+k+" "+kt);
						removed=null;
						
					}

				}

			}

			// Every edge of the cycle was protected, or its removal cut a good node off from the
			// root. This flushes the caller's log and ends the JVM with status 1, not just this call.
			if (!ifound) {
				System.out.println("ERR: " + label + ":" + B + "->" + C);
				bw.flush();
				System.exit(1);
			}

		}

		// Only the last removal is returned; earlier removals for other cycles through the same
		// edge are not reported to the caller.
		return removed;
	}

	/**
	 * True if any of the paths holds this edge object. DefaultEdge keeps Object identity for
	 * equals, so an edge removed and added again does not match. Null paths give false.
	 */
	public static boolean edgeContained(DefaultEdge de,	ArrayList<ArrayList<DefaultEdge>> paths) {
		if (paths == null)
			return false;
		for (ArrayList<DefaultEdge> path : paths) {
			if (!path.isEmpty())
			    if (path.contains(de))
				    return true;
		}
		return false;
	}

	/**
	 * One Bellman-Ford path from each node of K to target, skipping target itself and any node
	 * with no path; the list is empty when none reaches it.
	 */
	public static ArrayList<ArrayList<DefaultEdge>> getAllPathFromK(String target, DefaultDirectedGraph<String, DefaultEdge> result, Set<String> K) {
		ArrayList<ArrayList<DefaultEdge>> res = new ArrayList<ArrayList<DefaultEdge>>();
		for (String k : K) {
			if (!k.equals(target)) {
				ArrayList<DefaultEdge> p_k = (ArrayList<DefaultEdge>) BellmanFordShortestPath.findPathBetween(result, k, target);

				if (p_k != null)
					res.add(p_k);
			}
		}

		return res;
	}

	/**
	 * Entry point for cycle breaking over the edge t->s, where s is the edge's target and t its
	 * source. The protected paths start unset, so removeCycle derives them from protec when it
	 * first needs them.
	 */
	public static DefaultEdge removeCyclesOverEdge(boolean additional,
			int leveli, String label, String s, String t,
			DefaultDirectedGraph<String, DefaultEdge> result, String root,
			BufferedWriter bw, Set<String> protec, Set<String> analyzed,
			boolean debug, Set<String> good) throws IOException {
		ArrayList<ArrayList<DefaultEdge>> p_r_s = null;
		return removeCycle(additional, leveli, s, p_r_s, t,
				result, root, label, bw, analyzed, protec, debug, good);
	}

	/**
	 * Removes vertices that have no edges in either direction, then every self loop.
	 */
	public static void removeIsolated(
			DefaultDirectedGraph<String, DefaultEdge> graph) {
		for (String s : new HashSet<String>(graph.vertexSet())) {
			if (graph.incomingEdgesOf(s).isEmpty())

				if (graph.outgoingEdgesOf(s).isEmpty()) {
					graph.removeVertex(s);
				}
		}

		// Self loops are cleared only after the isolation pass, so a vertex whose only edge was a
		// loop stays behind with no edges.
		for (String s : new HashSet<String>(graph.vertexSet())) {
			graph.removeAllEdges(s, s);
		}
	}

	/**
	 * One Bellman-Ford run from the root serves both sets; both loops iterate copies since the
	 * sets shrink, and the root itself is kept in either set.
	 */
	public static void removeUnConnected(DefaultDirectedGraph<String, DefaultEdge> original ,String root,Set<String> good,Set<String> K)
	   {
		   	BellmanFordShortestPath bf = new BellmanFordShortestPath<String,DefaultEdge>(original,root);
			for(String v:new HashSet<String>(K)){
				if (!v.equals(root)){
					if (!original.containsVertex(v))
					{
						System.out.println("Removing unconnected"+v+"from K");
						K.remove(v);
					}
					else
					{
						Double cost = bf.getCost(v);
						if (cost == Double.POSITIVE_INFINITY) {
							System.out.println("Removing unconnected"+v+"from GOODS");
							K.remove(v);
						}
						
					}
				}
			}
			
		  
			for(String v:new HashSet<String>(good)){
				if (!v.equals(root)){
					if (!original.containsVertex(v))
					{
						good.remove(v);
						System.out.println("Removing unconnected"+v+"from GOODS");
					}
					else
					{
						Double cost = bf.getCost(v);
						if (cost == Double.POSITIVE_INFINITY) {
							System.out.println("Removing unconnected"+v+"from GOODS");
							good.remove(v);
						}
						
					}
				}
			}
	   }
	
	/**
	 * Writes one line per edge: a running id from 1, then target, then source. The writer is
	 * closed even when a write fails.
	 */
	public static void saveGraph(DefaultDirectedGraph<String, DefaultEdge> graph, String filename) throws IOException
	{
		int id=0;
		BufferedWriter bw = Files.getBufferedWriter(filename);
		
		try {
			for (DefaultEdge de:graph.edgeSet()){
				id++;
				bw.write(id+"\t"+graph.getEdgeTarget(de)+"\t"+graph.getEdgeSource(de)+"\n");
			}
		}
		finally {
			if (bw!=null)
				bw.close();
		}
	}
	
	/**
	 * Writes <filename>_<counter>.dat holding the description line and the toGraph text. The
	 * counter only advances after a successful close, so a failed write leaves the next call
	 * reusing the same name.
	 */
	public static void saveState(String filename, String description, String graph) throws IOException{
			BufferedWriter bw = Files.getBufferedWriter(filename+"_"+dataoutcounter+".dat");
			bw.write(description+"\n");
			bw.write(graph);
			bw.close();
			dataoutcounter++;
	}
	/**
	 * Renders the state as tab-separated lines: "v" for vertices with a parent and a flag, "e" for
	 * kept edges and "re" for removed ones. It also adds every edge it leaves out of the "e" lines
	 * to removededges, which is the caller's set, so that record grows with each snapshot.
	 */
	public static String toGraph(Set<String> layer, DefaultDirectedGraph<String, DefaultEdge> graph, Multimap<Integer,String> pushed, Set<String> analyzed, Set<String> removedPending,Set<String> removedNoisy, Set<DefaultEdge> removededges, Set<String> roots,Set<String> leafs,Set<String> intermediate){
	   	StringBuilder sb = new StringBuilder();  
	  	// Parent of each node. The puts run in a fixed order and later ones win: root, postponed
	  	// level, current layer, traversed, then removed pending and removed noisy.
	  	HashMap<String,String> n2father = new HashMap<String,String>();
	  	Set<String> additionalnodes = new HashSet<String>();
	  	additionalnodes.add("Traversed");
	  	additionalnodes.add("Removed Pending");
	  	additionalnodes.add("Removed Noisy");
	  	additionalnodes.add("Current Layer");
	  	additionalnodes.add("Root");
	  	
	  	// Root vertices hang under the "Root" category node, which itself moves under "Current
	  	// Layer" when a root is in the layer.
	  	for(String s:roots){
	  		n2father.put(s, "Root");
	  		if (layer.contains(s)){
	  			n2father.put("Root","Current Layer");
	  		}
	  	}
	  	
		// Each postponed level gets its own "V_" category node, written at once, and its nodes
		// hang under it.
		for(int s:pushed.keySet()){
			sb.append("v\t").append("V_"+s).append("\n");
			for(String r:pushed.get(s)){
				if(roots.contains(r)){
			  		n2father.put("Root", "V_"+s);
				} else {
		  		 	n2father.put(r, "V_"+s);
				}
			}
		}
	  	
	  	for(String s:layer){
	  		if (roots.contains(s)){
	  			n2father.put("Root","Current Layer");
		  		n2father.put(s, "Root");
	  		} else {
	  	 	 	n2father.put(s, "Current Layer");
	  		}
	  	}

	  	// Analyzed nodes override the layer and postponed parents, so a node that is both in the
	  	// layer and analyzed shows as Traversed.
	  	for(String s:analyzed) {
  			n2father.put(s, "Traversed");
  			if (roots.contains(s)){
  				n2father.put("Root","Traversed");
  				n2father.put(s, "Root");
  			} 
	  	}
	  	
	  	for(String s:removedPending){
	  		n2father.put(s, "Removed Pending");
	  		additionalnodes.add(s);
	  	}
	  	for(String s:removedNoisy){
	  		n2father.put(s, "Removed Noisy");
	  		additionalnodes.add(s);
	  	}

	  	// A category node or removed vertex is written only if it has a parent or something points
	  	// to it: "Removed Noisy" appears once some vertex was deleted as noisy.
	  	for(String s:additionalnodes){
	  		String father = "undefined";
	  		if (n2father.containsKey(s))
	  			father = n2father.get(s);
			if (n2father.containsValue(s)||n2father.containsKey(s))
			    sb.append("v\t").append(s).append("\t").append(father).append("\t").append("0").append("\n");
	  	}
	  	
		// The flag is l, i or r, with later tests winning, so a node that is both intermediate and
		// root shows r; any other node gets 0.
		for(String s:graph.vertexSet()){
			String p = "0";
			if (leafs.contains(s))
				p="l";
			if (intermediate.contains(s))
				p="i";
			if (roots.contains(s))
				p="r";
			String father = "undefined";
	  		if (n2father.containsKey(s))
	  			father = n2father.get(s);
			sb.append("v\t").append(s).append("\t").append(father).append("\t").append(p).append("\n");
		}
		
		// An edge is written as kept only if neither end was removed and its source's parent is
		// not one of the removed categories; every other edge joins removededges.
		for(DefaultEdge de:graph.edgeSet()) {
			if (graph.getEdgeTarget(de)!=null)
				if (graph.getEdgeSource(de)!=null)
					if (!removedPending.contains(graph.getEdgeTarget(de)))
					    if (!removedNoisy.contains(graph.getEdgeTarget(de)))
					    	if (!removedPending.contains(graph.getEdgeSource(de)))
							    if (!removedNoisy.contains(graph.getEdgeSource(de)))
							    	if (!n2father.containsKey(graph.getEdgeSource(de))||!n2father.get(graph.getEdgeSource(de)).startsWith("Remo"))
							          sb.append("e\t").append(graph.getEdgeSource(de)).append("\t").append(graph.getEdgeTarget(de)).append("\n");
							        else
							          removededges.add(de);
							        else
							          removededges.add(de);
							    else
							          removededges.add(de);
					    else
					          removededges.add(de);
				    else
				        removededges.add(de);
				else
					removededges.add(de);
			else
				removededges.add(de);
		}
		
		// Every recorded removed edge is written, including those collected by earlier calls.
		for(DefaultEdge de:removededges)
		{
		    sb.append("re\t").append(graph.getEdgeSource(de)).append("\t").append(graph.getEdgeTarget(de)).append("\n");
		}
		
		return (sb.toString());
	}
	
}
