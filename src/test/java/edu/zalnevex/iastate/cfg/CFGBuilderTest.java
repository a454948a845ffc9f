/*
 * Writes the Shapes source to a temporary folder and builds its control-flow graphs once, through
 * ASTExplorer. Every test then reads the static CFGBuilder results: graph count, node kinds,
 * labels, class and object names, zero-based lines and edges. Class and object names are stored as
 * IDs and turned back into text through CFGNode.labelOfID. The exact counts hold only while the
 * static state holds this build alone.
 */
package edu.zalnevex.iastate.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.zalnevex.iastate.Samples;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CFGBuilderTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String SOURCE = "import java.io.Writer;\nimport java.util.Iterator;\nimport java.util.logging.Logger;\n\n"
			+ "public class Shapes {\n\tLogger log;\n\tint size;\n\n"
			+ "\tvoid kinds(Iterator<String> it, Shapes other, int n) {\n"
			+ "\t\twhile (it.hasNext()) {\n\t\t\tlog.info(it.next());\n\t\t}\n"
			+ "\t\tfor (int i = 0; i < n; i++) {\n\t\t\tsize = Math.max(this.size, other.size);\n\t\t}\n"
			+ "\t\tswitch (n) {\n\t\tcase 1:\n\t\t\treset(n);\n\t\t}\n\t}\n\n"
			+ "\tvoid flow(Writer w, boolean c) throws Exception {\n\t\tw.write(1);\n"
			+ "\t\tif (c) {\n\t\t\tw.flush();\n\t\t} else {\n\t\t\tw.close();\n\t\t}\n"
			+ "\t\tif (c) {\n\t\t\tw.append('x');\n\t\t}\n\t}\n\n"
			+ "\tinterface Callback {\n\t\tvoid done();\n\t}\n\n"
			+ "\tstatic class Inner {\n\t\tvoid run() {\n\t\t\tSystem.gc();\n\t\t}\n\t}\n}\n";

	@BeforeClass
	public static void build() throws Exception {
		// Runs once before any test, so all tests share the same three graphs.
		ASTExplorer.buildForAFile(Samples.write(tmp.getRoot(), "Shapes.java", SOURCE).getAbsolutePath());
	}

	/**
	 * Gives the first node with that label. If none has it, the AssertionError names the missing
	 * label and fails the test.
	 */
	static CFGNode node(CFGGraph graph, String label) {
		for (CFGNode node : graph.getNodes()) {
			if (node.getLabel().equals(label)) {
				return node;
			}
		}
		throw new AssertionError("no node " + label);
	}

	static void assertNode(CFGNode node, int type, String className, String objectName) {
		assertEquals(type, node.getType());
		assertEquals(className, CFGNode.labelOfID.get(node.getClassName()));
		assertEquals(objectName, CFGNode.labelOfID.get(node.getObjectName()));
	}

	/**
	 * Gives the zero-based index of a whole line, or -1 if no line matches exactly, so whitespace
	 * must match the source.
	 */
	static int lineOf(String text) {
		return Arrays.asList(SOURCE.split("\n")).indexOf(text);
	}

	@Test
	public void buildsAGraphPerMethodWithABody() {
		// There are three graphs, for kinds, flow and Inner.run; the interface method done has no
		// body and gets none.
		assertEquals(3, CFGBuilder.cfgs.size());
		assertEquals(3, CFGBuilder.numMethod);
		assertNotEquals(CFGBuilder.cfgs.get(0).getIndex(), CFGBuilder.cfgs.get(1).getIndex());
		assertEquals(0, CFGBuilder.cfgs.get(2).getFileID());
		// A static call such as System.gc takes the type name as both its class and its object.
		assertNode(node(CFGBuilder.cfgs.get(2), "gc"), CFGNode.TYPE_METHOD, "System", "System");
	}

	@Test
	public void nodesTakeKindLabelClassAndObject() {
		CFGGraph kinds = CFGBuilder.cfgs.get(0);
		// The ten nodes are hasNext, next, info, max, reset, two size field reads, WHILE, FOR and
		// SWITCH. The loop counter and the switched n add no nodes.
		assertEquals(10, kinds.getNodes().size());
		assertNode(node(kinds, "hasNext"), CFGNode.TYPE_METHOD, "Iterator<String>", "it");
		assertNode(node(kinds, "info"), CFGNode.TYPE_METHOD, "Logger", "log");
		assertNode(node(kinds, "max"), CFGNode.TYPE_METHOD, "Math", "Math");
		// The unqualified call reset(n) is filed under the enclosing class, with "this" as its
		// object.
		assertNode(node(kinds, "reset"), CFGNode.TYPE_METHOD, "Shapes", "this");
		HashSet<String> fields = new HashSet<String>();
		HashSet<String> controls = new HashSet<String>();
		for (CFGNode node : kinds.getNodes()) {
			if (node.getType() == CFGNode.TYPE_FIELD) {
				fields.add(CFGNode.labelOfID.get(node.getClassName()) + " " + CFGNode.labelOfID.get(node.getObjectName())
						+ " " + node.getLabel());
			} else if (node.getType() == CFGNode.TYPE_CONTROL) {
				controls.add(node.getLabel());
				// Control nodes carry no class name, so the lookup gives null.
				assertNull(CFGNode.labelOfID.get(node.getClassName()));
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("Shapes this size", "Shapes other size")), fields);
		assertEquals(new HashSet<String>(Arrays.asList("WHILE", "FOR", "SWITCH")), controls);
		assertEquals("IF", node(CFGBuilder.cfgs.get(1), "IF").getLabel());
	}

	@Test
	public void linesAreZeroBasedAndArgumentsComeFirst() {
		CFGGraph kinds = CFGBuilder.cfgs.get(0);
		CFGNode info = node(kinds, "info");
		assertEquals(lineOf("\t\t\tlog.info(it.next());"), info.getStartLine());
		assertEquals(info.getStartLine(), info.getEndLine());
		CFGNode loop = node(kinds, "WHILE");
		assertEquals(lineOf("\t\twhile (it.hasNext()) {"), loop.getStartLine());
		// The WHILE node runs from its header to its closing brace, two lines below.
		assertEquals(loop.getStartLine() + 2, loop.getEndLine());
		// Edges run from a call used as an argument or condition to what uses it: next to info,
		// and hasNext to WHILE. WHILE gets no edge to the FOR that follows it.
		assertTrue(node(kinds, "next").getOutNodes().contains(info));
		assertTrue(node(kinds, "hasNext").getOutNodes().contains(loop));
		assertTrue(loop.getOutNodes().isEmpty());
	}

	@Test
	public void dependenciesFollowOneNestingPathOnly() {
		CFGGraph flow = CFGBuilder.cfgs.get(1);
		CFGNode write = node(flow, "write");
		CFGNode flush = node(flow, "flush");
		CFGNode close = node(flow, "close");
		CFGNode append = node(flow, "append");
		// write comes before both branches and the second if. No edge joins the two branches of
		// one if, or the first if's branches to the second if's body.
		assertTrue(write.getOutNodes().containsAll(Arrays.asList(flush, close, append)));
		assertFalse(flush.getOutNodes().contains(close));
		assertFalse(flush.getOutNodes().contains(append));
		assertFalse(close.getOutNodes().contains(append));
		assertNull(write.getPid());
	}
}
