package edu.zalnevex.iastate.updating;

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

public class Updater {
	public static int freq2BPattern = 6;
	public static int graphs2BPattern = 3;
	public static double rarenessThreshold = 0.1;
	public static int maxPattern = 0;
	private ArrayList<CFGGraph> cfg;
	private Miner miner;

	private HashMap<CFGGraph, HashSet<CFGNode>> frequentNodes = new HashMap<CFGGraph, HashSet<CFGNode>>();
	private HashMap<Integer, HashSet<Pattern>> patterns = new HashMap<Integer, HashSet<Pattern>>();
	private HashMap<Integer, HashSet<Anomaly>> allAnomalies = new HashMap<Integer, HashSet<Anomaly>>();
	private HashMap<Integer, HashSet<Fragment>> vectorHashCodes = new HashMap<Integer, HashSet<Fragment>>();
	private HashSet<Integer> anomalies = new HashSet<Integer>();
	private HashMap<Pattern, HashSet<Fragment>> deletedOccurrences = new HashMap<Pattern, HashSet<Fragment>>();
	private HashMap<Pattern, HashSet<Fragment>> addedOccurrences = new HashMap<Pattern, HashSet<Fragment>>();

	public Updater(String destDir, Miner miner) throws Exception {
		this.miner = miner;

		long startTime = System.currentTimeMillis();

		ASTExplorer.BuildForAllFiles(destDir);
		long endTime = System.currentTimeMillis();
		System.out.println("Running time " + (endTime - startTime) / 1000 + " s");
		System.out.println("Number of methods: " + CFGBuilder.numMethod);
		System.out.println("Number of files: " + ASTExplorer.numOfFiles);

		System.out.println("Start mining");

		cfg = new ArrayList<CFGGraph>(CFGBuilder.cfgs);
		System.out.println(CFGBuilder.cfgs.size());
	}

	public void deleteFiles(HashSet<Integer> deletedFiles) {
		int numofOccurrences = 0;
		// Collects, for every mined pattern from size 2 up, the occurrences lying in deleted
		// files. Patterns with none still get an empty entry.
		for (int size = 2; size <= Miner.maxPattern; size++) {
			HashSet<Pattern> ps = miner.getPatterns().get(size);
			for (Pattern p : ps) {
				HashSet<CFGGraph> gs = new HashSet<CFGGraph>();
				HashSet<Fragment> fs = new HashSet<Fragment>();
				for (CFGGraph g : p.getFragments().keySet()) {
					if (deletedFiles.contains(g.getFileID())) {
						gs.add(g);
						fs.addAll(p.getFragments().get(g));
					}
				}
				deletedOccurrences.put(p, fs);
				numofOccurrences += fs.size();
			}
		}
		System.out.println("Number of deleted occurrences: " + numofOccurrences);
	}

	public Updater(ArrayList<CFGGraph> cfg) {
		this.cfg = new ArrayList<CFGGraph>(cfg);

	}

	/*
	 * Getter and Setter
	 */

	public HashMap<Integer, HashSet<Pattern>> getPatterns() {
		return patterns;
	}

	public void setPatterns(HashMap<Integer, HashSet<Pattern>> patterns) {
		this.patterns = patterns;
	}

	/**
	 * Builds one-node patterns by grouping every node of every graph by compound label, then
	 * extends each one. Every label becomes a root pattern whatever its frequency; thresholds
	 * apply only from size 2 on.
	 */
	public void mine() {
		HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>> nodeLabels = new HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>>();

		for (CFGGraph g : cfg) {
			for (CFGNode n : g.getNodes()) {
				// Nodes must know their graph before fragments are generated from them.
				n.setGraph(g);
				int l = n.getCompoundLabel();
				HashMap<CFGGraph, HashSet<CFGNode>> gs = nodeLabels.get(l);
				if (gs == null)
					gs = new HashMap<CFGGraph, HashSet<CFGNode>>();
				HashSet<CFGNode> ns = gs.get(g);
				if (ns == null)
					ns = new HashSet<CFGNode>();
				ns.add(n);
				gs.put(g, ns);
				nodeLabels.put(l, gs);
			}
		}

		/*
		 * Creating 1-node patterns
		 */
		HashSet<Pattern> layer = new HashSet<Pattern>();
		for (int label : nodeLabels.keySet()) {
			HashMap<CFGGraph, HashSet<CFGNode>> ns = nodeLabels.get(label);

			int f = 0;
			for (CFGGraph g : ns.keySet()) {
				f += ns.get(g).size();
			}

			{
				Generator gen = new Generator();
				Pattern p = new Pattern();

				for (CFGGraph g : ns.keySet()) {
					HashSet<Fragment> gs = new HashSet<Fragment>();

					HashSet<CFGNode> nodes = ns.get(g);
					HashSet<CFGNode> cGNodes = frequentNodes.get(g);

					if (cGNodes == null) {
						cGNodes = new HashSet<CFGNode>();
					}
					cGNodes.addAll(nodes);

					frequentNodes.put(g, cGNodes);

					for (CFGNode n : nodes) {
						Fragment gr = gen.genFragment(null, n);
						gs.add(gr);
					}
					p.getFragments().put(g, gs);

					for (Fragment gr : gs) {
						// The first fragment the set yields is used as representative; that is an
						// arbitrary choice, and it is replaced on each graph visited.
						p.setRepresentative(gr);
						break;
					}

				}

				p.setIndex();
				p.setHashCode();
				p.setSize(1);
				p.setFreq(f);
				layer.add(p);
			}
		}
		patterns.put(1, layer);
		// Released early, as the label index is no longer needed while extend runs.
		nodeLabels = null;

		int n = 0;
		for (Pattern p : layer) {
			System.out.println("Discover root pattern " + (++n) + "/" + layer.size());
			extend(p);
		}
	}

	/**
	 * Grows a pattern by one adjacent node at a time and recurses on every extension that is
	 * frequent enough or already known to the miner. Returns true when at least one extension was
	 * mined or found already mined, so the caller keeps only patterns that cannot grow further.
	 */
	public boolean extend(Pattern pattern) {

		// Count the representative's nodes of type 0 or 1
		int patternSize = 0;
		for (CFGNode node : pattern.getRepresentative().nodes) {
			if (node.getType() == 0 || node.getType() == 1) {
				patternSize++;
			}
		}

		// Stops the recursion once the representative has 20 or more nodes of type 0 or 1; nodes
		// of other types do not count toward this limit.
		if (patternSize >= 20) {
			return false;
		}

		boolean extensible = false;

		Anomaly anomaly = new Anomaly();

		// Starts at the threshold and only ever drops, so the rareness stored on the anomaly is
		// the lowest ratio of violations to frequency seen across all extensions.
		double rareness = rarenessThreshold;

		anomaly.setId(pattern.getIndex());

		String indent = "";
		for (int i = 1; i < pattern.getSize(); i++) {
			indent += "\t";
		}
		System.out.println(indent + "Extend pattern " + pattern.getIndex() + " " + pattern.getSize() + " nodes\tRep "
				+ pattern.getRepresentative().id + "\tFrequency: " + pattern.getFreq() + " in "
				+ pattern.getFragments().size() + " graphs");
		System.out.println(pattern.getRepresentative());
		/*
		 * Find all extensions based on all nodes in pattern.fragment
		 * 
		 * For each graph, find all adjacent nodes of nodes in pattern Group
		 * nodes by their label IDs Check if each label ID group has more than
		 * require frequency Utilize the group and generator to create
		 * extensions.
		 * 
		 * Group label IDs by their hash codes. Get maximum fragments generated
		 * from these same-group graphs, find maximal fragments in these graphs.
		 */

		/*
		 * Finding adjacent nodes of all fragments
		 */
		HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>> adjacentNodes = new HashMap<Integer, HashMap<CFGGraph, HashSet<CFGNode>>>();

		for (CFGGraph g : pattern.getFragments().keySet()) {
			@SuppressWarnings("unchecked")
			HashSet<Fragment> fs = pattern.getFragments().get(g);

			HashSet<CFGNode> jointNodes = new HashSet<CFGNode>();
			for (Fragment fragment : fs) {
				HashSet<CFGNode> tmp = new HashSet<CFGNode>();
				for (CFGNode node : fragment.nodes) {
					tmp.addAll(node.getOutNodes());
					tmp.addAll(node.getInNodes());
				}
				// Keeps only neighbours outside the fragment, so every candidate adds exactly one
				// new node.
				tmp.removeAll(fragment.nodes);
				jointNodes.addAll(tmp);
			}

			for (CFGNode n : jointNodes) {
				int l = n.getCompoundLabel();
				HashMap<CFGGraph, HashSet<CFGNode>> gs = adjacentNodes.get(l);
				if (gs == null)
					gs = new HashMap<CFGGraph, HashSet<CFGNode>>();
				HashSet<CFGNode> ns = gs.get(g);
				if (ns == null)
					ns = new HashSet<CFGNode>();
				ns.add(n);
				gs.put(g, ns);
				adjacentNodes.put(l, gs);
			}
		}

		for (int label : adjacentNodes.keySet()) {
			/*
			 * Count the adjacent nodes with this label; if this number is less
			 * than freq2BPattern => stop mining here.
			 */
			HashMap<CFGGraph, HashSet<CFGNode>> ns = adjacentNodes.get(label);
			int numOfAdjNodes = 0;
			for (HashSet<CFGNode> temp : ns.values()) {
				numOfAdjNodes += temp.size();
			}

			// The count is over adjacent nodes, not distinct fragments, so one node next to
			// several fragments counts once per graph.
			if (numOfAdjNodes >= freq2BPattern) {
				Generator gen = new Generator();
				HashSet<Fragment> fragments = new HashSet<Fragment>();
				for (CFGGraph g : ns.keySet()) {
					// Hash set contains all new fragment generated in the same
					// graphs (hash code) with this.fragment

					HashMap<Integer, HashSet<Fragment>> fragmentHashCodes = new HashMap<Integer, HashSet<Fragment>>();
					HashSet<CFGNode> nodes = ns.get(g);

					/*
					 * Iterate all nodes adjacent to fragments in the graph
					 */
					for (CFGNode node : nodes) {
						/*
						 * Generating new fragment
						 */
						for (Fragment fragment : pattern.getFragments().get(g)) {
							// A node already inside this fragment cannot extend it; the loop below
							// then uses the first fragment node it is adjacent to and breaks, so
							// each fragment and node pair is generated at most once.
							if (fragment.nodes.contains(node))
								continue;

							/*
							 * Check adjacency between the new node and current
							 * fragment
							 */
							for (CFGNode n : fragment.nodes) {
								if (n.getOutNodes().contains(node) || n.getInNodes().contains(node)) {
									/*
									 * Generate new fragment
									 */

									HashSet<CFGNode> fragmentNodes = new HashSet<CFGNode>(fragment.nodes);

									fragmentNodes.add(node);

									/*
									 * check if duplicated
									 */
									boolean duplicated = false;
									// Buckets candidate node sets by their set hash code within
									// this graph, and compares with equals only inside a bucket. A
									// set already generated from another parent just records that
									// parent in genParent.
									int hashCode = fragmentNodes.hashCode();
									HashSet<Fragment> temp = fragmentHashCodes.get(hashCode);
									if (temp != null) {
										for (Fragment f : temp) {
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
										temp.add(fragment);
										fragmentHashCodes.put(hashCode, temp);

										Fragment extFragment = gen.genFragment(fragment, node);
										if (extFragment != null) {
											fragments.add(extFragment);
										}
									}
									break;
								}
							}

						}
					}

				}
				gen = null;

				HashMap<Integer, HashSet<Fragment>> minedExtensions = new HashMap<Integer, HashSet<Fragment>>();

				Hash hash = new Hash();
				hash.reset();
				HashMap<Integer, HashSet<Fragment>> buckets = new HashMap<Integer, HashSet<Fragment>>();

				for (Fragment fragment : fragments) {
					boolean mined = false;

					int hashCode = hash.hash(fragment.gramVector);

					// Fragments already seen in earlier recursion, matched by gram vector hash and
					// then by equal nodes or exact clone, are not mined again. They take the
					// earlier pattern index, and a pattern of -1 means the earlier fragment joined
					// no pattern.
					if (vectorHashCodes.containsKey(hashCode)) {
						for (Fragment f : vectorHashCodes.get(hashCode)) {

							if (f.nodes.equals(fragment.nodes) || f.exactCloneTo(fragment)) {
								mined = true;
								fragment.pattern = f.pattern;
								break;
							}
						}
					}

					if (mined) {
						int p = fragment.pattern;
						if (p != -1) {
							HashSet<Fragment> fs = minedExtensions.get(p);
							if (fs == null)
								fs = new HashSet<Fragment>();
							fs.add(fragment);
							minedExtensions.put(p, fs);
						}
						continue;
					}

					/*
					 * Put fragment into new bucket
					 */

					HashSet<Fragment> bucket = buckets.get(hashCode);
					if (bucket == null)
						bucket = new HashSet<Fragment>();

					bucket.add(fragment);

					buckets.put(hashCode, bucket);
				}

				fragments = null;
				
				
				/*
				 * Analyzing mined extensions to find anomaly
				 */

				if (anomaly != null) {

					// If an extension falls into a pattern already flagged as anomalous, this
					// pattern is marked too and no anomaly of its own is recorded; anomaly stays
					// null for the rest of this call.
					HashSet<Integer> tmpMinedPatterns = new HashSet<Integer>(minedExtensions.keySet());
					tmpMinedPatterns.retainAll(anomalies);

					if (!tmpMinedPatterns.isEmpty()) {
						anomalies.add(pattern.getIndex());
						anomaly = null;
					} else {

						for (int p : minedExtensions.keySet()) {
							HashSet<Fragment> genParents = new HashSet<Fragment>();
							HashSet<Fragment> fs = minedExtensions.get(p);
							for (Fragment f : fs) {
								// genParent is cleared after reading, so each extension's parents
								// are used only once.
								genParents.addAll(f.genParent);
								f.genParent = null;
							}

							int anomalies = 0;
							HashSet<Fragment> parents = new HashSet<Fragment>();

							for (CFGGraph g : pattern.getFragments().keySet()) {
								HashSet<Fragment> parent = new HashSet<Fragment>(pattern.getFragments().get(g));
								// Parents that did not grow into the mined extension are the
								// candidate violations; the greedy pass below counts only pairwise
								// disjoint ones.
								parent.removeAll(genParents);

								/*
								 * Check node isolation among parents
								 */
								HashSet<CFGNode> coveredNodes = new HashSet<CFGNode>();
								for (Fragment f : parent) {
									HashSet<CFGNode> tmp = new HashSet<CFGNode>(f.getNodes());
									tmp.retainAll(coveredNodes);
									if (tmp.isEmpty()) {
										anomalies++;
										parents.add(f);
										coveredNodes.addAll(f.getNodes());
									}
								}
							}

							// Only 1 or 2 non-overlapping violations count as an anomaly; zero
							// means no deviation and more than two is treated as not rare.
							if (anomalies != 1 && anomalies != 2)
								continue;

							// Example: 2 violations against a frequency of 40 gives 0.05, which
							// replaces a threshold of 0.1.
							if (((double) anomalies / (double) pattern.getFreq()) < rareness) {
								rareness = ((double) anomalies / (double) pattern.getFreq());
							}

							this.anomalies.add(pattern.getIndex());

							// The key is an arbitrary member of the set, used as the example of
							// the extended form.
							anomaly.getViolations().put((Fragment) fs.toArray()[0], new HashSet<Fragment>(parents));
						}

					}
					tmpMinedPatterns = null;
				}

				if (!minedExtensions.isEmpty()) {
					extensible = true;
				}

				minedExtensions = null;

				/*
				 * Iterate all hash code
				 */
				for (int hashCode : buckets.keySet()) {
					/*
					 * Iterate all fragment in a bucket
					 */
					ArrayList<Fragment> bucket = new ArrayList<Fragment>(buckets.get(hashCode));

					// Splits each hash bucket into groups of exact clones: the head fragment
					// collects every later clone, and the collected ones are removed so no
					// fragment joins two groups.
					while (!bucket.isEmpty()) {
						Fragment f1 = bucket.get(0);

						bucket.remove(0);

						HashSet<Fragment> group = new HashSet<Fragment>();
						group.add(f1);
						/*
						 * Compare with all of remain fragment in the bucket
						 */
						int i = 0;
						// l is reduced on removal and i is not advanced, because removal shifts
						// the next element into position i.
						for (int l = bucket.size(); i < l;) {
							Fragment f2 = bucket.get(i);

							if (f1.exactCloneTo(f2)) {
								group.add(f2);

								bucket.remove(i);
								l--;
								continue;
							}

							i++;
						}
						// Records only the group head as the known fragment for later duplicate
						// lookups.
						int h = f1.getHashCode();
						HashSet<Fragment> ps = vectorHashCodes.get(h);
						if (ps == null)
							ps = new HashSet<Fragment>();

						ps.add(f1);

						vectorHashCodes.put(h, ps);

						/*
						 * group holds all fragments in the same group
						 */
						System.out.print(indent + group.size());

						HashMap<CFGGraph, HashSet<Fragment>> extFragments = new HashMap<CFGGraph, HashSet<Fragment>>();
						for (Fragment f : group) {
							CFGGraph extGraph = f.getGraph();
							HashSet<Fragment> fs = extFragments.get(extGraph);
							if (fs == null)
								fs = new HashSet<Fragment>();
							fs.add(f);
							extFragments.put(extGraph, fs);
						}

						System.out.print("\t" + extFragments.keySet().size());

						// Counts greedily chosen non-overlapping occurrences per graph, so
						// overlapping matches of one method do not inflate frequency.
						int embeddings = 0;

						for (HashSet<Fragment> fs : extFragments.values()) {
							/*
							 * Get rid of overlapping fragments
							 */
							HashSet<CFGNode> coveredNodes = new HashSet<CFGNode>();

							for (Fragment f : fs) {
								HashSet<CFGNode> tmp = new HashSet<CFGNode>(f.getNodes());
								tmp.retainAll(coveredNodes);
								if (tmp.isEmpty()) {
									embeddings++;
									coveredNodes.addAll(f.getNodes());
								}
							}
						}

						System.out.println("\t" + embeddings);
						boolean minedPattern = false;
						hashCode = hash.hash(f1.gramVector);
						// A group that the miner already assigned to a pattern is extended even
						// when its own embedding count is below freq2BPattern.
						if (miner.getVectorHashCodes().containsKey(hashCode)) {
							for (Fragment f : miner.getVectorHashCodes().get(hashCode)) {
								if (f.nodes.equals(f1.nodes) || f.exactCloneTo(f1)) {
									if (f.pattern != -1) {
										minedPattern = true;
										f1.pattern = f.pattern;
										break;
									}
								}
							}
						}

						// Recursion happens before this pattern is stored, so only maximal
						// extensions, those whose recursive call found nothing bigger, are stored;
						// sizes come from the representative's node count.
						if (minedPattern || embeddings >= freq2BPattern) {
							/*
							 * Extend pattern
							 */
							Pattern extPattern = new Pattern();

							extPattern.setIndex();
							for (CFGGraph g : extFragments.keySet()) {
								HashSet<Fragment> fs = extFragments.get(g);
								for (Fragment f : fs) {
									f.pattern = extPattern.getIndex();
								}
							}

							extPattern.setFragments(extFragments);
							extPattern.setRepresentative(f1);
							extPattern.setSize(f1.nodes.size());
							extPattern.setHashCode();
							extPattern.setFreq(embeddings);
							boolean hasBigger = extend(extPattern);

							if (!hasBigger) {
								patternSize = extPattern.getSize();
								// Patterns the miner already holds are not added again, but their
								// occurrences are still recorded as added.
								if (!minedPattern) {
									HashSet<Pattern> layer = patterns.get(patternSize);
									if (layer == null)
										layer = new HashSet<Pattern>();
									layer.add(extPattern);
									patterns.put(patternSize, layer);

									if (maxPattern < patternSize) {
										maxPattern = patternSize;
									}
								}
								HashSet<Fragment> fs = new HashSet<Fragment>();
								for (CFGGraph g : extFragments.keySet()) {
									fs.addAll(extFragments.get(g));
								}
								addedOccurrences.put(extPattern, fs);
							}

							extensible = true;
							
							/*
							 * Inspect anomaly
							 */
							if(anomaly != null) {
								// Same propagation as above: an extension already flagged makes
								// its parent flagged and suppresses its own report.
								if(this.anomalies.contains(extPattern.getIndex())) {
									this.anomalies.add(pattern.getIndex());
									anomaly = null;
								} else {
									HashMap<CFGGraph, HashSet<Fragment>> genParents = new HashMap<CFGGraph, HashSet<Fragment>>();
									for (CFGGraph g : extFragments.keySet()) {
										HashSet<Fragment> fs = extFragments.get(g);
										HashSet<Fragment> genParent = new HashSet<Fragment>();
										for (Fragment f : fs) {
											genParent.addAll(f.genParent);
											f.genParent = null;
										}
										genParents.put(g, genParent);
									}

									int anomalies = 0;
									HashSet<Fragment> parents = new HashSet<Fragment>();

									for (CFGGraph g : pattern.getFragments().keySet()) {
										HashSet<Fragment> parent = new HashSet<Fragment>(pattern.getFragments().get(g));
										// Graphs with no extension occurrence keep all their
										// parent fragments as candidate violations.
										if (genParents.get(g) != null)
											parent.removeAll(genParents.get(g));

										/*
										 * Check node isolation among parents
										 */
										HashSet<CFGNode> coveredNodes = new HashSet<CFGNode>();
										for (Fragment f : parent) {
											HashSet<CFGNode> tmp = new HashSet<CFGNode>(f.getNodes());
											tmp.retainAll(coveredNodes);
											if (tmp.isEmpty()) {
												anomalies++;
												parents.add(f);
												coveredNodes.addAll(f.getNodes());
											}
										}
									}

									if (anomalies == 1 || anomalies == 2) {
											if (((double) anomalies / (double) pattern.getFreq()) < rareness) {
												rareness = ((double) anomalies / (double) pattern.getFreq());
											}

											this.anomalies.add(pattern.getIndex());

											anomaly.getViolations().put(f1, new HashSet<>(parents));
										
									}
									genParents = null;
									parents = null;
								}
							}
						} else {
							System.out.println();
						}
					}
				}

			}
		}
		System.out.println(indent + "End pattern " + pattern.getIndex() + " " + pattern.getSize() + " nodes\t" + "Rep "
				+ pattern.getRepresentative().id + "\tFrequency: " + pattern.getFreq() + " in "
				+ pattern.getFragments().size() + " graphs");

		// Anomalies are stored by the size of the pattern being violated, not by the size of the
		// extension.
		if (anomaly != null && !anomaly.getViolations().isEmpty()) {
			System.err.println("Anomalies in pattern " + pattern.getIndex() + " rareness " + anomaly.getRareness());
			for (Fragment f : anomaly.getViolations().keySet()) {
				System.err.println("Anomaly\r\n");
				for (Fragment v : anomaly.getViolations().get(f)) {
					System.err.println(v + Graph2Code.map2Source(v));
				}

				System.err.println("According to pattern " + f.pattern);
				System.err.println(f + Graph2Code.map2Source(f));
			}

			HashSet<Anomaly> layer = allAnomalies.get(pattern.getSize());
			if (layer == null)
				layer = new HashSet<Anomaly>();
			anomaly.setRareness(rareness);
			layer.add(anomaly);
			allAnomalies.put(pattern.getSize(), layer);
		}

		return extensible;
	}

	public void report(String dirPath) {

		int numOfPatterns = 0;
		int numOfAnomalies = 0;
		int totalSize = 0;
		ArrayList<Anomaly> rankedAnomalies = new ArrayList<Anomaly>();

		File file = new File(dirPath + "//finalAnomalies_updating_" + Updater.freq2BPattern + "_" + Main.startRevision
				+ "_" + Main.endRevision + ".txt");
		if (file.exists()) {
			file.delete();
		}
		try {
			BufferedWriter fout = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));

			// Patterns and anomalies of size 1 are never written or counted.
			for (int i = 2; i <= maxPattern; i++) {
				if (allAnomalies.containsKey(i)) {
					HashSet<Anomaly> anomalies = allAnomalies.get(i);
					for (Anomaly anomaly : anomalies) {
						numOfAnomalies++;
						fout.write("Anomalies in pattern " + anomaly.getId() + " rareness: " + anomaly.getRareness()
								+ "\r\n");
						for (Fragment f : anomaly.getViolations().keySet()) {
							fout.write("Anomaly\r\n");
							for (Fragment v : anomaly.getViolations().get(f)) {
								fout.write(v + Graph2Code.map2Source(v) + "\r\n");
							}

							fout.write("According to pattern " + f.pattern + "\r\n");
							fout.write(f + Graph2Code.map2Source(f) + "\r\n");
						}

						// Inserts each anomaly at its sorted position so rankedAnomalies stays
						// ordered by compareTo.
						int index = binSearch(anomaly, rankedAnomalies);
						rankedAnomalies.add(index, anomaly);
					}
				}

				HashSet<Pattern> ps = patterns.get(i);
				if (ps != null && !ps.isEmpty()) {
					numOfPatterns += ps.size();
					totalSize += ps.size() * i;
				}
			}

			fout.write(numOfAnomalies + "\r\n");

			fout.flush();
			fout.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Number of added patterns: " + numOfPatterns);
		System.out.println("Maximum pattern size: " + maxPattern);
		// Integer division, so the average is truncated: 7 nodes over 2 patterns prints 3.
		System.out.println("Average pattern size: " + (numOfPatterns == 0 ? 0 : totalSize / numOfPatterns));

		int numOfOccurrences = 0;
		for (Pattern p : addedOccurrences.keySet()) {
			numOfOccurrences += addedOccurrences.get(p).size();
		}
		System.out.println("Number of added occurrences: " + numOfOccurrences);

	}

	/**
	 * Drops each pattern of size 2 and up to maxPattern-1 when any occurrence lies inside an
	 * occurrence of a larger pattern in the same graph. Sizes are visited from large to small over
	 * a copy of the set, so removing from smalls is safe while iterating.
	 */
	public void filterPatterns() {
		for (int size = maxPattern - 1; size >= 2; size--) {
			HashSet<Pattern> smalls = patterns.get(size);
			if (smalls == null)
				continue;
			HashSet<Pattern> tmpSmalls = new HashSet<Pattern>(smalls);
			for (Pattern small : tmpSmalls) {
				boolean enclosed = false;
				for (int i = maxPattern; i > size; i--) {
					HashSet<Pattern> bigs = patterns.get(i);
					if (bigs == null)
						continue;
					for (Pattern big : bigs) {
						for (CFGGraph graph : small.getFragments().keySet()) {
							for (Fragment smallFragment : small.getFragments().get(graph)) {
								if (!big.getFragments().containsKey(graph))
									continue;

								HashSet<Fragment> bigFragments = big.getFragments().get(graph);
								for (Fragment bigFragment : bigFragments) {
									if (bigFragment.contains(smallFragment)) {
										enclosed = true;
										break;
									}
								}
								if (enclosed)
									break;
							}
							if (enclosed)
								break;
						}
						if (enclosed)
							break;
					}
					if (enclosed)
						break;
				}
				if (enclosed)
					smalls.remove(small);
			}
			if (smalls.isEmpty())
				patterns.remove(size);
			else
				patterns.put(size, smalls);
		}
	}

	/**
	 * Same enclosure filter as for patterns, applied to anomaly violations; graphs are not
	 * compared here.
	 */
	public void filterAnomalies() {
		for (int size = maxPattern - 1; size >= 2; size--) {
			HashSet<Anomaly> smalls = allAnomalies.get(size);
			if (smalls == null)
				continue;
			HashSet<Anomaly> tmpSmalls = new HashSet<Anomaly>(smalls);
			for (Anomaly small : tmpSmalls) {
				boolean enclosed = false;
				for (int i = maxPattern; i > size; i--) {
					HashSet<Anomaly> bigs = allAnomalies.get(i);
					if (bigs == null)
						continue;
					for (Anomaly big : bigs) {
						for (Fragment sf : small.getViolations().keySet()) {
							for (Fragment smallFragment : small.getViolations().get(sf)) {
								for (Fragment bf : big.getViolations().keySet()) {
									HashSet<Fragment> bigFragments = big.getViolations().get(bf);
									for (Fragment bigFragment : bigFragments) {
										if (bigFragment.contains(smallFragment)) {
											enclosed = true;
											break;
										}
									}
									if (enclosed)
										break;
								}
							}
							if (enclosed)
								break;
						}
						if (enclosed)
							break;
					}
					if (enclosed)
						break;
				}
				if (enclosed)
					smalls.remove(small);
			}
			if (smalls.isEmpty())
				allAnomalies.remove(size);
			else
				allAnomalies.put(size, smalls);
		}
	}

	public void export2Dat(String dirPath) {
		Graph2Code g2c = new Graph2Code(patterns, allAnomalies, CFGBuilder.cfgs);
		g2c.execute();
	}

	public static void saveObjectToFile(Object c, String wFileName) {
		// Write to disk with FileOutputStream
		File data = new File(wFileName);
		// An existing file is replaced instead of appended to.
		if (data.exists()) {
			data.delete();
		}
		try {
			data.createNewFile();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(data));
			out.writeObject(c);
			out.flush();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing or cannot be read; the error is only printed.
	 */
	public static Object loadObjectFromFile(String rFileName) {
		Object result = null;
		File data = new File(rFileName);
		if (data.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(data));
				result = in.readObject();
				in.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void export2File(String dirPath) {
		File file = new File(dirPath + "//patterns4graph.txt");

		try {
			BufferedWriter fout = new BufferedWriter(new FileWriter(file));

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

			for (int i = 2; i <= maxPattern; i++) {
				HashSet<Pattern> ps = patterns.get(i);
				if (ps == null || ps.isEmpty())
					continue;

				System.out.println("Patterns of size " + i + ": " + ps.size());
				numOfPatterns += ps.size();
				for (Pattern pattern : ps) {
					fout.write("/* Begin a pattern */\r\n");
					fout.write("ID: " + pattern.getIndex() + "\r\n");
					fout.write("Size: " + pattern.getSize() + "\r\n");
					fout.write("Frequency: " + pattern.getFreq() + "\r\n");

					Fragment fragment = pattern.getRepresentative();
					// The file is taken from the representative's graph only, although occurrences
					// may span many files.
					fout.write("File: " + CFGNode.fileNames.get(fragment.getGraph().getFileID()) + "\r\n");
					ArrayList<CFGNode> nodes = new ArrayList<CFGNode>(fragment.nodes);

					fout.write("Nodes: ");
					for (int j = 0; j < nodes.size(); j++) {
						CFGNode node = nodes.get(j);
						fout.write(node.getIndex() + " ");
					}
					fout.write("\r\n");

					for (int j = 0; j < nodes.size(); j++) {
						CFGNode node = nodes.get(j);
						fout.write(node.getIndex() + "\t" + node.getType() + "\t"
								+ CFGNode.labelOfID.get(node.getClassName()) + "\t"
								+ CFGNode.labelOfID.get(node.getObjectName()) + "\t" + node.getLabel() + "\t"
								+ node.getStartLine() + "\t" + node.getEndLine() + "\r\n");
					}
					fout.write("\r\n");

					fout.write("Graph\r\n");
					for (int j = 0; j < nodes.size(); j++) {
						CFGNode node = nodes.get(j);
						fout.write(node.getIndex() + " ");
						for (CFGNode n : node.getOutNodes()) {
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

	// Index at which the anomaly is inserted to keep the list sorted
	int binSearch(Anomaly a, ArrayList<Anomaly> list) {
		if (list.isEmpty()) {
			return 0;
		}
		int low = 0;
		int high = list.size() - 1;
		while (low < high) {
			int mid = (low + high) / 2;
			if (list.get(mid).compareTo(a) < 0) {
				low = mid + 1;
				continue;
			}
			// Reached only when the element is not less than a, so this branch fires on equality.
			if (list.get(mid).compareTo(a) <= 0) {
				return mid;
			}
			high = mid - 1;
		}
		if (list.get(low).compareTo(a) < 0) {
			return low + 1;
		}
		return low;
	}

}
