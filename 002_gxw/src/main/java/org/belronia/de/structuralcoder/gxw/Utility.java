package org.belronia.de.structuralcoder.gxw;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belronia.de.structuralcoder.gxw.exception.UnsupportedSpecException;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;

public class Utility {

	/**
	 * Names of the variables inside a generic event monitor, in order of first appearance; the
	 * Ptolemy monitor names its ports after them. A monitor over more variables is not supported.
	 */
	public static String[] variableReplacement = { "in0", "in1", "in2", "in3", "in4", "in5", "in6", "in7", "in8",
			"in9", "in10", "in11", "in12", "in13", "in14", "in15" };

	/**
	 * Words are runs of letters, digits and underscores, so the X in "X_1" or "inX" is not an X
	 * operator, and renaming touches whole names only.
	 */
	static Pattern WORD = Pattern.compile("[A-Za-z0-9_]+");

	/**
	 * The largest number of X applied in a row, e.g. "X X in0" gives 2, "!in0 && X in0" gives 1 and
	 * "in0" gives 0. Only a whole word X counts, so variable names keep their own letters.
	 */
	public static int getMaxNumConsecutiveX(String formula) {
		int max = 0;
		int current = 0;
		Matcher m = WORD.matcher(formula);
		while (m.find()) {
			// Text that is not a word, such as "!" or "&&", does not break a run, so "X !X in0"
			// gives 2; any other word resets it.
			if (m.group().equals("X")) {
				current++;
				max = Math.max(max, current);
			} else {
				current = 0;
			}
		}
		return max;
	}

	/**
	 * Writes a spec made of size copies of the input spec; copy c renames every variable v to v_c.
	 * The copies share no variable, so the result is realizable exactly when the input is.
	 */
	public static void createSyntheticBenchmark(String inputFilePath, String outputFilePath, int size)
			throws IOException, UnsupportedSpecException {
		GXWspec prob = new GXWspec(new File(inputFilePath));
		// Only declared names get the copy suffix; G, X, W and any other word stay as they are.
		HashSet<String> variables = new HashSet<String>();
		for (String var : prob.inputVars)
			variables.add(var);
		for (String var : prob.outputVars)
			variables.add(var);

		ArrayList<String> inputs = new ArrayList<String>();
		ArrayList<String> outputs = new ArrayList<String>();
		StringBuilder formulas = new StringBuilder();
		// For example, size 2 and input a give the inputs "a_0, a_1".
		for (int c = 0; c < size; c++) {
			for (String var : prob.inputVars)
				inputs.add(var + "_" + c);
			for (String var : prob.outputVars)
				outputs.add(var + "_" + c);
			for (String formula : prob.LTLspecs) {
				StringBuffer renamed = new StringBuffer();
				Matcher m = WORD.matcher(formula);
				while (m.find()) {
					// Names only hold [A-Za-z0-9_], so the replacement never contains "$" or "\",
					// which appendReplacement would read specially.
					m.appendReplacement(renamed, variables.contains(m.group()) ? m.group() + "_" + c : m.group());
				}
				m.appendTail(renamed);
				formulas.append(renamed + "\n");
			}
		}

		PrintWriter writer = new PrintWriter(outputFilePath, "UTF-8");
		writer.println("# synthetic benchmark: " + size + " copies of " + inputFilePath);
		writer.println("INPUT " + String.join(", ", inputs));
		writer.println("OUTPUT " + String.join(", ", outputs));
		// A spec without a verdict line gives a benchmark without one, so the result is not
		// checked either.
		if (prob.realizable == GXWspec.REALIZABLE)
			writer.println("REALIZABLE");
		else if (prob.realizable == GXWspec.NO_SOLUTION_2QBF)
			writer.println("UNREALIZABLE");
		writer.print(formulas);
		writer.close();
	}
}
