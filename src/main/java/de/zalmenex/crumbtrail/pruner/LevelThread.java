/*
 * Files nodes of one graph level into numbered buckets of the shared pushed multimap, depending on
 * whether each can reach a node of the next level. run does the work and call only delegates to
 * it. pumped, pushed and the graph are changed in place, so callers holding those objects see the
 * results. done turns true when the loop ends, even after an exception.
 */
package de.zalmenex.crumbtrail.pruner;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jgrapht.alg.BellmanFordShortestPath;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public class LevelThread implements Callable {
	private static final int jump = 9999;

	List<String> level;
	Multimap<Integer, String> pushed;
	Set<String> pumped;
	Set<String> saved;
	List<String> nextlevel;

	DefaultDirectedGraph<String, DefaultEdge> result;
	Map<String, Integer> n2l;
	HashMultimap<String, String> testedpostponed;
	int id = -1;
	int h;
	int actual = 0;
	int total = 0;
	public boolean done = false;
	private Random rand;
	

	public LevelThread(int id, int h, List<String> level,
			Multimap<Integer, String> pushed, Map<String,Integer> n2l, 
			Set<String> pumped, Set<String> saved, List<String> nextlevel,
			DefaultDirectedGraph<String, DefaultEdge> result,
			HashMultimap<String, String> testedpostponed) {
		super();
		this.rand = new Random(12345);
		this.n2l = n2l;
		this.level = level;
		this.pushed = pushed;
		this.pumped = pumped;
		this.nextlevel = nextlevel;
		this.result = result;
		this.saved = saved;
		this.id = id;
		this.h = h;
		this.testedpostponed = testedpostponed;
	}

	public int getOverall() {
		return this.pumped.size();
	}

	public int getActual() {
		return this.actual;
	}

	public int getTotal() {
		return this.total;
	}

	public synchronized void run() throws IOException {
		
		this.total = this.level.size();
	
		
		try {
			
			for (String s : this.level) {
				
				// Counted before the skip checks, so actual reaches total once the loop ends
				// without an exception.
				this.actual++;
				
				
				
				if (this.pumped.contains(s) || !this.result.containsVertex(s)) {
					continue;
				}

				BellmanFordShortestPath<String, DefaultEdge> bf = new BellmanFordShortestPath<String, DefaultEdge>(
						this.result, s);
				if (bf == null) {
					continue;
				}

				for (String t : this.nextlevel) {
				
					if (!this.result.containsVertex(t)) {
						continue;
					}

					if (s.equals(t)) {
						continue;
					}

					Double cost = bf.getCost(t);
					Double delta = 1.0;

					// Only the first reachable next-level node matters, because every branch below
					// ends in break. Example with h = 3: if t is not yet pumped, s goes to bucket
					// 3 + 1 + 1 = 5. If t is pumped and sits in bucket 7, s goes to bucket 9.
					if (cost != Double.POSITIVE_INFINITY) {

						
						this.pumped.add(s);
						if (this.pumped.contains(t)) {
							// Iterates over a copy of the keys because put below adds to pushed
							// inside the loop. Buckets at or below h are ignored.
							for (Integer i : new HashSet<Integer>(this.pushed.keySet())) {
								
								if (i > this.h
										&& this.pushed.containsEntry(i, t)) {
									if (!this.pushed.containsEntry(
											(int) (i + delta + 1), s)) {
										this.pushed.put(
												(int) (i + delta + 1), s);
									}
									break;
								}
							}
							
							break;
						}
						
						
						this.pushed.put((int) (this.h + delta + 1), s);
						break;

					}

				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		this.done = true;

	}

	public Object call() throws Exception {
		 run();
		 return true;
	}

}
