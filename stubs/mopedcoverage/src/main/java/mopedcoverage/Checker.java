// Stands in for the native model checker behind libmopedcoverage, which cannot be had here.
package mopedcoverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An explicit-state checker for the Remopla subset that PDS.toRemopla() writes. It explores path
 * edges (a procedure entry, i.e. module + frame + globals at the call, and a state reached from it:
 * control node + frame + globals) in uniform-cost order, the cost of a path being the sum of the
 * undef values chosen on it (ties: first generated first). Procedure summaries (entry to exit
 * states) make unbounded recursion terminate. A reach is identified by (path edge, entry, node).
 */
public class Checker {
	private static final int ENTRY = -2;
	private static final long UNDEF = Long.MIN_VALUE;
	private static volatile long maximumMemory;

	private final Program program;
	private final Program.Node[] nodes;
	private final int exitNode;
	private IntStore globalStore;
	private IntStore entryStore;
	private IntStore edgeStore;
	private List<Entry> entries;
	private long[] cost;
	private int[] predA;
	private int[] predB;
	private boolean[] settled;
	private TreeMap<Long, Bucket> queue;
	private long queued;

	/** A configuration of a witness. Scalars are int[1], arrays int[size]. */
	public static class Config {
		/** The label of the statement about to execute. */
		public String label;
		/** The number of frames (the init module's frame is 1). */
		public int frames;
		/** The top frame's variables: parameters, then locals, in declaration order. */
		public String[] localNames;
		/** The values of {@link #localNames}. */
		public int[][] localValues;
		/** The globals in declaration order. */
		public String[] globalNames;
		/** The values of {@link #globalNames}. */
		public int[][] globalValues;
	}

	/** Receives the reached labels of {@link Checker#run(Set, Listener)}. */
	public interface Listener {
		/**
		 * Reports the first reach of a label; the ids identify it for {@link Checker#getWitness(int, int, int)}.
		 *
		 * @param label the label
		 * @param id0 the path edge
		 * @param id1 the procedure entry of the path edge
		 * @param id2 the control node of the path edge
		 */
		void reached(String label, int id0, int id1, int id2);

		/**
		 * Polled regularly during the run.
		 *
		 * @return true to stop the run
		 */
		boolean isCanceled();
	}

	/** A procedure entry: the module, its entry path edge, and the callers waiting for its exits. */
	private static final class Entry {
		Program.Module module;
		int edge;
		long cost;
		List<long[]> waiters = new ArrayList<long[]>();
		List<Integer> exits = new ArrayList<Integer>();
	}

	/** The path edges queued at one cost, first in first out. */
	private static final class Bucket {
		int[] edges = new int[16];
		int head;
		int tail;
	}

	/**
	 * Sets the memory bound of the runs; called by the JNI stand-in.
	 *
	 * @param bytes the bound in bytes of the stored states; &lt;= 0 means no bound
	 */
	public static void setMaximumMemory(long bytes) {
		maximumMemory = bytes;
	}

	/**
	 * Parses a program.
	 *
	 * @param remopla the Remopla text
	 * @throws IllegalArgumentException naming the line of the first error
	 */
	public Checker(String remopla) {
		program = new Program(remopla);
		nodes = program.nodes.toArray(new Program.Node[0]);
		exitNode = nodes.length;
	}

	/**
	 * Explores the program and reports each reached label of {@code labels} once, in the order of discovery.
	 *
	 * @param labels the labels of interest, all labels when null; labels not in the program are ignored
	 * @param listener receives the reaches
	 * @return false if stopped by the memory bound or by the listener, true otherwise
	 */
	public boolean run(Set<String> labels, Listener listener) {
		globalStore = new IntStore();
		entryStore = new IntStore();
		edgeStore = new IntStore();
		entries = new ArrayList<Entry>();
		cost = new long[1024];
		predA = new int[1024];
		predB = new int[1024];
		settled = new boolean[1024];
		queue = new TreeMap<Long, Bucket>();
		queued = 0;
		Set<String> wanted = new HashSet<String>(program.labels);
		if (labels != null) {
			wanted.retainAll(labels);
		}
		if (wanted.isEmpty()) {
			return true;
		}
		if (listener.isCanceled()) {
			return false;
		}
		call(-1, program.init, new int[program.init.frameSize], new int[program.globalSize], 0);
		long steps = 0;
		while (!queue.isEmpty()) {
			Map.Entry<Long, Bucket> first = queue.firstEntry();
			Bucket bucket = first.getValue();
			long c = first.getKey();
			int e = bucket.edges[bucket.head++];
			queued--;
			if (bucket.head == bucket.tail) {
				queue.remove(c);
			}
			if (settled[e] || c != cost[e]) {
				continue;
			}
			settled[e] = true;
			if ((++steps & 255) == 0 && (listener.isCanceled() || overMemory())) {
				return false;
			}
			int[] key = edgeStore.get(e);
			Entry entry = entries.get(key[0]);
			int[] frame = Arrays.copyOfRange(key, 2, key.length - 1);
			int[] globals = globalStore.get(key[key.length - 1]);
			if (key[1] == exitNode) {
				entry.exits.add(e);
				for (long[] waiter : entry.waiters) {
					resume((int) waiter[0], waiter[1], e);
				}
				continue;
			}
			if (e == entry.edge) {
				entry.cost = c;
			}
			Program.Node n = nodes[key[1]];
			if (n.label != null && wanted.remove(n.label)) {
				listener.reached(n.label, e, key[0], key[1]);
				if (wanted.isEmpty()) {
					return true;
				}
			}
			if (n.kind == Program.CALL) {
				long[] args = new long[n.rhs.length];
				for (int i = 0; i < args.length; i++) {
					args[i] = n.rhs[i] == null ? UNDEF : n.rhs[i].eval(frame, globals);
				}
				callWith(e, n.callee, args, 0, globals, c);
			} else {
				flow(key[0], key[1], frame, globals, c, e, -1, true);
			}
		}
		return true;
	}

	/** Enumerates the undef arguments (marked UNDEF) from argument i on, in textual order, values from 0 up. */
	private void callWith(int caller, Program.Module callee, long[] args, int i, int[] globals, long c) {
		if (i < args.length && args[i] == UNDEF) {
			long mask = callee.vars.get(i).mask;
			for (long v = 0; v <= mask; v++) {
				args[i] = v;
				callWith(caller, callee, args, i + 1, globals, c + v);
			}
			args[i] = UNDEF;
		} else if (i < args.length) {
			callWith(caller, callee, args, i + 1, globals, c);
		} else {
			int[] frame = new int[callee.frameSize];
			for (int k = 0; k < args.length; k++) {
				Program.Var v = callee.vars.get(k);
				frame[v.offset] = (int) (args[k] & v.mask);
			}
			call(caller, callee, frame, globals, c);
		}
	}

	/** Enters the callee with the given entry frame; the caller (or -1 for the init module) waits for its exits. */
	private void call(int caller, Program.Module callee, int[] frame, int[] globals, long c) {
		int gid = globalStore.intern(globals);
		int[] entryKey = Arrays.copyOf(frame, frame.length + 2);
		entryKey[frame.length] = gid;
		entryKey[frame.length + 1] = callee.start;
		int id = entryStore.intern(entryKey);
		if (id == entries.size()) {
			Entry entry = new Entry();
			entry.module = callee;
			entries.add(entry);
		}
		Entry entry = entries.get(id);
		entry.edge = push(edgeKey(id, callee.start, frame, gid), c, caller, ENTRY);
		if (caller >= 0) {
			entry.waiters.add(new long[] { caller, c });
			for (int exit : entry.exits) {
				resume(caller, c, exit);
			}
		}
	}

	/** Returns from the exit path edge to the caller's call node, at cost c (caller + arguments) + the callee's own. */
	private void resume(int caller, long c, int exit) {
		int[] key = edgeStore.get(caller);
		int[] exitKey = edgeStore.get(exit);
		int[] frame = Arrays.copyOfRange(key, 2, key.length - 1);
		int[] globals = globalStore.get(exitKey[3]);
		Program.Node n = nodes[key[1]];
		if (n.lhs.length > 0) {
			long index = n.lhs[0].array ? n.lhsIndex[0].eval(frame, globals) : 0;
			store(n.lhs[0], index, exitKey[2] & 0xFFFFFFFFL, frame, globals);
		}
		flow(key[0], n.next, frame, globals, c + cost[exit] - entries.get(exitKey[0]).cost, caller, exit, false);
	}

	/**
	 * Runs from the node until a labelled node, a call node or an exit, where it pushes a path edge.
	 * Unlabelled statements run inline (they give no configuration); so does the popped node when first.
	 */
	private void flow(int entry, int node, int[] f, int[] g, long c, int pa, int pb, boolean first) {
		while (true) {
			Program.Node n = nodes[node];
			if (!first && (n.label != null || n.kind == Program.CALL)) {
				push(edgeKey(entry, node, f, globalStore.intern(g)), c, pa, pb);
				return;
			}
			first = false;
			if (n.kind == Program.GOTO) {
				node = n.next;
			} else if (n.kind == Program.BRANCH) {
				node = n.branch(f, g);
				if (node < 0) {
					return;
				}
			} else if (n.kind == Program.RETURN) {
				int value = n.value == null ? 0 : (int) n.value.eval(f, g);
				push(new int[] { entry, exitNode, value, globalStore.intern(g) }, c, pa, pb);
				return;
			} else {
				long[] values = new long[n.rhs.length];
				long[] index = new long[n.rhs.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = n.rhs[i] == null ? UNDEF : n.rhs[i].eval(f, g);
					index[i] = n.lhsIndex[i] == null ? 0 : n.lhsIndex[i].eval(f, g);
				}
				assign(entry, n, values, index, 0, f, g, c, pa, pb);
				return;
			}
		}
	}

	/** Enumerates the undefs (marked UNDEF) from position i on, then stores all values and flows on. */
	private void assign(int entry, Program.Node n, long[] values, long[] index, int i, int[] f, int[] g, long c,
			int pa, int pb) {
		if (i < values.length && values[i] == UNDEF) {
			for (long v = 0; v <= n.lhs[i].mask; v++) {
				values[i] = v;
				assign(entry, n, values, index, i + 1, f, g, c + v, pa, pb);
			}
			values[i] = UNDEF;
		} else if (i < values.length) {
			assign(entry, n, values, index, i + 1, f, g, c, pa, pb);
		} else {
			int[] f2 = f.clone();
			int[] g2 = g.clone();
			for (int k = 0; k < values.length; k++) {
				store(n.lhs[k], index[k], values[k], f2, g2);
			}
			flow(entry, n.next, f2, g2, c, pa, pb, false);
		}
	}

	/** Stores the value reduced to the variable's width; an index out of range stores nothing. */
	private static void store(Program.Var v, long index, long value, int[] f, int[] g) {
		if (index >= 0 && index < v.size) {
			(v.global ? g : f)[v.offset + (int) index] = (int) (value & v.mask);
		}
	}

	private static int[] edgeKey(int entry, int node, int[] frame, int gid) {
		int[] key = new int[frame.length + 3];
		key[0] = entry;
		key[1] = node;
		System.arraycopy(frame, 0, key, 2, frame.length);
		key[key.length - 1] = gid;
		return key;
	}

	/** Adds or improves a path edge; returns its id. */
	private int push(int[] key, long c, int pa, int pb) {
		int known = edgeStore.size();
		int id = edgeStore.intern(key);
		if (id == known) {
			if (id == cost.length) {
				cost = Arrays.copyOf(cost, id * 2);
				predA = Arrays.copyOf(predA, id * 2);
				predB = Arrays.copyOf(predB, id * 2);
				settled = Arrays.copyOf(settled, id * 2);
			}
			cost[id] = Long.MAX_VALUE;
		}
		if (settled[id] || c >= cost[id]) {
			return id;
		}
		cost[id] = c;
		predA[id] = pa;
		predB[id] = pb;
		Bucket bucket = queue.get(c);
		if (bucket == null) {
			bucket = new Bucket();
			queue.put(c, bucket);
		}
		if (bucket.tail == bucket.edges.length && bucket.head * 2 >= bucket.tail) {
			System.arraycopy(bucket.edges, bucket.head, bucket.edges, 0, bucket.tail - bucket.head);
			bucket.tail -= bucket.head;
			bucket.head = 0;
		} else if (bucket.tail == bucket.edges.length) {
			bucket.edges = Arrays.copyOf(bucket.edges, bucket.tail * 2);
		}
		bucket.edges[bucket.tail++] = id;
		queued++;
		return id;
	}

	private boolean overMemory() {
		long bound = maximumMemory;
		if (bound <= 0) {
			return false;
		}
		long bytes = globalStore.bytes() + entryStore.bytes() + edgeStore.bytes() + cost.length * 17L
				+ queued * 4L + entries.size() * 80L;
		return bytes > bound;
	}

	/**
	 * Rebuilds the witness of a reported reach: one concrete run from the start of the init module to the
	 * reached label, one configuration per labelled statement executed (callees included).
	 *
	 * @param id0 the path edge reported
	 * @param id1 its procedure entry
	 * @param id2 its control node
	 * @return the configurations, the reached one last
	 * @throws IllegalArgumentException if the ids are not those of a reach of the last run
	 */
	public List<Config> getWitness(int id0, int id1, int id2) {
		if (edgeStore == null || id0 < 0 || id0 >= edgeStore.size() || !settled[id0]
				|| edgeStore.get(id0)[0] != id1 || edgeStore.get(id0)[1] != id2) {
			throw new IllegalArgumentException("no reach " + id0 + "/" + id1 + "/" + id2);
		}
		List<Integer> callers = new ArrayList<Integer>();
		for (int e = id0; e >= 0; e = predA[entries.get(edgeStore.get(e)[0]).edge]) {
			callers.add(e);
		}
		List<Config> witness = new ArrayList<Config>();
		for (int i = callers.size() - 1; i >= 0; i--) {
			expand(callers.get(i), callers.size() - i, witness);
		}
		return witness;
	}

	/** Adds the configurations from the procedure entry of the path edge to the edge itself. */
	private void expand(int edge, int frames, List<Config> witness) {
		List<Integer> path = new ArrayList<Integer>();
		int e = edge;
		path.add(e);
		while (predB[e] != ENTRY) {
			e = predA[e];
			path.add(e);
		}
		for (int i = path.size() - 1; i >= 0; i--) {
			e = path.get(i);
			if (predB[e] >= 0) {
				expand(predB[e], frames + 1, witness);
			}
			int[] key = edgeStore.get(e);
			if (key[1] != exitNode && nodes[key[1]].label != null) {
				Config config = new Config();
				config.label = nodes[key[1]].label;
				config.frames = frames;
				List<Program.Var> vars = entries.get(key[0]).module.vars;
				config.localNames = new String[vars.size()];
				config.localValues = new int[vars.size()][];
				for (int k = 0; k < vars.size(); k++) {
					Program.Var v = vars.get(k);
					config.localNames[k] = v.name;
					config.localValues[k] = Arrays.copyOfRange(key, 2 + v.offset, 2 + v.offset + v.size);
				}
				int[] globals = globalStore.get(key[key.length - 1]);
				config.globalNames = new String[program.globals.size()];
				config.globalValues = new int[program.globals.size()][];
				for (int k = 0; k < program.globals.size(); k++) {
					Program.Var v = program.globals.get(k);
					config.globalNames[k] = v.name;
					config.globalValues[k] = Arrays.copyOfRange(globals, v.offset, v.offset + v.size);
				}
				witness.add(config);
			}
		}
	}

	/** Interns int sequences: equal sequences get the same id (ids count up from 0). */
	private static final class IntStore {
		private int[] data = new int[4096];
		private int[] start = new int[1025];
		private int[] hashes = new int[1024];
		private int[] table = new int[2048];
		private int size;

		int size() {
			return size;
		}

		long bytes() {
			return 4L * (data.length + start.length + hashes.length + table.length);
		}

		int[] get(int id) {
			return Arrays.copyOfRange(data, start[id], start[id + 1]);
		}

		int intern(int[] key) {
			int h = key.length;
			for (int v : key) {
				h = (h ^ v) * 0x9E3779B1;
				h ^= h >>> 15;
			}
			int mask = table.length - 1;
			for (int i = h & mask; table[i] != 0; i = (i + 1) & mask) {
				int id = table[i] - 1;
				if (hashes[id] == h && equal(id, key)) {
					return id;
				}
			}
			if (size + 1 == hashes.length) {
				hashes = Arrays.copyOf(hashes, size * 2);
				start = Arrays.copyOf(start, size * 2 + 1);
			}
			int end = start[size];
			while (end + key.length > data.length) {
				data = Arrays.copyOf(data, data.length * 2);
			}
			System.arraycopy(key, 0, data, end, key.length);
			hashes[size] = h;
			start[size + 1] = end + key.length;
			size++;
			if (size * 2 > table.length) {
				table = new int[table.length * 2];
				for (int id = 0; id < size; id++) {
					place(id);
				}
			} else {
				place(size - 1);
			}
			return size - 1;
		}

		private void place(int id) {
			int mask = table.length - 1;
			int i = hashes[id] & mask;
			while (table[i] != 0) {
				i = (i + 1) & mask;
			}
			table[i] = id + 1;
		}

		private boolean equal(int id, int[] key) {
			int s = start[id];
			if (start[id + 1] - s != key.length) {
				return false;
			}
			for (int k = 0; k < key.length; k++) {
				if (data[s + k] != key[k]) {
					return false;
				}
			}
			return true;
		}
	}
}
