/*
 * Builds fragments by hand or through Generator, then checks four things: Fragment's clone test,
 * containment, the count of non-overlapping occurrences, and that a fragment's hash stays put
 * while other fragments add grams.
 */
package edu.zalnevex.iastate.mining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.zalnevex.iastate.cfg.CFGGraph;
import edu.zalnevex.iastate.cfg.CFGNode;

import org.junit.Test;

public class FragmentTest {
	/**
	 * Shared by all tests so that every node gets its own ID, even nodes with the same label.
	 */
	static int index = 0;

	static CFGNode node(String label) {
		return new CFGNode(index++, label, CFGNode.TYPE_METHOD, "Writer", "w");
	}

	/**
	 * The two-node fragment first -> second, grown from first.
	 */
	static Fragment edge(CFGNode first, CFGNode second) {
		// The edge goes on a throwaway graph. genFragment(null, first) starts a one-node fragment,
		// and the outer call grows it by second.
		new CFGGraph().createNewEdge(first, second);
		Generator gen = new Generator();
		return gen.genFragment(gen.genFragment(null, first), second);
	}

	static Fragment fragment(CFGNode... nodes) {
		Fragment fragment = new Fragment();
		for (CFGNode node : nodes) {
			fragment.nodes.add(node);
		}
		return fragment;
	}

	@Test
	public void clonesHaveAsManyNodesAndTheSameGrams() {
		Fragment f1 = edge(node("write"), node("close"));
		Fragment f2 = edge(node("write"), node("close"));
		Fragment other = edge(node("write"), node("flush"));
		// f1 and f2 share labels but no node objects, so clones match by content. A different
		// label, a one-node fragment or null gives false.
		assertTrue(f1.exactCloneTo(f2));
		assertFalse(f1.exactCloneTo(other));
		assertFalse(f1.exactCloneTo(new Generator().genFragment(null, node("write"))));
		assertFalse(f1.exactCloneTo(null));
	}

	@Test
	public void containsAllTheOthersNodes() {
		CFGNode write = node("write");
		Fragment big = edge(write, node("close"));
		assertTrue(big.contains(new Generator().genFragment(null, write)));
		// Containment needs the same node objects: a second "write" node with a new ID is not
		// contained.
		assertFalse(big.contains(new Generator().genFragment(null, node("write"))));
	}

	@Test
	public void nonOverlappingCountTriesEveryStart() {
		CFGNode[] n = { node("a"), node("b"), node("c"), node("d") };
		Fragment middle = fragment(n[1], n[2]);
		middle.clones.add(fragment(n[0], n[1]));
		middle.clones.add(fragment(n[2], n[3]));
		// Occurrences {a,b} and {c,d} each share a node with {b,c}. Starting from {a,b} keeps
		// {a,b} and {c,d}, which gives 2; starting from {b,c} gives only 1.
		assertEquals(2, middle.coverNonOverlapWithMultiSettings());
		assertEquals(1, fragment(n[0]).coverNonOverlapWithMultiSettings());
	}

	@Test
	public void hashCodeStaysTheHashOfTheVectorAsGramsGrow() {
		Fragment f = edge(node("write"), node("close"));
		int hashCode = f.getHashCode();
		Hash hash = new Hash();
		assertEquals(hash.hash(f.gramVector), hashCode);
		edge(node("open"), node("read"));
		Hash.reset();
		// The hash is computed again after Hash.reset, once another fragment has added its grams,
		// and still matches the first value.
		assertEquals(hashCode, hash.hash(f.gramVector));
	}
}
