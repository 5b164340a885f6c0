/*
 * Reads a spec file line by line, collecting declared inputs and outputs and turning every other
 * non-comment line into a SubSpecification through tokenize and parseFormula. Parsing works on
 * token lists: unwrap, indexAtTop and split find structure outside parentheses, and parseFormula
 * descends through parseCondition, parseConjunction, parseItem and parseOutputs. The field
 * statement holds the line being read, so fail can name it in the UnsupportedSpecException it
 * throws. A formula is checked against the variables declared so far, so a declaration must come
 * before the formulas that use it.
 */
package org.belronia.de.structuralcoder.gxw.spec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belronia.de.structuralcoder.gxw.Utility;
import org.belronia.de.structuralcoder.gxw.exception.UnsupportedSpecException;
import org.belronia.de.structuralcoder.gxw.sdf.HighLevelCtrlActor.CtrlType;

/**
 * A GXW specification read from a text file, one statement per line: "INPUT a, b", "OUTPUT y",
 * an optional "REALIZABLE" or "UNREALIZABLE", "#" comments, and one formula on every other line.
 */
public class GXWspec {
	public static final int REALIZABLE = 1;
	public static final int NO_SOLUTION_2QBF = 2;

	/**
	 * These stay empty until the whole file is read and both lists are known to be non-empty.
	 */
	public String[] inputVars = new String[0];
	public String[] outputVars = new String[0];

	// REALIZABLE, NO_SOLUTION_2QBF, or 0 when the spec does not say (then nothing is checked)
	public int realizable = 0;

	// the text of each formula and its parsed form, at the same index
	public ArrayList<String> LTLspecs = new ArrayList<String>();
	public ArrayList<SubSpecification> subSpecs = new ArrayList<SubSpecification>();

	/**
	 * Group 1 leaves out the leading whitespace; "<->" comes before "->" so the longer operator is
	 * taken whole. G, X and W are read as names.
	 */
	static Pattern TOKEN = Pattern.compile("\\s*(<->|->|&&|\\|\\||[()!]|[A-Za-z_][A-Za-z0-9_]*)");
	static Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	ArrayList<String> inputs = new ArrayList<String>();
	ArrayList<String> outputs = new ArrayList<String>();
	// the statement being read, for the error messages
	String statement;

	public GXWspec(File file) throws IOException, UnsupportedSpecException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			int lineNumber = 0;
			String line = br.readLine();
			while (line != null) {
				lineNumber++;
				line = line.trim();
				// Set before any parsing, so every fail on this line names it.
				statement = file.getName() + " line " + lineNumber + ": " + line;
				// Splits the keyword from the rest at the first whitespace; a bare "INPUT" gives
				// one element, and the "" it leads to fails the name check.
				String[] head = line.split("\\s+", 2);
				if (line.isEmpty() || line.startsWith("#")) {
					// comment or blank line
				} else if (head[0].equals("INPUT") || head[0].equals("OUTPUT")) {
					for (String name : (head.length > 1 ? head[1] : "").split(",")) {
						name = name.trim();
						// G, X and W are rejected because the parser treats them as operators; a
						// name already declared as input or output is also rejected.
						if (!NAME.matcher(name).matches() || name.equals("G") || name.equals("X") || name.equals("W")
								|| inputs.contains(name) || outputs.contains(name))
							fail("\"" + name + "\" is not a new variable name");
						(head[0].equals("INPUT") ? inputs : outputs).add(name);
					}
				} else if (line.equals("REALIZABLE")) {
					// When both lines appear, the later one wins.
					realizable = REALIZABLE;
				} else if (line.equals("UNREALIZABLE")) {
					realizable = NO_SOLUTION_2QBF;
				} else {
					// LTLspecs and subSpecs are appended together, so they share an index.
					LTLspecs.add(line);
					subSpecs.add(parseFormula(tokenize(line)));
				}
				line = br.readLine();
			}
		} finally {
			// Closes the reader even when fail throws mid-file.
			br.close();
		}
		statement = file.getName();
		if (inputs.isEmpty() || outputs.isEmpty())
			fail("INPUT and OUTPUT must each declare a variable");
		inputVars = inputs.toArray(new String[0]);
		outputVars = outputs.toArray(new String[0]);
	}

	void fail(String reason) throws UnsupportedSpecException {
		throw new UnsupportedSpecException(statement + " (" + reason + ")");
	}

	/**
	 * Walks the line with end; each match must start exactly at end, so any unmatched character
	 * such as a lone "&" fails. Example: "(a && b)" gives "(", "a", "&&", "b", ")".
	 */
	List<String> tokenize(String line) throws UnsupportedSpecException {
		ArrayList<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(line);
		int end = 0;
		int depth = 0;
		while (end < line.trim().length()) {
			// m.start() includes the leading whitespace eaten by \s*, so it equals end whenever
			// only spaces come first.
			if (!m.find(end) || m.start() != end)
				fail("unexpected text at \"" + line.substring(end).trim() + "\"");
			tokens.add(m.group(1));
			depth += m.group(1).equals("(") ? 1 : m.group(1).equals(")") ? -1 : 0;
			// A ")" without an earlier "(", as in ") a (", drives depth below zero here.
			if (depth < 0)
				fail("unbalanced parentheses");
			end = m.end();
		}
		if (depth != 0)
			fail("unbalanced parentheses");
		return tokens;
	}

	/**
	 * G (T -> X^k L), G (T <-> X^k L), G (T -> X^k (L W R)) or (L W R).
	 */
	SubSpecification parseFormula(List<String> tokens) throws UnsupportedSpecException {
		SubSpecification spec = new SubSpecification();
		List<String> body = tokens;
		if (tokens.get(0).equals("G")) {
			body = tokens.subList(1, tokens.size());
			// unwrap returns its argument unchanged when the parentheses do not enclose all of it,
			// as in "G (a) -> (b)", so the identity test catches that.
			if (unwrap(body) == body)
				fail("G must enclose the whole formula in parentheses");
			body = body.subList(1, body.size() - 1);
			int implies = indexAtTop(body, "->");
			int iff = indexAtTop(body, "<->");
			// Exactly one of the two operators must be at top level, and only once: "a -> b -> c"
			// splits into three parts and fails.
			if ((implies < 0) == (iff < 0) || split(body, implies < 0 ? "<->" : "->").size() != 2)
				fail("G must enclose one -> or one <->");
			// The absent operator's index is -1, so the maximum is the present one.
			int at = Math.max(implies, iff);
			spec.trigger = parseCondition(body.subList(0, at));
			body = body.subList(at + 1, body.size());
			// Leading X operators count k: "X X (y W r)" gives k = 2 and body "(y W r)".
			while (!body.isEmpty() && body.get(0).equals("X")) {
				spec.numberOfX++;
				body = body.subList(1, body.size());
			}
			// Without parentheses, "X y W r" leaves W at top level after the X are stripped, so it
			// fails here.
			if (spec.numberOfX > 0 && indexAtTop(body, "W") >= 0)
				fail("X must apply to the whole (L W R)");
			body = unwrap(body);
			// A W at top level after unwrapping means TrUB; otherwise -> gives IfTB and <-> gives
			// Iff.
			spec.type = indexAtTop(body, "W") >= 0 ? CtrlType.TrUB : implies >= 0 ? CtrlType.IfTB : CtrlType.Iff;
			if (spec.type == CtrlType.TrUB && iff >= 0)
				fail("W is not supported with <->");
			// "G (X a -> y)" has trigger depth 1 but k = 0, so it fails.
			if (depth(spec.trigger) > spec.numberOfX)
				fail("the trigger looks further ahead than the outputs");
		} else {
			body = unwrap(body);
			spec.type = CtrlType.InUB;
			if (indexAtTop(body, "W") < 0)
				fail("a formula is G (...) or (L W R)");
		}
		if (spec.type == CtrlType.TrUB || spec.type == CtrlType.InUB) {
			// L is the left part and R the right; split also fails on an empty side such as "y W".
			List<List<String>> parts = split(body, "W");
			if (parts.size() != 2)
				fail("one W is expected");
			spec.release = parseCondition(parts.get(1));
			body = parts.get(0);
		}
		parseOutputs(body, spec.outputVars);
		return spec;
	}

	// L: one output literal, or several joined by &&
	void parseOutputs(List<String> tokens, ArrayList<String> literals) throws UnsupportedSpecException {
		// The check covers the whole token list, including tokens inside parentheses.
		if (tokens.contains("||"))
			fail("|| among output literals is not supported");
		for (List<String> part : split(unwrap(tokens), "&&")) {
			List<String> literal = unwrap(part);
			// A part that was in parentheses is parsed again as its own output list, so "(y && !z)
			// && y" gives "y", "!z"; the duplicate y is dropped.
			if (literal != part) {
				parseOutputs(literal, literals);
				continue;
			}
			String name = literal.get(literal.size() - 1);
			if (literal.size() > 2 || (literal.size() == 2 && !literal.get(0).equals("!")) || !outputs.contains(name))
				fail("\"" + String.join(" ", literal) + "\" is not an output literal");
			// A literal is stored without spaces, "!y" or "y".
			if (!literals.contains(String.join("", literal)))
				literals.add(String.join("", literal));
		}
	}

	// a condition: || of && of items; parentheses may enclose a condition, a conjunction or an item
	ArrayList<ArrayList<String>> parseCondition(List<String> tokens) throws UnsupportedSpecException {
		ArrayList<ArrayList<String>> condition = new ArrayList<ArrayList<String>>();
		for (List<String> disjunct : split(tokens, "||")) {
			List<String> inner = unwrap(disjunct);
			// A parenthesized disjunct with its own top-level || is flattened: "(a || b) || c"
			// gives [[a], [b], [c]].
			if (inner != disjunct && indexAtTop(inner, "||") >= 0) {
				condition.addAll(parseCondition(inner));
			} else {
				ArrayList<String> items = new ArrayList<String>();
				parseConjunction(inner, items);
				condition.add(items);
			}
		}
		return condition;
	}

	void parseConjunction(List<String> tokens, ArrayList<String> items) throws UnsupportedSpecException {
		for (List<String> part : split(tokens, "&&")) {
			List<String> inner = unwrap(part);
			// No distribution is done, so "a && (b || c)" is rejected.
			if (indexAtTop(inner, "||") >= 0)
				fail("&& over || is not supported");
			if (indexAtTop(inner, "&&") >= 0)
				parseConjunction(inner, items);
			else
				items.add(parseItem(inner));
		}
	}

	// an item: X operators, then v or !v, written as "X X !v"
	String parseItem(List<String> tokens) throws UnsupportedSpecException {
		String item = "";
		// Unwrapping after each X lets "X (X !a)" read as "X X !a"; the size test keeps a single
		// token from being taken as an operator.
		while (tokens.size() > 1 && tokens.get(0).equals("X")) {
			item += "X ";
			tokens = unwrap(tokens.subList(1, tokens.size()));
		}
		String name = tokens.get(tokens.size() - 1);
		if (tokens.size() > 2 || (tokens.size() == 2 && !tokens.get(0).equals("!")))
			fail("\"" + String.join(" ", tokens) + "\" is not a literal");
		if (!inputs.contains(name) && !outputs.contains(name))
			fail("\"" + name + "\" is not declared");
		return item + String.join("", tokens);
	}

	// the largest number of X on one item
	public static int depth(ArrayList<ArrayList<String>> condition) {
		int depth = 0;
		for (ArrayList<String> items : condition)
			for (String item : items)
				depth = Math.max(depth, Utility.getMaxNumConsecutiveX(item));
		return depth;
	}

	// drops parentheses that enclose the whole list; returns the list itself when there are none
	static List<String> unwrap(List<String> tokens) {
		// Strips one enclosing pair per pass while the first "(" closes at the last token: "((a))"
		// becomes "a", while "(a) && (b)" stays whole because its first ")" is at index 2.
		while (tokens.size() > 2 && tokens.get(0).equals("(") && closing(tokens) == tokens.size() - 1)
			tokens = tokens.subList(1, tokens.size() - 1);
		return tokens;
	}

	static int closing(List<String> tokens) {
		// Returns the index where depth first returns to zero; that is 0 when the list does not
		// start with "(", and -1 when it never does.
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			depth += tokens.get(i).equals("(") ? 1 : tokens.get(i).equals(")") ? -1 : 0;
			if (depth == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the first occurrence at depth zero; operators are never parentheses, so updating
	 * depth first does not hide them.
	 */
	static int indexAtTop(List<String> tokens, String operator) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			depth += tokens.get(i).equals("(") ? 1 : tokens.get(i).equals(")") ? -1 : 0;
			if (depth == 0 && tokens.get(i).equals(operator))
				return i;
		}
		return -1;
	}

	// the parts between the operator's occurrences outside parentheses; none may be empty
	List<List<String>> split(List<String> tokens, String operator) throws UnsupportedSpecException {
		// The parts are subList views of the input; an empty part, as in "a && && b", fails.
		ArrayList<List<String>> parts = new ArrayList<List<String>>();
		int at = indexAtTop(tokens, operator);
		while (at >= 0) {
			parts.add(tokens.subList(0, at));
			tokens = tokens.subList(at + 1, tokens.size());
			at = indexAtTop(tokens, operator);
		}
		parts.add(tokens);
		for (List<String> part : parts)
			if (part.isEmpty())
				fail("an operand of " + operator + " is missing");
		return parts;
	}
}
