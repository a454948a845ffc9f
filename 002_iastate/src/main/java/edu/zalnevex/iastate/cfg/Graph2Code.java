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

/**
 * Prints the source lines behind the representative fragment of each pattern.
 */
public class Graph2Code {
	private HashMap<Integer, HashSet<Pattern>> patterns;

	public Graph2Code(){		
	}

	/**
	 * Only patterns is kept; anomalies and cfgs are not stored.
	 */
	public Graph2Code(HashMap<Integer, HashSet<Pattern>> patterns, HashMap<Integer, HashSet<Anomaly>> anomalies, ArrayList<CFGGraph> cfgs) {
		this.patterns = patterns;
	}
	/*
	 *  for each pattern, 
	 *  - get representative fragment and print its source code
	 */
	public void execute() {
		System.out.println("********************************");
		System.out.println("START BUILDING CODE FROM GRAPH");
		System.out.println();

		// Only pattern sizes 2 to 20 are printed; missing or empty sizes are skipped.
		for (int patternSize = 2; patternSize <= 20; patternSize++) {
			HashSet<Pattern> setOFPattern = patterns.get(patternSize);
			if (setOFPattern == null || setOFPattern.isEmpty()) {
				continue;
			}
			System.out.println("PATTERN SIZE:" + patternSize);

			for (Pattern pattern : setOFPattern) {
				Fragment fragment = pattern.getRepresentative();
				System.out.println(fragment);
				try {
					map2Source(fragment.getNodes());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		System.out.println("FINISH BUILDING CODE FROM GRAPH");
	}

	/**
	 * Gathers each node's lines from start to end, but only the first line for IF, WHILE, FOR and
	 * SWITCH. The file comes from the last node visited, so all nodes must share one file.
	 */
	public static String map2Source(Fragment frag) {
		String code = "";
		HashSet<CFGNode> nodes = frag.getNodes();
		CFGNode[] setOfNodes = new CFGNode[nodes.size() + 1];
		int fileID = 0;
		ArrayList<Integer> lines = new ArrayList<Integer>();

		int numNodes = -1;
		for (CFGNode node : nodes) {
			numNodes++;
			setOfNodes[numNodes] = node;
			int startLine = node.getStartLine();
			int endLine = node.getEndLine();
			fileID = node.getFileID();

			if (node.getLabel().equals("IF") || node.getLabel().equals("WHILE") || 
					node.getLabel().equals("FOR") || node.getLabel().equals("SWITCH")) {
				endLine = startLine;
			}

			for (int line = startLine; line <= endLine; line++) {
				lines.add(line);
			}
		}

		for (int i = 0; i < numNodes; i++) {
			for (int j = i + 1; j <= numNodes; j++) {
				if (setOfNodes[i].getStartLine() > setOfNodes[j].getStartLine()) {// swap
					CFGNode temp = setOfNodes[i];
					setOfNodes[i] = setOfNodes[j];
					setOfNodes[j] = temp;
				}
			}
		}

		String filePath = CFGNode.fileNames.get(fileID);
		try {
			Scanner scanner = new Scanner(new File(filePath));
			// The counter starts at 0, so line numbers are taken as 0-based. Lines come out in
			// file order: lines {0,2} of "a\nb\nc" give "a\r\nc\r\n".
			int countLine = -1;
			while (scanner.hasNextLine()) {
				countLine++;
				if (lines.contains(countLine)) {
					
					code += scanner.nextLine() + "\r\n";
				
				} else {
					scanner.nextLine();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Does the same as the static version but prints the text. A missing file is thrown to the
	 * caller.
	 */
	public void map2Source(HashSet<CFGNode> nodes) throws FileNotFoundException {

		int fileID = 0;
		ArrayList<Integer> lines = new ArrayList<Integer>();

		int numNodes = -1;
		CFGNode[] setOfNodes = new CFGNode[nodes.size()+1];
		for (CFGNode node : nodes) {
			numNodes++;
			setOfNodes[numNodes] = node;
			int startLine = node.getStartLine();
			int endLine = node.getEndLine();
			fileID = node.getFileID();

			if (node.getLabel().equals("IF") || node.getLabel().equals("WHILE") || 
					node.getLabel().equals("FOR") || node.getLabel().equals("SWITCH")) {
				endLine = startLine;
			}

			for (int line = startLine; line <= endLine; line++) {
				lines.add(line);
			}
		}

		for (int i = 0; i < numNodes; i++) {
			for (int j = i + 1; j <= numNodes; j++) {
				if (setOfNodes[i].getStartLine() > setOfNodes[j].getStartLine()) {// swap
					CFGNode temp = setOfNodes[i];
					setOfNodes[i] = setOfNodes[j];
					setOfNodes[j] = temp;
				}
			}
		}

		String filePath = CFGNode.fileNames.get(fileID);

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
		System.out.println("-------------------");
		System.out.println("Source code content");
		System.out.println(content);
		System.out.println("-------------------");
	}
}
