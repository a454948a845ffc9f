package edu.zalnevex.iastate.cfg;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;

/**
 * Prints each method call it meets, together with the closest call it sits inside, and the type of
 * each field declaration.
 */
public class ASTNodeVisitor_ver1 extends ASTVisitor {
	int levelVisit = 0;

	/**
	 * Starts from the parent, so the node itself is never returned; returns the nearest enclosing
	 * MethodInvocation, or null once the root is passed.
	 */
	public MethodInvocation getParent(ASTNode node) {
		ASTNode pNode = node;
		while ((pNode = pNode.getParent()) != null) {
			if (pNode.getNodeType() == ASTNode.METHOD_INVOCATION) {
				return (MethodInvocation) pNode;
			}
		}
		return null;

	}

	@Override
	public void preVisit(ASTNode node) {
		int nodeType = node.getNodeType();
		if (nodeType == ASTNode.METHOD_INVOCATION) {
			MethodInvocation mNode = (MethodInvocation) node;
			System.out.print(mNode.getExpression().toString() + "."
					+ mNode.getName());
			// A call nested in another call, such as an argument, is printed as "inner <-- outer".
			if (getParent(node) != null) {
				System.out.println(" <-- "
						+ getParent(node).getExpression().toString() + "."
						+ getParent(node).getName());
			} else {
				System.out.println();
			}
		} else if (nodeType == ASTNode.FIELD_DECLARATION) {
			FieldDeclaration fNode = (FieldDeclaration) node;
			System.out.println("Field Declaration:" + fNode.getType().toString());
		}

	}

}
