/*
 * Turns mined patterns back into source text by reading only the file lines that a fragment's CFG
 * nodes cover. execute walks pattern sizes from Pattern.minSize to Pattern.maxSize, takes each
 * pattern's representative fragment and prints its lines through the instance map2Source. The
 * static map2Source gathers lines the same way but returns the text instead of printing it. Both
 * find the file through the shared CFGNode.fileNames table, indexed by a node's file ID.
 */
package edu.zalnevex.iastate.cfg;

import edu.zalnevex.iastate.mining.Anomaly;
import edu.zalnevex.iastate.mining.Fragment;
import edu.zalnevex.iastate.mining.Pattern;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;

public class Graph2Code {
	/**
	 * Patterns grouped by size, filled only by the three-argument constructor; after the
	 * no-argument constructor it stays null, so execute needs the other constructor.
	 */
	private HashMap<Integer, HashSet<Pattern>> patterns;

	public Graph2Code() {
	}

	public Graph2Code(HashMap<Integer, HashSet<Pattern>> patterns, HashMap<Integer, HashSet<Anomaly>> anomalies,
			ArrayList<CFGGraph> cfgs) {
		this.patterns = patterns;
	}

	public void execute() {
		System.out.println("********************************");
		System.out.println("START BUILDING CODE FROM GRAPH");
		System.out.println();

		// A size with no entry or an empty set is skipped, so gaps between minSize and maxSize are
		// harmless.
		for (int i = Pattern.minSize; i <= Pattern.maxSize; i++) {
			HashSet<Pattern> setOfPattern = this.patterns.get(i);
			if (setOfPattern == null) {
				continue;
			}
			if (setOfPattern.isEmpty()) {
				continue;
			}
			System.out.println("PATTERN SIZE:" + i);
			for (Pattern pattern : setOfPattern) {
				Fragment fragment = pattern.getRepresentative();
				System.out.println(fragment);
				// A source file that cannot be opened is reported, and the loop goes on to the
				// next pattern.
				try {
					this.map2Source(fragment.getNodes());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("FINISH BUILDING CODE FROM GRAPH");
	}

	public static String map2Source(Fragment frag) {

		String code = "";
		HashSet<CFGNode> nodes = frag.getNodes();
		CFGNode setOfNodes[] = new CFGNode[nodes.size() + 1];
		int i = -1;
		int fileID = 0;
		ArrayList<Integer> lines = new ArrayList<>();
		for (CFGNode node : nodes) {
			i++;
			setOfNodes[i] = node;
			int startLine = node.getStartLine();
			int endLine = node.getEndLine();
			// The file ID is overwritten on each node, so the whole fragment is read from the file
			// of the last node iterated.
			fileID = node.getFileID();
			if (node.getLabel().equals("IF") || node.getLabel().equals("WHILE") || node.getLabel().equals("FOR")
					|| node.getLabel().equals("SWITCH")) {
				// Control nodes add only their header line, not the range up to getEndLine. For
				// example, an IF at 10..20 adds just 10, while a plain node at 3..5 adds 3, 4 and
				// 5.
				endLine = startLine;
			}
			for (int j = startLine; j <= endLine; j++) {
				lines.add(j);
			}
		}

		// sort nodes in the fragment by order of their start lines, for convenient
		// readers
		for (i = 0; i < nodes.size() - 1; i++) {
			for (int j = i + 1; j < nodes.size(); j++) {
				if (setOfNodes[i].getStartLine() > setOfNodes[j].getStartLine()) {
					CFGNode temp = setOfNodes[i];
					setOfNodes[i] = setOfNodes[j];
					setOfNodes[j] = temp;
				}
			}
		}

		// get source codes from the corresponding files
		String filePath = CFGNode.fileNames.get(fileID);
		try {
			Scanner scanner = new Scanner(new File(filePath));
			// Counting starts at -1, so the first file line has index 0 and node line numbers are
			// matched as zero-based indexes.
			int countLine = -1;
			while (scanner.hasNextLine()) {
				countLine++;
				// Each file line is read once, in file order, so duplicate entries in lines are
				// harmless and the text follows file order rather than node order.
				if (lines.contains(countLine)) {
					code += scanner.nextLine() + "\r\n";
				} else {
					scanner.nextLine();
				}
			}
			scanner.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return code;
	}

	/**
	 * Read and map to code from CFG nodes of a graph fragment.
	 * 
	 * @param nodes the CFG nodes of the fragment
	 * @throws FileNotFoundException if the source file cannot be opened
	 */
	public void map2Source(HashSet<CFGNode> nodes) throws FileNotFoundException {

		int i = -1;
		int fileID = 0;
		ArrayList<Integer> lines = new ArrayList<>();
		CFGNode setOfNodes[] = new CFGNode[nodes.size() + 1];
		for (CFGNode node : nodes) {
			i++;
			setOfNodes[i] = node;
			int startLine = node.getStartLine();
			int endLine = node.getEndLine();
			fileID = node.getFileID();
			if (node.getLabel().equals("IF") || node.getLabel().equals("WHILE") || node.getLabel().equals("FOR")
					|| node.getLabel().equals("SWITCH")) {
				endLine = startLine;
			}
			for (int j = startLine; j <= endLine; j++) {
				lines.add(j);
			}
		}

		// sort nodes in the fragment by order of their start lines, for convenient
		// readers
		for (i = 0; i < nodes.size() - 1; i++) {
			for (int j = i + 1; j < nodes.size(); j++) {
				if (setOfNodes[i].getStartLine() > setOfNodes[j].getStartLine()) {
					CFGNode temp = setOfNodes[i];
					setOfNodes[i] = setOfNodes[j];
					setOfNodes[j] = temp;
				}
			}
		}

		// get source codes from the corresponding files
		String filePath = CFGNode.fileNames.get(fileID);
		// Unlike the static version, an unopenable file throws FileNotFoundException to the
		// caller, and execute catches it.
		Scanner scanner = new Scanner(new File(filePath));
		int countLine = -1;
		String content = "";
		while (scanner.hasNextLine()) {
			countLine++;
			if (lines.contains(countLine)) {
				content += scanner.nextLine() + "\r\n";
			} else {
				scanner.nextLine();
			}

		}
		scanner.close();

		// output
		System.out.println("-------------------");
		System.out.println("Source code content");
		System.out.println(content);
		System.out.println("-------------------");
	}

}
