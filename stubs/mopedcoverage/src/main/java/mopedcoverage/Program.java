// Stands in for the native model checker behind libmopedcoverage, which cannot be had here:
// the parser of the Remopla subset that PDS.toRemopla() writes, compiling it to a flat control-flow graph.
package mopedcoverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parsed Remopla program: the globals, the modules and one control-flow graph of nodes for all
 * modules. Each statement is a node; an {@code if} is a branch node followed by its guards'
 * statements, each guard's statements ending in an unlabelled jump to the end of the {@code if}.
 */
final class Program {
	static final int ASSIGN = 0, CALL = 1, GOTO = 2, BRANCH = 3, RETURN = 4;

	/** A variable: its place in the frame (or the globals) and its size (1 for a scalar). */
	static final class Var {
		String name;
		boolean global;
		boolean array;
		int offset;
		int size;
		long mask;
	}

	/** A module: its variables (parameters first) and its first node. */
	static final class Module {
		String name;
		int paramCount;
		List<Var> vars = new ArrayList<Var>();
		int frameSize;
		int start;
	}

	/** A control-flow node; {@code next} is its successor (for a jump: the target). */
	static final class Node {
		int kind;
		String label;
		int line;
		int next;
		String target;
		Var[] lhs;
		Expr[] lhsIndex;
		Expr[] rhs;
		String calleeName;
		Module callee;
		List<Expr> guards = new ArrayList<Expr>();
		List<Integer> targets = new ArrayList<Integer>();
		int elseTarget = -1;
		Expr value;

		/** The node a branch goes to, or -1 when it blocks. */
		int branch(int[] f, int[] g) {
			for (int i = 0; i < guards.size(); i++) {
				if (guards.get(i).eval(f, g) != 0) {
					return targets.get(i);
				}
			}
			return elseTarget;
		}
	}

	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "|" }, { "^" }, { "&" }, { "==", "!=" },
			{ "<", "<=", ">", ">=" }, { "<<", ">>" }, { "+", "-" }, { "*", "/", "%" } };
	private static final String OPS = "|| && | ^ & == != < <= > >= << >> + - * / % ! neg num var index";
	private static final List<String> OP_NAMES = Arrays.asList(OPS.split(" "));
	private static final List<String> PAIRS = Arrays.asList("::", "->", "||", "&&", "==", "!=", "<=", ">=", "<<", ">>");

	/** An expression, evaluated over long integers. */
	static final class Expr {
		final int op;
		final long num;
		final Var var;
		final Expr a;
		final Expr b;

		Expr(String op, long num, Var var, Expr a, Expr b) {
			this.op = OP_NAMES.indexOf(op);
			this.num = num;
			this.var = var;
			this.a = a;
			this.b = b;
		}

		long eval(int[] f, int[] g) {
			switch (op) {
			case 0: return a.eval(f, g) != 0 || b.eval(f, g) != 0 ? 1 : 0;
			case 1: return a.eval(f, g) != 0 && b.eval(f, g) != 0 ? 1 : 0;
			case 2: return a.eval(f, g) | b.eval(f, g);
			case 3: return a.eval(f, g) ^ b.eval(f, g);
			case 4: return a.eval(f, g) & b.eval(f, g);
			case 5: return a.eval(f, g) == b.eval(f, g) ? 1 : 0;
			case 6: return a.eval(f, g) != b.eval(f, g) ? 1 : 0;
			case 7: return a.eval(f, g) < b.eval(f, g) ? 1 : 0;
			case 8: return a.eval(f, g) <= b.eval(f, g) ? 1 : 0;
			case 9: return a.eval(f, g) > b.eval(f, g) ? 1 : 0;
			case 10: return a.eval(f, g) >= b.eval(f, g) ? 1 : 0;
			case 11: return a.eval(f, g) << Math.min(Math.max(b.eval(f, g), 0), 63);
			case 12: return a.eval(f, g) >> Math.min(Math.max(b.eval(f, g), 0), 63);
			case 13: return a.eval(f, g) + b.eval(f, g);
			case 14: return a.eval(f, g) - b.eval(f, g);
			case 15: return a.eval(f, g) * b.eval(f, g);
			case 16: {
				long d = b.eval(f, g);
				return d == 0 ? 0 : a.eval(f, g) / d;
			}
			case 17: {
				long d = b.eval(f, g);
				return d == 0 ? 0 : a.eval(f, g) % d;
			}
			case 18: return a.eval(f, g) == 0 ? 1 : 0;
			case 19: return -a.eval(f, g);
			case 20: return num;
			case 21: return (var.global ? g : f)[var.offset] & 0xFFFFFFFFL;
			default: {
				long i = a.eval(f, g);
				return i < 0 || i >= var.size ? 0 : (var.global ? g : f)[var.offset + (int) i] & 0xFFFFFFFFL;
			}
			}
		}
	}

	final List<Var> globals = new ArrayList<Var>();
	int globalSize;
	final List<Module> modules = new ArrayList<Module>();
	Module init;
	final Set<String> labels = new HashSet<String>();
	final List<Node> nodes = new ArrayList<Node>();

	private int bits;
	private final Map<String, Var> globalMap = new HashMap<String, Var>();
	private Map<String, Var> localMap;
	private Map<String, Integer> labelMap;
	private final List<String> tokens = new ArrayList<String>();
	private final List<Integer> lines = new ArrayList<Integer>();
	private int pos;

	/** Parses the text; throws IllegalArgumentException naming the line of the first error. */
	Program(String text) {
		tokenize(text);
		expect("define");
		expect("DEFAULT_INT_BITS");
		bits = number();
		if (bits < 1 || bits > 32) {
			throw error("DEFAULT_INT_BITS must be 1..32");
		}
		expect(";");
		while (accept("int")) {
			do {
				Var v = var(globalMap, true);
				v.offset = globalSize;
				globalSize += v.size;
				globals.add(v);
			} while (accept(","));
			expect(";");
		}
		expect("init");
		String initName = ident();
		expect(";");
		Map<String, Module> byName = new HashMap<String, Module>();
		while (pos < tokens.size()) {
			int line = lines.get(pos);
			Module m = module();
			if (byName.put(m.name, m) != null) {
				throw new IllegalArgumentException("line " + line + ": module " + m.name + " defined twice");
			}
		}
		for (Node n : nodes) {
			if (n.kind == CALL) {
				n.callee = byName.get(n.calleeName);
				if (n.callee == null || n.callee.paramCount != n.rhs.length) {
					throw new IllegalArgumentException("line " + n.line + ": no module " + n.calleeName + " with "
							+ n.rhs.length + " parameters");
				}
			}
		}
		init = byName.get(initName);
		if (init == null) {
			throw new IllegalArgumentException("line 1: no init module " + initName);
		}
	}

	private Module module() {
		expect("module");
		if (!accept("int")) {
			expect("void");
		}
		Module m = new Module();
		m.name = ident();
		localMap = new HashMap<String, Var>();
		labelMap = new HashMap<String, Integer>();
		expect("(");
		if (!accept(")")) {
			do {
				expect("int");
				local(m);
			} while (accept(","));
			expect(")");
		}
		m.paramCount = m.vars.size();
		expect("{");
		while (accept("int")) {
			do {
				local(m);
			} while (accept(","));
			expect(";");
		}
		m.start = nodes.size();
		while (!peek(0).equals("}")) {
			stmt();
		}
		add(RETURN, null);
		pos++;
		for (int i = m.start; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			if (n.target != null) {
				Integer t = labelMap.get(n.target);
				if (t == null) {
					throw new IllegalArgumentException("line " + n.line + ": no label " + n.target);
				}
				n.next = t;
			}
		}
		modules.add(m);
		return m;
	}

	private void local(Module m) {
		Var v = var(localMap, false);
		v.offset = m.frameSize;
		m.frameSize += v.size;
		m.vars.add(v);
	}

	private Var var(Map<String, Var> scope, boolean global) {
		Var v = new Var();
		v.name = ident();
		v.global = global;
		v.size = 1;
		if (accept("[")) {
			v.array = true;
			v.size = number();
			expect("]");
		}
		int width = bits;
		if (accept("(")) {
			width = number();
			if (width < 1 || width > 32) {
				throw error("bit width must be 1..32");
			}
			expect(")");
		}
		v.mask = (1L << width) - 1;
		if (scope.put(v.name, v) != null) {
			throw error("variable " + v.name + " declared twice");
		}
		return v;
	}

	private void stmt() {
		String label = null;
		if (isIdent(peek(0)) && peek(1).equals(":")) {
			label = ident();
			pos++;
			if (labelMap.put(label, nodes.size()) != null) {
				throw error("label " + label + " defined twice");
			}
			labels.add(label);
		}
		if (accept("goto")) {
			add(GOTO, label).target = ident();
		} else if (accept("skip")) {
			add(GOTO, label);
		} else if (accept("return")) {
			Node n = add(RETURN, label);
			if (!peek(0).equals(";")) {
				n.value = expr();
			}
		} else if (accept("if")) {
			ifStmt(add(BRANCH, label));
			expect("fi");
		} else if (peek(1).equals("(")) {
			call(add(CALL, label), null, null);
		} else {
			Node n = add(ASSIGN, label);
			List<Var> lhs = new ArrayList<Var>();
			List<Expr> index = new ArrayList<Expr>();
			List<Expr> rhs = new ArrayList<Expr>();
			do {
				Var v = lhs(index);
				expect("=");
				if (rhs.isEmpty() && isIdent(peek(0)) && peek(1).equals("(")) {
					n.kind = CALL;
					call(n, v, index.get(0));
					expect(";");
					return;
				}
				lhs.add(v);
				rhs.add(accept("undef") ? null : expr());
			} while (accept(","));
			n.lhs = lhs.toArray(new Var[0]);
			n.lhsIndex = index.toArray(new Expr[0]);
			n.rhs = rhs.toArray(new Expr[0]);
		}
		expect(";");
	}

	private void ifStmt(Node branch) {
		List<Node> jumps = new ArrayList<Node>();
		while (accept("::")) {
			if (accept("else")) {
				expect("->");
				branch.elseTarget = nodes.size();
				while (!peek(0).equals("::") && !peek(0).equals("fi")) {
					stmt();
				}
				break;
			}
			branch.guards.add(expr());
			expect("->");
			branch.targets.add(nodes.size());
			while (!peek(0).equals("::") && !peek(0).equals("fi")) {
				stmt();
			}
			jumps.add(add(GOTO, null));
		}
		for (Node jump : jumps) {
			jump.next = nodes.size();
		}
	}

	private void call(Node n, Var lhs, Expr index) {
		n.calleeName = ident();
		n.lhs = lhs == null ? new Var[0] : new Var[] { lhs };
		n.lhsIndex = new Expr[] { index };
		List<Expr> args = new ArrayList<Expr>();
		expect("(");
		if (!accept(")")) {
			do {
				args.add(accept("undef") ? null : expr());
			} while (accept(","));
			expect(")");
		}
		n.rhs = args.toArray(new Expr[0]);
	}

	private Var lhs(List<Expr> index) {
		Var v = lookup(ident());
		if (v.array) {
			expect("[");
			index.add(expr());
			expect("]");
		} else {
			index.add(null);
		}
		return v;
	}

	private Node add(int kind, String label) {
		Node n = new Node();
		n.kind = kind;
		n.label = label;
		n.line = lines.get(Math.min(pos, lines.size() - 1));
		n.next = nodes.size() + 1;
		nodes.add(n);
		return n;
	}

	private Expr expr() {
		return binary(0);
	}

	private Expr binary(int level) {
		if (level == LEVELS.length) {
			return unary();
		}
		Expr a = binary(level + 1);
		boolean more = true;
		while (more) {
			more = false;
			for (String op : LEVELS[level]) {
				if (accept(op)) {
					a = new Expr(op, 0, null, a, binary(level + 1));
					more = true;
					break;
				}
			}
		}
		return a;
	}

	private Expr unary() {
		if (accept("!")) {
			return new Expr("!", 0, null, unary(), null);
		}
		if (accept("-")) {
			return new Expr("neg", 0, null, unary(), null);
		}
		if (accept("(")) {
			Expr e = expr();
			expect(")");
			return e;
		}
		if (Character.isDigit(peek(0).charAt(0))) {
			return new Expr("num", number(), null, null, null);
		}
		Var v = lookup(ident());
		if (!v.array) {
			return new Expr("var", 0, v, null, null);
		}
		expect("[");
		Expr index = expr();
		expect("]");
		return new Expr("index", 0, v, index, null);
	}

	private Var lookup(String name) {
		Var v = localMap.get(name);
		if (v == null) {
			v = globalMap.get(name);
		}
		if (v == null) {
			pos--;
			throw error("unknown variable " + name);
		}
		return v;
	}

	private void tokenize(String text) {
		int line = 1;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int j = i + 1;
			if (c == '\n') {
				line++;
			} else if (Character.isWhitespace(c)) {
				// skipped
			} else if (text.startsWith("//", i)) {
				j = text.indexOf('\n', i);
				j = j < 0 ? text.length() : j;
			} else if (text.startsWith("/*", i)) {
				j = text.indexOf("*/", i + 2);
				if (j < 0) {
					throw new IllegalArgumentException("line " + line + ": unterminated comment");
				}
				j += 2;
				for (int k = i; k < j; k++) {
					line += text.charAt(k) == '\n' ? 1 : 0;
				}
			} else {
				if (isWordChar(c)) {
					while (j < text.length() && isWordChar(text.charAt(j))) {
						j++;
					}
					if (Character.isDigit(c) && !text.substring(i, j).matches("[0-9]+")) {
						throw new IllegalArgumentException("line " + line + ": bad number " + text.substring(i, j));
					}
				} else if (i + 2 <= text.length() && PAIRS.contains(text.substring(i, i + 2))) {
					j++;
				} else if (";,()[]{}=+-*/%!<>&|^:".indexOf(c) < 0) {
					throw new IllegalArgumentException("line " + line + ": unexpected character '" + c + "'");
				}
				tokens.add(text.substring(i, j));
				lines.add(line);
			}
			i = j;
		}
	}

	private static boolean isWordChar(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
	}

	private static boolean isIdent(String s) {
		return isWordChar(s.charAt(0)) && !Character.isDigit(s.charAt(0));
	}

	private String peek(int k) {
		return pos + k < tokens.size() ? tokens.get(pos + k) : "<end>";
	}

	private boolean accept(String s) {
		if (peek(0).equals(s)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String s) {
		if (!accept(s)) {
			throw error("expected '" + s + "' but found '" + peek(0) + "'");
		}
	}

	private String ident() {
		String s = peek(0);
		if (!isIdent(s)) {
			throw error("expected an identifier but found '" + s + "'");
		}
		pos++;
		return s;
	}

	private int number() {
		String s = peek(0);
		if (!s.matches("[0-9]{1,9}")) {
			throw error("expected a number but found '" + s + "'");
		}
		pos++;
		return Integer.parseInt(s);
	}

	private IllegalArgumentException error(String message) {
		int line = lines.isEmpty() ? 1 : lines.get(Math.min(pos, lines.size() - 1));
		return new IllegalArgumentException("line " + line + ": " + message);
	}
}
