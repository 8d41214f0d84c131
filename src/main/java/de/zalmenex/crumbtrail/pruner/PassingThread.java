/*
 * Records, for each usable node of a level, which good nodes it can reach and which nodes of K,
 * plus root, can reach it. Results go into the shared passing and passingk multimaps, analyzed,
 * and the two counters, all changed in place. call just runs run, and done becomes true when the
 * loop ends or after an exception message has been printed.
 */
package de.zalmenex.crumbtrail.pruner;

import com.google.common.collect.HashMultimap;

import it.uniroma1.lcl.jlt.util.IntegerCounter;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jgrapht.alg.BellmanFordShortestPath;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public class PassingThread implements Callable {

	List<String> level;

	DefaultDirectedGraph<String, DefaultEdge> result;

	HashMultimap<String, String> passing, passingk; // goods,root
	Set<String> goods, K;

	int id = -1;
	int h;
	int actual = 0;
	int total = 0;
	public boolean done = false;
	Set<String> analyzed;
	Set<String> essential;
	String root;
	IntegerCounter<String> node2goods, node2ks;

	public PassingThread(int id, int h, List<String> level,
			HashMultimap<String, String> passing,
			HashMultimap<String, String> passingk,
			DefaultDirectedGraph<String, DefaultEdge> result, Set<String> goods,
			Set<String> K, String root, Set<String> analyzed,
			Set<String> essential, IntegerCounter<String> node2goods,
			IntegerCounter<String> node2ks) {
		super();
		this.result = result;
		this.id = id;
		this.h = h;
		this.K = K;
		this.goods = goods;
		this.level = level;
		this.passing = passing;
		this.passingk = passingk;
		this.analyzed = analyzed;
		this.essential = essential;
		this.root = root;
		this.node2goods = node2goods;
		this.node2ks = node2ks;

	}

	public int getOverall() {
		return this.passing.keySet().size();
	}

	public int getActual() {
		return this.actual;
	}

	public int getTotal() {
		return this.total;
	}

	public void run() throws IOException {

		this.total = this.level.size();

		try {

			for (String s : this.level) {
				if (s == null || s.trim().isEmpty()
						|| !this.result.containsVertex(s))
					continue;
				// Counted only after the null, blank and vertex checks, so actual can stay below
				// total.
				this.actual++;

				/* first check against good nodes */

				BellmanFordShortestPath<String, DefaultEdge> bresults = new BellmanFordShortestPath<String, DefaultEdge>(
						this.result, s);

				for (String g : this.goods) {
					if (g.equals(s))
						continue;

					if (!this.result.containsVertex(g))
						continue;

					Double cost = Double.POSITIVE_INFINITY;
					// Cost here is the number of edges on the path from s to g. A null or empty
					// list leaves it infinite.
					List<DefaultEdge> bf = bresults.getPathEdgeList(g);

					if (bf != null && !bf.isEmpty()) {
						cost = new Double(bf.size());
					}

					if (cost != Double.POSITIVE_INFINITY) {
						this.passing.put(g, s);
						this.analyzed.add(s);
						this.node2goods.count(s);
					}

				}

				/* now check those against root */
				Set<String> kr = new HashSet<String>(this.K);
				kr.add(this.root);
				for (String k : kr) {
					if (k.equals(s))
						continue;

					if (!this.result.containsVertex(k))
						continue;

					// Searches from k toward s, the reverse direction of the goods check. A new
					// search is built for each k for every s.
					BellmanFordShortestPath bfa = new BellmanFordShortestPath(
							this.result, k);
					Double cost = bfa.getCost(s);
					if (!cost.equals(Double.POSITIVE_INFINITY)) {
						this.passingk.put(k, s);
						this.node2ks.count(s);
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
