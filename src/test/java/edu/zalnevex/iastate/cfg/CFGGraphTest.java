package edu.zalnevex.iastate.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import edu.zalnevex.iastate.Samples;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CFGGraphTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each node label holds class#object#name, and its shape gives the kind. Node 4 stands after
	 * the closing brace.
	 */
	static final String DOT = "digraph G {\n1 [shape=box label=\"Writer#w#write\"]\n"
			+ "2 [shape=diamond label=\"Flag#c#IF\"]\n3 [shape=ellipse label=\"Output#this#out\"]\n"
			+ "1 -> 2 [color=black]\n2 -> 3 [color=black]\n}\n4 [shape=box label=\"After#end#ignored\"]\n";

	@Test
	public void readsNodesAndEdgesFromADotFile() throws Exception {
		// Reads nodes and edges from a .dot file, and also from the same text given as a string.
		// The graph may be built from either.
		CFGGraph graph = new CFGGraph(Samples.write(tmp.getRoot(), "g.dot", DOT));
		HashMap<String, CFGNode> nodes = new HashMap<String, CFGNode>();
		for (CFGNode node : graph.getNodes()) {
			nodes.put(CFGNode.labelOfID.get(node.getClassName()) + "#" + CFGNode.labelOfID.get(node.getObjectName())
					+ "#" + node.getLabel(), node);
		}
		// Only three nodes: node 4, after the closing brace, is not read.
		assertEquals(3, nodes.size());
		CFGNode write = nodes.get("Writer#w#write");
		CFGNode control = nodes.get("Flag#c#IF");
		CFGNode field = nodes.get("Output#this#out");
		assertEquals(CFGNode.TYPE_METHOD, write.getType());
		assertEquals(CFGNode.TYPE_CONTROL, control.getType());
		assertEquals(CFGNode.TYPE_FIELD, field.getType());
		// An edge is recorded on both ends: in the source's out-nodes and in the target's
		// in-nodes.
		assertTrue(write.getOutNodes().contains(control) && control.getInNodes().contains(write));
		assertTrue(control.getOutNodes().contains(field));
		assertEquals(3, new CFGGraph(DOT).getNodes().size());
	}

	@Test
	public void refusesAFileThatIsNotDot() throws Exception {
		File text = Samples.write(tmp.getRoot(), "g.txt", DOT);
		// The text is the same as the .dot case and only the file name differs. The name alone
		// leads to IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new CFGGraph(text));
	}
}
