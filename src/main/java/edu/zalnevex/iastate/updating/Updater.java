/*
 * Mines recurring node groupings in method graphs built from a directory of changed Java files,
 * and flags spots that break them, as an incremental update against an earlier Miner. The
 * constructor parses the directory and copies the resulting graphs, and deleteFiles gathers the
 * old miner's pattern occurrences that lie in removed files. mine seeds one-node patterns per
 * compound label and grows each through the recursive extend, which fills patterns,
 * vectorHashCodes, anomalies, allAnomalies and addedOccurrences as it goes. filterPatterns,
 * filterAnomalies, report and the export methods then read those maps, with the static maxPattern,
 * raised during extension, bounding their size loops.
 */
package edu.zalnevex.iastate.updating;

import edu.zalnevex.iastate.cfg.ASTExplorer;
import edu.zalnevex.iastate.cfg.CFGBuilder;
import edu.zalnevex.iastate.cfg.CFGGraph;
import edu.zalnevex.iastate.cfg.CFGNode;
import edu.zalnevex.iastate.cfg.Graph2Code;
import edu.zalnevex.iastate.mining.Anomaly;
import edu.zalnevex.iastate.mining.Fragment;
import edu.zalnevex.iastate.mining.Generator;
import edu.zalnevex.iastate.mining.Hash;
import edu.zalnevex.iastate.mining.Main;
import edu.zalnevex.iastate.mining.Miner;
import edu.zalnevex.iastate.mining.Pattern;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Mining state is per instance, but the thresholds and maxPattern are static and so shared by
 * every Updater; freq2BPattern is both the minimum number of same-label neighbor nodes for extend
 * to try a label and the minimum embedding count for a brand-new pattern to be kept.
 */
public class Updater {
	// anomaly detection
	public static int freq2BPattern = 6;
	public static int graphs2BPattern = 3;
	/**
	 * Starting value for an anomaly's rareness; extend only lowers it, to the smallest
	 * violations-to-frequency ratio it meets, e.g. 1 violation of a pattern with frequency 20
	 * gives 0.05.
	 */
	public static double rarenessThreshold = 0.1;
	// pattern mining
	public static int maxPattern = 0;
	
	private ArrayList<CFGGraph> cfg;
	/**
	 * Earlier miner, left null by the list constructor; extend looks up its vectorHashCodes to
	 * tell whether a new group was already a pattern before this update.
	 */
	private Miner miner;
	/**
	 * Per graph, every node that seeded a one-node pattern; mine adds nodes of every label, with
	 * no frequency filter.
	 */
	private HashMap<CFGGraph, HashSet<CFGNode>> frequentNodes = new HashMap<CFGGraph, HashSet<CFGNode>>();
	/**
	 * Patterns keyed by node count; size 1 holds every one-node seed, larger sizes hold only
	 * maximal extensions that the earlier miner did not already have.
	 */
	private HashMap<Integer, HashSet<Pattern>> patterns = new HashMap<Integer, HashSet<Pattern>>();
	/**
	 * Anomalies keyed by the size of the pattern they are found in, filled at the end of extend.
	 */
	private HashMap<Integer, HashSet<Anomaly>> allAnomalies = new HashMap<Integer, HashSet<Anomaly>>();
	// Get a fragment from a code vector
	private HashMap<Integer, HashSet<Fragment>> vectorHashCodes = new HashMap<Integer, HashSet<Fragment>>();
	/**
	 * Indexes of patterns that are anomalous or that extend into one; vectorHashCodes above keeps
	 * the first fragment of each new pattern group, keyed by its getHashCode value.
	 */
	private HashSet<Integer> anomalies = new HashSet<Integer>();
	
	/**
	 * Each old pattern mapped to its fragments in deleted files, filled by deleteFiles; a pattern
	 * with none still gets an empty set.
	 */
	private HashMap<Pattern, HashSet<Fragment>> deletedOccurrences = new HashMap<Pattern, HashSet<Fragment>>();
	/**
	 * Each maximal pattern that extend reaches, mapped to all its fragments in every graph,
	 * including patterns the earlier miner already knew.
	 */
	private HashMap<Pattern, HashSet<Fragment>> addedOccurrences = new HashMap<Pattern, HashSet<Fragment>>();
	
	/**
	 * Parses every Java file under changedDir, then reads the static counters and CFGBuilder.cfgs
	 * that the parse leaves behind; cfg is a list copy, so later changes to the static list do not
	 * reach it. Running time is printed in whole seconds, as the millisecond difference is
	 * integer-divided by 1000.
	 */
	public Updater(String changedDir, Miner miner) throws Exception {
		this.miner = miner;
		// Parse all java files to AST
		long startTime = System.currentTimeMillis();
		ASTExplorer.BuildForAllFiles(changedDir);
		long endTime = System.currentTimeMillis();
		System.out.println("Running time " + (endTime - startTime)/1000 + " s");
		System.out.println("Number of methods: " + CFGBuilder.numMethod);
		System.out.println("Number of files: " + ASTExplorer.numOfFiles);
		System.out.println("Start mining");
		this.cfg = new ArrayList<CFGGraph>(CFGBuilder.cfgs);
		System.out.println(CFGBuilder.cfgs.size());
	}
	
	/**
	 * Walks sizes from Pattern.minSize up to the miner's own Miner.maxPattern, not this class's
	 * maxPattern, keeping for each old pattern the fragments of graphs whose file ID is in
	 * deletedFiles. Example: a pattern found in graphs of files 3 and 7 with deletedFiles {7}
	 * records only its file-7 fragments.
	 */
	public void deleteFiles(HashSet<Integer> deletedFiles) {
		// For each pattern of old graphs
		int numOfOccurrences = 0;
		for (int size = Pattern.minSize; size <= Miner.maxPattern; size++) {
			HashSet<Pattern> ps = miner.getPatterns().get(size);
			// Only maximal patterns are kept, so a size in between may be missing.
			if (ps == null) {
				continue;
			}
			for (Pattern p : ps) {
				HashSet<Fragment> fs = new HashSet<Fragment>();
				// For each graph containing this pattern
				for (CFGGraph g : p.getFragments().keySet()) {
					if (deletedFiles.contains(g.getFileID())) {
						fs.addAll(p.getFragments().get(g));
					}
				}
				// The entry is written even when fs is empty, so every old pattern appears in
				// deletedOccurrences.
				deletedOccurrences.put(p, fs);
				numOfOccurrences += fs.size();
			}
		}
		System.out.println("Number of deleted occurrences: " + numOfOccurrences);
	}
	
	/**
	 * Builds from graphs that are already parsed; miner stays null, so extend skips the lookup
	 * against earlier patterns.
	 */
	public Updater(ArrayList<CFGGraph> cfg) {
		this.cfg = new ArrayList<CFGGraph>(cfg);
	}
	
	public HashMap<Integer, HashSet<Pattern>> getPatterns() {
		return patterns;
	}
	
	/**
	 * Replaces the map wholesale, while maxPattern is left as it was, so report, filterPatterns
	 * and export2File still loop only up to the old maximum size.
	 */
	public void setPatterns(HashMap<Integer, HashSet<Pattern>> patterns) {
		this.patterns = patterns;
	}
	
	public HashMap<Integer, HashSet<Fragment>> getVectorHashCodes() {
		return vectorHashCodes;
	}
	
	/**
	 * Groups every node of every graph by compound label, makes one one-node pattern per label
	 * whose frequency is the label's total node count, stores all of them as size 1, then extends
	 * each depth-first. No frequency cutoff applies here, so a label seen once still becomes a
	 * root pattern.
	 */
	public void mine() {
		// Generate 1-node patterns
		// labelID, [origin graph, [corresponding CFG node]]
		HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>> nodeLabels = new HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>>();
		for (CFGGraph graph : cfg) {
			for (CFGNode node : graph.getNodes()) {
				// Each node's owning graph is set before any fragment is generated from it.
				node.setGraph(graph);
				int labelID = node.getCompoundLabel();
				// Missing inner maps and sets are created and put back on every pass; the puts
				// change nothing for ones that already exist.
				HashMap<CFGGraph, HashSet<CFGNode>> graphs = nodeLabels.get(labelID);
				if (graphs == null) {
					graphs = new HashMap<CFGGraph, HashSet<CFGNode>>();
				}
				HashSet<CFGNode> nodes = graphs.get(graph);
				if (nodes == null) {
					nodes = new HashSet<CFGNode>();
				}
				nodes.add(node);
				graphs.put(graph, nodes);
				nodeLabels.put(labelID, graphs);
			}
		}
		
		HashSet<Pattern> layer = new HashSet<Pattern>();
		for (int label : nodeLabels.keySet()) {
			HashMap<CFGGraph, HashSet<CFGNode>> graphs = nodeLabels.get(label);
			// Count freq
			int embeddings = 0;
			// Frequency is the total node count for the label over all graphs, e.g. 2 nodes in one
			// graph and 3 in another give 5.
			for (CFGGraph graph : graphs.keySet()) {
				embeddings += graphs.get(graph).size();
			}
			Generator gen = new Generator();
			Pattern pattern = new Pattern();
			for (CFGGraph graph : graphs.keySet()) {
				HashSet<Fragment> fragments = new HashSet<Fragment>();
				HashSet<CFGNode> nodes = graphs.get(graph);
				HashSet<CFGNode> cGNodes = frequentNodes.get(graph);
				if (cGNodes == null) {
					cGNodes = new HashSet<CFGNode>();
				}
				cGNodes.addAll(nodes);
				frequentNodes.put(graph, cGNodes);
				for (CFGNode node : nodes) {
					// generate fragments from node
					Fragment fragment = gen.genFragment(null, node);
					fragments.add(fragment);
				}
				pattern.getFragments().put(graph, fragments);
				// Takes the first fragment of the set in iteration order as representative; every
				// graph overwrites it, so the one from the last graph iterated is kept.
				for (Fragment fragment : fragments) {
					pattern.setRepresentative(fragment);
					break;
				}
			}
			pattern.setIndex();
			pattern.setHashCode();
			pattern.setSize(1);
			pattern.setFreq(embeddings);
			layer.add(pattern);
		}
		patterns.put(1, layer);
		// Clears the reference so the label table is not held during the long recursive extension.
		nodeLabels = null;
		
		// For each root pattern
		int n = 0;
		// New patterns of size 2 and up enter patterns only from inside extend.
		for (Pattern pattern : layer) {
			// Extend
			System.out.println("Discover root pattern " + (++n) + "/" + layer.size());
			extend(pattern);
		}
	}
	
	/*
	 * return true if <pattern> can be further extended
	 */
	public boolean extend(Pattern pattern) {
		// Only field and method nodes of the representative count against Pattern.maxSize, so
		// control and other nodes never stop extension; at the limit this returns false and the
		// caller treats the pattern as maximal.
		int patternSize = 0;
		for (CFGNode node : pattern.getRepresentative().nodes) {
			if (node.getType() == CFGNode.TYPE_FIELD || node.getType() == CFGNode.TYPE_METHOD) {
				patternSize += 1;
			}
		}
		if (patternSize >= Pattern.maxSize) {
			return false;
		}
		
		// rareness only decreases from the threshold; anomaly is set to null once this pattern is
		// known to lead to an anomalous extension, which switches off every later violation check
		// for it.
		boolean extensible = false;
		Anomaly anomaly = new Anomaly();
		double rareness = rarenessThreshold;
		anomaly.setId(pattern.getIndex());
		String indent = "";
		for(int i=1; i<pattern.getSize();i++){
			indent+="\t";
		}
		System.out.println(indent + "Extend pattern " + pattern.getIndex() + " " + pattern.getSize() + " nodes" + "\tRep " + pattern.getRepresentative().id + "\tFrequency: " + pattern.getFreq() + " in " + pattern.getFragments().size() + " graphs");
		System.out.println(pattern.getRepresentative());
		// adjacentNodes maps a compound label to, per graph, the nodes next to any fragment of the
		// pattern along either edge direction.
		HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>> adjacentNodes = new HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>>();
		for (CFGGraph graph : pattern.getFragments().keySet()) {
			HashSet<Fragment> fragments = pattern.getFragments().get(graph);
			HashSet<CFGNode> jointNodes = new HashSet<CFGNode>();
			// For each fragment <fragment> of the <pattern>
			for (Fragment fragment : fragments) {
				HashSet<CFGNode> tmp = new HashSet<CFGNode>();
				// Consider all nodes that can extend to fragment
				for (CFGNode node : fragment.nodes) {
					tmp.addAll(node.getOutNodes());
					tmp.addAll(node.getInNodes());
				}
				// Removing the fragment's own nodes leaves only nodes that can grow it.
				tmp.removeAll(fragment.nodes);
				jointNodes.addAll(tmp);
			}
			
			for (CFGNode node : jointNodes) {
				int labelID = node.getCompoundLabel();
				// add node to category
				HashMap<CFGGraph, HashSet<CFGNode>> graphs = adjacentNodes.get(labelID);
				if (graphs == null) {
					graphs = new HashMap<CFGGraph, HashSet<CFGNode>>();
				}
				HashSet<CFGNode> nodes = graphs.get(graph);
				if (nodes == null) {
					nodes = new HashSet<CFGNode>();
				}
				nodes.add(node);
				graphs.put(graph, nodes);
				adjacentNodes.put(labelID, graphs);
			}
		}
		
		// Each label is a candidate one-node extension and is tried only when at least
		// freq2BPattern such neighbors exist in total; with the default 6, five same-label
		// neighbors spread over all graphs are skipped.
		for (int label: adjacentNodes.keySet()) {
			HashMap<CFGGraph, HashSet<CFGNode>> graphs = adjacentNodes.get(label);
			// freq >= freq2BPattern
			int numOfAdjNodes = 0;
			for (HashSet<CFGNode> nodes: graphs.values()) {
				numOfAdjNodes += nodes.size();
			}
			if (numOfAdjNodes < freq2BPattern) {
				continue;
			}
			
			// Extend and prune duplicated nodes 
			Generator gen = new Generator();
			HashSet<Fragment> fragments = new HashSet<Fragment>();
			for (CFGGraph graph: graphs.keySet()) {
				// Duplicate detection is per graph: new node sets are bucketed by their Set hash
				// so that an equal set grown from a different parent fragment is kept once.
				HashMap<Integer, HashSet<Fragment>> fragmentHashCodes = new HashMap<Integer, HashSet<Fragment>>();
				HashSet<CFGNode> nodes = graphs.get(graph);
				for (CFGNode node: nodes) {
					for (Fragment fragment: pattern.getFragments().get(graph)) {
						if (fragment.nodes.contains(node)) {
							continue;
						}
						// If an extended fragment (new node is connected to this fragment)
						for (CFGNode n: fragment.nodes) {
							if (!n.getOutNodes().contains(node) && !n.getInNodes().contains(node)) {
								continue;
							}
							
							HashSet<CFGNode> fragmentNodes = new HashSet<CFGNode>(fragment.nodes);
							fragmentNodes.add(node);
							boolean duplicated = false;
							int hashCode = fragmentNodes.hashCode();
							// check duplication of fragments
							HashSet<Fragment> temp = fragmentHashCodes.get(hashCode);
							if (temp != null) {
								for (Fragment f : temp) {
									// On a duplicate the existing fragment records this fragment
									// as another generating parent, which the violation count
									// later removes from the pattern's occurrences.
									if (fragmentNodes.equals(f.nodes)) {
										System.out.print(indent + "Duplicated to " + f.id);
										f.genParent.add(fragment);
										duplicated = true;
										break;
									}
								}
							} else {
								temp = new HashSet<Fragment>();
							}
							if (!duplicated) {
								Fragment extFragment = gen.genFragment(fragment, node);
								// genFragment may return null, and then nothing is recorded for
								// this pair.
								if (extFragment != null) {
									temp.add(extFragment);
									fragmentHashCodes.put(hashCode, temp);
									fragments.add(extFragment);									
								}
							}
							break;
						}	
					}
				}
			}
			gen = null;
			
			
			// Check pattern: group isomorphic graphs
			// minedPatterns <patternID, fragment>
			HashMap<Integer, HashSet<Fragment>> minedExtensions = new HashMap<Integer, HashSet<Fragment>>();
			// Check isomorphism between fragments
			Hash hash = new Hash();
			Hash.reset();
			// Hash maps
			HashMap<Integer, HashSet<Fragment>> buckets = new HashMap<Integer, HashSet<Fragment>>();
			for (Fragment extFragment : fragments) {

				boolean mined = false;
				// A fragment whose gram-vector hash hits vectorHashCodes and matches a stored
				// fragment, by identical node set or exactCloneTo, belongs to a pattern already
				// found in this run and takes its index; the rest are bucketed by hash for
				// grouping.
				int hashCode = hash.hash(extFragment.gramVector);
				if (vectorHashCodes.containsKey(hashCode)) {
					// For each fragment f in this category
					for (Fragment f : vectorHashCodes.get(hashCode)) {
						// if isomorphic to <fragment> of other patterns
						if (f.nodes.equals(extFragment.nodes) || f.exactCloneTo(extFragment)) {
							mined = true;
							extFragment.pattern = f.pattern;
							break;
						}
					}
				}
				if (mined) {
					int p = extFragment.pattern;
					// A match carrying index -1 is dropped: it is neither counted as mined nor
					// bucketed.
					if (p == -1) {// The mined extension is not from any pattern
						continue;
					}
					HashSet<Fragment> fs = minedExtensions.get(p);
					if (fs == null){
						fs = new HashSet<Fragment>();
					}
					fs.add(extFragment);
					minedExtensions.put(p, fs);
				} else {
					HashSet<Fragment> bucket = buckets.get(hashCode);
					if (bucket == null) {
						bucket = new HashSet<Fragment>();
					}
					bucket.add(extFragment);
					buckets.put(hashCode, bucket);
				}
			}// END examine fragments
			fragments = null;
			
			// Anomaly detection before checking extensible pattern boolean extensible
			if (anomaly != null) {
				HashSet<Integer> tmpMinedPatterns = new HashSet<Integer>(minedExtensions.keySet());
				tmpMinedPatterns.retainAll(anomalies);
				if (tmpMinedPatterns.isEmpty()) {
					// For each mined pattern
					for (int p : minedExtensions.keySet()) {
						// Remove generators 
						HashSet<Fragment> genParents = new HashSet<Fragment>();
						HashSet<Fragment> fs = minedExtensions.get(p);
						for (Fragment f: fs) {
							genParents.addAll(f.genParent);
							f.genParent = null;
						}
						// Count violations
						int anomalies = 0;
						HashSet<Fragment> parents = new HashSet<Fragment>();
						for (CFGGraph graph: pattern.getFragments().keySet()) {
							HashSet<Fragment> parent = new HashSet<Fragment>(pattern.getFragments().get(graph));
							parent.removeAll(genParents);
							HashSet<CFGNode> coveredNodes = new HashSet<CFGNode>();
							for (Fragment f: parent) {
								HashSet<CFGNode> tmp = new HashSet<CFGNode>(f.getNodes());
								tmp.retainAll(coveredNodes);
								if (tmp.isEmpty()) {
									anomalies ++;
									parents.add(f);
									coveredNodes.addAll(f.getNodes());
								}
							}	
						}
						// One or two such occurrences mark an anomaly; e.g. frequency 30 and 2
						// occurrences give 0.067, which lowers rareness from 0.1. The violation is
						// keyed by the first fragment of the extension in array order.
						if (anomalies == 1 || anomalies == 2) {
							if (((double)anomalies/pattern.getFreq()) < rareness) {
								rareness = ((double)anomalies/pattern.getFreq());
							}
							// save this as an anomaly
							this.anomalies.add(pattern.getIndex());
							anomaly.getViolations().put(fs.toArray(new Fragment[0])[0], new HashSet<Fragment>(parents));
						}// END if: found anomaly
					}// END for: each extension
				} else {
					// An extension that is already anomalous marks this pattern anomalous too and
					// stops its violation checks.
					this.anomalies.add(pattern.getIndex());
					anomaly = null;
				}
				tmpMinedPatterns = null;
			}// END anomaly detection
			
			// Matching an already-found pattern makes this pattern extensible, so its caller will
			// not store it as maximal.
			if (!minedExtensions.isEmpty()) {
				extensible = true;	
			}
			minedExtensions = null;
			
			// END of buckets hashing, continue to choose patterns
			for (int hashCode : buckets.keySet()) {
				ArrayList<Fragment> bucket =  new ArrayList<Fragment>(buckets.get(hashCode));
				
				// Try to construct new patterns, naively, not systematically
				while (!bucket.isEmpty()) {
					//TODO merge patterns from different buckets
					// greedy: choose first fragment, put similar fragment to pattern, stop when cannot add more, continue to choose patterns
					Fragment f1 = bucket.get(0);
					bucket.remove(0);
					HashSet<Fragment> group = new HashSet<Fragment>();
					group.add(f1);
					// group by isomorphism
					for (int i=0, l=bucket.size(); i<l; ) {
						Fragment f2 = bucket.get(i);
						if (f1.exactCloneTo(f2)) {
							group.add(f2);
							bucket.remove(i);
							l--;
						} else {
							i++;
						}
					}
					
					// The group's first fragment is registered in vectorHashCodes as the
					// representative of the new group.
					int h = f1.getHashCode();
					HashSet<Fragment> ps = vectorHashCodes.get(h);
					if (ps == null) {
						ps = new HashSet<Fragment>();
					}
					ps.add(f1);
					vectorHashCodes.put(h, ps);
					
					System.out.print(indent + group.size());
					// Freq of new pattern
					// examine graphs
					HashMap<CFGGraph, HashSet<Fragment>> extFragments = new HashMap<CFGGraph, HashSet<Fragment>>();
					// Categorize fragments by graphs
					for (Fragment f : group) {
						// add the fragment to pattern cat
						CFGGraph extGraph = f.getGraph();
						HashSet<Fragment> fs = extFragments.get(extGraph);
						if (fs == null) {
							fs = new HashSet<Fragment>();
						}
						fs.add(f);
						extFragments.put(extGraph, fs);
					}
					// Count graphs
					System.out.print("\t" + extFragments.keySet().size());

					// Count embeddings
					int embeddings = 0;
					for (HashSet<Fragment> fs: extFragments.values()) {
						HashSet<CFGNode> coveredNodes = new HashSet<CFGNode>();
						for (Fragment f : fs) {
							HashSet<CFGNode> tmp = new HashSet<CFGNode>(f.getNodes());
							tmp.retainAll(coveredNodes);
							if (tmp.isEmpty()) {
								embeddings ++;
								coveredNodes.addAll(f.getNodes());
							}
						}	
					}
					System.out.println("\t" + embeddings);
					boolean minedPattern = false;
					// hashCode is reused for f1's gram-vector hash to search the earlier miner's
					// fragments; a match with a real pattern index marks the group as a pattern
					// that existed before.
					hashCode = hash.hash(f1.gramVector);
					if (miner != null && miner.getVectorHashCodes().containsKey(hashCode)) {
						// For each fragment f in this category
						for (Fragment f : miner.getVectorHashCodes().get(hashCode)) {
							// if isomorphic to <fragment> of other patterns
							if ((f.nodes.equals(f1.nodes) || f.exactCloneTo(f1)) && f.pattern != -1) {
								minedPattern = true;
								f1.pattern = f.pattern;
								break;
							}
						}
					}
					
					// A group new to both runs needs at least freq2BPattern embeddings; a group
					// the earlier miner knew is kept whatever its count.
					if (!minedPattern && embeddings < freq2BPattern) {
						System.out.println();
						continue;						
					}
					
					// add the pattern to category
					Pattern extPattern = new Pattern();
					extPattern.setIndex();
					for(CFGGraph graph : extFragments.keySet()) {
						HashSet<Fragment> fs = extFragments.get(graph);
						for (Fragment f : fs) {
							f.pattern = extPattern.getIndex();
						}
					}
					extPattern.setFragments(extFragments);
					extPattern.setRepresentative(f1);
					extPattern.setSize(f1.nodes.size());
					extPattern.setHashCode();
					extPattern.setFreq(embeddings);

					// Depth-first recursion explores the new pattern fully before the next group.
					// Only if nothing grows from it is it maximal; it then enters patterns unless
					// the earlier miner had it, raising maxPattern, and addedOccurrences records
					// it either way.
					boolean hasBigger = extend(extPattern);
					if (!hasBigger) {
						// patternSize now holds the node count f1.nodes.size(), not the field and
						// method count from the top of the method.
						patternSize = extPattern.getSize();
						if (!minedPattern) {
							HashSet<Pattern> layer = patterns.get(patternSize);
							if (layer == null) {
								layer = new HashSet<Pattern>();
							}
							layer.add(extPattern);
							patterns.put(patternSize, layer);
							if (maxPattern < patternSize) {
								maxPattern = patternSize;
							}
						}
						HashSet<Fragment> fs = new HashSet<Fragment>();
						for(CFGGraph g: extFragments.keySet()) {
							fs.addAll(extFragments.get(g));
						}
						addedOccurrences.put(extPattern, fs);
					}
					// Any kept group makes the current pattern extensible, whether or not the
					// child was maximal.
					extensible = true;
					
					if (anomaly != null) {
						// If <extPattern> is an anomaly, stop looking for anomalies of <pattern>
						if (anomalies.contains(extPattern.getIndex())) {
							anomalies.add(pattern.getIndex());
							anomaly = null;
							continue;
						} 
						// Prepare for new (extend) pattern in the update process
						HashMap<CFGGraph, HashSet<Fragment>> genParents = new HashMap<CFGGraph, HashSet<Fragment>>();
						// Check anomaly
						for (CFGGraph graph: extFragments.keySet()) {
							HashSet<Fragment> fs = extFragments.get(graph);
							HashSet<Fragment> genParent = new HashSet<Fragment>();
							// Check if violating?
							for (Fragment f : fs) {
								genParent.addAll(f.genParent);
								f.genParent = null;
							}
							genParents.put(graph, genParent);
						}
						
						int anomalies = 0;
						HashSet<Fragment> parents = new HashSet<Fragment>();
						for (CFGGraph graph: pattern.getFragments().keySet()) {
							HashSet<Fragment> parent = new HashSet<Fragment>(pattern.getFragments().get(graph));
							if(genParents.get(graph) != null) {
								parent.removeAll(genParents.get(graph));
							}
							HashSet<CFGNode> coveredNodes = new HashSet<CFGNode>();
							for (Fragment f: parent) {
								HashSet<CFGNode> tmp = new HashSet<CFGNode>(f.getNodes());
								tmp.retainAll(coveredNodes);
								if (tmp.isEmpty()) {
									anomalies ++;
									parents.add(f);
									coveredNodes.addAll(f.getNodes());
								}
							}	
						}
						// Same one-or-two rule as above, with the violation keyed by the group's
						// first fragment f1.
						if (anomalies == 1 || anomalies == 2) {
							if (((double)anomalies/pattern.getFreq()) < rareness) {
								rareness = ((double)anomalies/pattern.getFreq());
							}
							// save this as an anomaly
							this.anomalies.add(pattern.getIndex());
							anomaly.getViolations().put(f1, new HashSet<Fragment>(parents));
						} // END if: found anomaly
						genParents = null;
						parents = null;
					}// END anomaly detection
				}// END while: choosing pattern from this bucket
			}// END for: each bucket
		}
		System.out.println(indent + "End pattern " + pattern.getIndex() + " " + pattern.getSize() + " nodes" + "\t" + "Rep " + pattern.getRepresentative().id + "\tFrequency: " + pattern.getFreq() + " in " + pattern.getFragments().size() + " graphs");
        
        // Only a pattern whose violation search was never switched off and that found a violation
        // is stored, under its size, with the lowest ratio seen as rareness.
        if (anomaly != null && !anomaly.getViolations().isEmpty()) {
            anomaly.setRareness(rareness);
            System.err.println("Anomalies in pattern " + pattern.getIndex() + " rareness " + anomaly.getRareness());
	        for (Fragment f: anomaly.getViolations().keySet()) {
	            System.err.println("Anomaly\r\n");
	            for (Fragment v : anomaly.getViolations().get(f)) {
	                System.err.println(v + Graph2Code.map2Source(v));
	            }
	            System.err.println("According to pattern " + f.pattern);
	            System.err.println(f + Graph2Code.map2Source(f));
	        }
            HashSet<Anomaly> layer = allAnomalies.get(pattern.getSize());
            if (layer == null) {
            	layer = new HashSet<Anomaly>();
            }
            layer.add(anomaly);
            allAnomalies.put(pattern.getSize(), layer);
	        return extensible;
        } else {
        	return extensible;
        }
	}
	
	/**
	 * Writes every stored anomaly to a file named from freq2BPattern and Main's revision range,
	 * then prints pattern and occurrence counts; sizes are scanned from Pattern.minSize to
	 * maxPattern.
	 */
	public void report(String dirPath) {
		
		int numOfPatterns = 0;
		int numOfAnomalies = 0;
		int totalSize = 0;
		ArrayList<Anomaly> rankedAnomalies = new ArrayList<Anomaly>();
		
		File file = new File(dirPath + "//finalAnomalies_updating_" + freq2BPattern + "_" + Main.startRevision + "_" + Main.endRevision + ".txt");
        // Any earlier report of the same name is deleted first.
        if (file.exists()) {
            file.delete();
        }
        try {
			BufferedWriter fout = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));
			for (int i = Pattern.minSize; i <= maxPattern; i++) {
				// anomalies
				if(allAnomalies.containsKey(i)) {
					HashSet<Anomaly> anomalies = allAnomalies.get(i);
					for (Anomaly anomaly : anomalies) {
						// Anomaly
						numOfAnomalies++;
						fout.write("Anomalies in pattern " + anomaly.getId() + " rareness: " + anomaly.getRareness() + "\r\n");
						// Print only real violations
						for (Fragment f: anomaly.getViolations().keySet()) {
							fout.write("Anomaly\r\n");
							for (Fragment v : anomaly.getViolations().get(f)) {
								fout.write(v + Graph2Code.map2Source(v) + "\r\n");
							}
							fout.write("According to pattern " + f.pattern + "\r\n");
							fout.write(f + Graph2Code.map2Source(f) + "\r\n");
						}
						// binSearch returns an insertion index that keeps rankedAnomalies
						// ascending by Anomaly.compareTo.
						rankedAnomalies.add(binSearch(anomaly, rankedAnomalies), anomaly);
					}
				}
				// Count patterns
				HashSet<Pattern> ps = patterns.get(i);
				if (ps == null || ps.isEmpty()) {
					continue;
				}
				numOfPatterns += ps.size();
				// totalSize weights each pattern by its size for a size-weighted average; 3
				// patterns of size 2 and 1 of size 4 give 10/4, printed as 2 after integer
				// division.
				totalSize += ps.size() * i;
			}
			// The last line of the file is the anomaly count.
			fout.write(numOfAnomalies + "\r\n");
			fout.flush();
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        System.out.println("Number of added patterns: " + numOfPatterns);
        System.out.println("Maximum pattern size: " + maxPattern);
        System.out.println("Average pattern size: " + (numOfPatterns == 0 ? 0 : totalSize / numOfPatterns));
        int numOfOccurrences = 0;
        // Occurrences are summed over every maximal pattern extend recorded, including those not
        // stored in patterns.
        for (Pattern p: addedOccurrences.keySet()) {
        	numOfOccurrences += addedOccurrences.get(p).size();
        }
		System.out.println("Number of added occurrences: " + numOfOccurrences);
	}
	
	/**
	 * Drops a pattern when any of its fragments lies inside, by Fragment.contains, a fragment of a
	 * larger pattern in the same graph, walking sizes down from maxPattern-1, so the largest size
	 * is never pruned. tmpSmalls is iterated while smalls shrinks, avoiding concurrent
	 * modification, and a size left empty is removed from the map.
	 */
	public void filterPatterns() {
		// Filter
		// Remove a small pattern if a bigger contains it
		for (int size = maxPattern-1; size >= Pattern.minSize; size--) {
			HashSet<Pattern> smalls = patterns.get(size);
			if (smalls == null) {
				continue;
			}
			HashSet<Pattern> tmpSmalls = new HashSet<Pattern>(smalls);
			for(Pattern small: tmpSmalls) {
				boolean enclosed = false;
				for (int i = maxPattern; i > size; i--) {
					HashSet<Pattern> bigs = patterns.get(i);
					if (bigs == null) {
						continue;
					}
					for (Pattern big : bigs) {
						// for all graphs containing this fragment
						for (CFGGraph graph: small.getFragments().keySet()) {
							for (Fragment smallFragment : small.getFragments().get(graph)) {
								// if both patterns occur in same graph
								if (!big.getFragments().containsKey(graph)) {
									continue;
								}
								HashSet<Fragment> bigFragments = big.getFragments().get(graph);
								for (Fragment bigFragment : bigFragments) {
									if (bigFragment.contains(smallFragment)) {
										enclosed = true;
										break;
									}
								}
								if (enclosed) {
									break;
								}
							}
							// The enclosed flag is tested at each level so the first containment
							// unwinds every loop.
							if (enclosed) {
								// If smaller is contained in a big
								break;
							}
						}
						if (enclosed) {
							break;
						}
					}
					if (enclosed) {
						break;
					}
				}
				if (enclosed) {
					smalls.remove(small);
				}
			}
			if (!smalls.isEmpty()) {
				patterns.put(size, smalls);
			} else {
				patterns.remove(size);
			}
		}
		
	}
	
	/**
	 * Same pruning for anomalies: a smaller anomaly is dropped when any fragment in its violations
	 * lies inside any fragment in a larger anomaly's violations.
	 */
	public void filterAnomalies() {
		for (int size = maxPattern-1; size >= Pattern.minSize; size--) {
			HashSet<Anomaly> smalls = allAnomalies.get(size);
			if (smalls == null) {
				continue;
			}
			HashSet<Anomaly> tmpSmalls = new HashSet<Anomaly>(smalls);
			for(Anomaly small: tmpSmalls) {
				boolean enclosed = false;
				for (int i = maxPattern; i > size; i--) {
					HashSet<Anomaly> bigs = allAnomalies.get(i);
					if (bigs == null) {
						continue;
					}
					// The label sits on the loop over violations, so break graphLoop leaves all
					// three inner loops at once, and the enclosed check below then leaves the size
					// loop.
					graphLoop:
					// all violations of the small one
					for (Fragment sf : small.getViolations().keySet()) {
						// for every violation containing this fragment
						for (Fragment smallFragment : small.getViolations().get(sf)) {
							for (Anomaly big: bigs) {
								// check all violations of the big one
								for (Fragment bf : big.getViolations().keySet()) {
									HashSet<Fragment> bigFragments = big.getViolations().get(bf);
									for (Fragment bigFragment : bigFragments) {
										if (bigFragment.contains(smallFragment)) {
											enclosed = true;
											break;
										}
									}
									if (enclosed) {
										break;
									}
								}
								if (enclosed) {
									// If smaller is contained in a big
									break graphLoop;
								}
							}
						}
					}
					if (enclosed) {
						break;
					}
				}
				if (enclosed) {
					smalls.remove(small);
				}
			}
			if (!smalls.isEmpty()) {
				allAnomalies.put(size, smalls);
			} else {
				allAnomalies.remove(size);
			}	
		}
	}
	
	public void export2Dat(String dirPath) {
		// Hands the patterns, the anomalies and the static graph list to Graph2Code and runs it.
		Graph2Code g2c = new Graph2Code(patterns, allAnomalies, CFGBuilder.cfgs);
		g2c.execute(); 
	}
	
	/**
	 * Serializes c with Java object serialization, replacing any existing file; try-with-resources
	 * closes both streams, and any I/O failure, including a non-serializable object, is only
	 * printed, so the caller gets no signal.
	 */
	public static void saveObjectToFile(Object c, String wFileName) {
        File data = new File(wFileName);
        if (data.exists()) {
            data.delete();
        }
        try {
			data.createNewFile();
			try (FileOutputStream fileOut = new FileOutputStream(data);
					ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
				out.writeObject(c);
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Returns null when the file is missing or reading fails for any reason, including an unknown
     * class; callers must cast the result.
     */
    public static Object loadObjectFromFile(String rFileName) {
    	Object result = null;
        File data = new File(rFileName);
        if (data.exists()) {
			try (FileInputStream fileIn = new FileInputStream(data);
					ObjectInputStream in = new ObjectInputStream(fileIn)) {
    	        result = in.readObject();
            } catch (Exception e) {
    			e.printStackTrace();
            }
        }
        return result;
	}
	
	/**
	 * Writes patterns4graph.txt: file and method counts, a format legend, then each stored pattern
	 * from Pattern.minSize to maxPattern with its representative's nodes and outgoing edges, and
	 * the total pattern count last.
	 */
	public void export2File(String dirPath) {

        // Pattern exportion
        File file = new File(dirPath + "//patterns4graph.txt");
        try {
			BufferedWriter fout = new BufferedWriter(new FileWriter(file));
			// File format
	        fout.write("Files: " + ASTExplorer.numOfFiles + "\r\n");
	        fout.write("Methods: " + CFGBuilder.numMethod + "\r\n");
	        fout.write("\r\n");
	        
	        fout.write("/* Begin description of each pattern */\r\n");
	        fout.write("ID: index of pattern\r\n");
	        fout.write("Size: number of nodes\r\n");
	        fout.write("Frequency: number of methods containing\r\n");
	        fout.write("File: name of file containing this representative fragment\r\n");
	        fout.write("Nodes: list of node indices\r\n");
	        fout.write("{Node description}*\r\n");
	        fout.write("Node description: index nodeType ClassName ObjectName Label startLine endLine\r\n");
	        fout.write("nodeType = {0:Field | 1:Method | 2:Control | Other}\r\n");
	        fout.write("Adjacent list representation of graph = {Adjacent list of a node}*\r\n");
	        fout.write("Adjacent list of  a node = nodeIndex {its outgoing node}*\r\n");
	        fout.write("/* End description */\r\n");
	        fout.write("\r\n");
	        	        
			
			int numOfPatterns = 0;
			for (int i = Pattern.minSize; i <= maxPattern; i++) {
				HashSet<Pattern> ps = patterns.get(i);
				if (ps == null || ps.isEmpty()) {
					continue;
				}
				System.out.println("Patterns of size " + i + ": " + ps.size());
				numOfPatterns += ps.size();
				for(Pattern pattern: ps) {
					// Write patterns to the disk
					fout.write("/* Begin a pattern */\r\n");
					fout.write("ID: " + pattern.getIndex() + "\r\n");
					fout.write("Size: " + pattern.getSize() + "\r\n");
					fout.write("Frequency: " + pattern.getFreq() + "\r\n");
					Fragment fragment = pattern.getRepresentative();
					// The file name is looked up from the representative graph's file ID.
					fout.write("File: " + CFGNode.fileNames.get(fragment.getGraph().getFileID()) + "\r\n");
					// Node order follows the representative's set iteration and is the same in all
					// three listings, which share this list.
					ArrayList<CFGNode> nodes = new ArrayList<CFGNode>(fragment.nodes);
					fout.write("Nodes: ");
					for (int j=0; j < nodes.size(); j++) {
						CFGNode node = nodes.get(j);
						fout.write(node.getIndex() + " ");
					}
					fout.write("\r\n");
					for (int j=0; j < nodes.size(); j++) {
						CFGNode node = nodes.get(j);
						// Class and object name values are mapped through CFGNode.labelOfID before
						// being written.
						fout.write(node.getIndex() 
								+ "\t" + node.getType() 
								+ "\t" + CFGNode.labelOfID.get(node.getClassName()) 
								+ "\t" + CFGNode.labelOfID.get(node.getObjectName()) 
								+ "\t" + node.getLabel() 
								+ "\t" + node.getStartLine() 
								+ "\t" + node.getEndLine() + "\r\n");
					}
					fout.write("\r\n");
					fout.write("Graph\r\n");
					for (int j=0; j < nodes.size(); j++) {
						CFGNode node = nodes.get(j);
						fout.write(node.getIndex() + " ");
						// All outgoing neighbors are written, even those outside the fragment, so
						// an adjacency line may name nodes absent from the Nodes line.
						for(CFGNode n : node.getOutNodes()) {
							fout.write(n.getIndex() + " ");
						}
						fout.write("\r\n");
					}
					fout.write("/* End a pattern */\r\n");
				}
			}
			fout.write("Patterns: " + numOfPatterns + "\r\n");
			fout.flush();
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Binary search for the insertion point that keeps list ascending by compareTo; an equal
	 * element returns its own index. With keys [1,3,5] and key 4: mid 1 holds 3 < 4, so low
	 * becomes 2, the loop ends at low = high = 2, and 5 > 4 returns 2, giving [1,3,4,5].
	 */
	int binSearch(Anomaly a, ArrayList<Anomaly> list) {
		if (list.isEmpty()) {
			return 0;
		}
		int low = 0, high = list.size()-1;
		while (low < high) {
			int mid = (low + high)/2;
			if (list.get(mid).compareTo(a) < 0) {
				low = mid + 1;
			} else if (list.get(mid).compareTo(a) > 0) {
				// high can drop below low, e.g. keys [3,5] and key 1 make high -1; the check below
				// still reads list[low], which stays in range because low never passes the last
				// index.
				high = mid - 1;
			} else {
				return mid;
			}
		}
		if (list.get(low).compareTo(a) < 0) {
			return (low+1);
		} else {
			return low;				
		}
	}
}
