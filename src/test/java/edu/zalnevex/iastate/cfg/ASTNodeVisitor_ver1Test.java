/*
 * Parses a small class with the JLS4 parser and walks it with ASTNodeVisitor_ver1 while System.out
 * is captured. It then compares the printed lines: the field's type, each call, and each call
 * nested in another call's arguments.
 */
package edu.zalnevex.iastate.cfg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.junit.Test;

public class ASTNodeVisitor_ver1Test {
	@Test
	public void printsEachCallWithItsEnclosingCall() {
		ASTParser parser = ASTParser.newParser(AST.JLS4);
		parser.setSource(("class A {\n\tjava.util.List<Integer> list;\n\tvoid m() {\n"
				+ "\t\tSystem.out.println(list.size());\n\t\tfoo(list.get(0));\n\t}\n}\n").toCharArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			parser.createAST(null).accept(new ASTNodeVisitor_ver1());
		} finally {
			System.setOut(stdout);
		}
		// The unqualified call foo prints "null" as its receiver, and the final empty string means
		// the output ends with a line separator.
		assertEquals(String.join(System.lineSeparator(), "Field Declaration:java.util.List<Integer>",
				"System.out.println", "list.size <-- System.out.println", "null.foo", "list.get <-- null.foo", ""),
				out.toString());
	}
}
