package org.belronia.de.structuralcoder.gxw.twoqbf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.sat4j.core.VecInt;
import org.sat4j.minisat.SolverFactory;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;
import org.sat4j.specs.IVecInt;

/**
 * The native 2QBF solver on SAT4J. For a QDIMACS file "a U 0 e E 0 matrix" it looks for an
 * assignment of the universal variables U under which the matrix is unsatisfiable, and prints
 * one result line: "UNSAT for the following universal variable assignment: 3,-5" if there is
 * one, "SAT for every universal variable assignment" otherwise.
 */
public class TwoQBF {

	public void run(String[] args) throws Exception {
		ArrayList<Integer> universal = new ArrayList<Integer>();
		ArrayList<int[]> clauses = new ArrayList<int[]>();
		int numberOfVariables = 0;
		ArrayList<Integer> clause = new ArrayList<Integer>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		try {
			String line = br.readLine();
			while (line != null) {
				String[] words = line.trim().split("\\s+");
				if (words[0].equals("p")) {
					// In "p cnf V C" the third word is the number of variables.
					numberOfVariables = Integer.parseInt(words[2]);
				} else if (words[0].equals("a")) {
					for (int i = 1; i < words.length && !words[i].equals("0"); i++) {
						universal.add(Integer.parseInt(words[i]));
					}
				} else if (!words[0].equals("c") && !words[0].equals("e") && !words[0].isEmpty()) {
					// a clause ends with 0 and may run over several lines
					for (String word : words) {
						int literal = Integer.parseInt(word);
						if (literal == 0) {
							int[] c = new int[clause.size()];
							for (int i = 0; i < c.length; i++)
								c[i] = clause.get(i);
							clauses.add(c);
							clause.clear();
						} else {
							clause.add(literal);
						}
					}
				}
				line = br.readLine();
			}
		} finally {
			br.close();
		}

		// the matrix; an empty clause (or a contradiction among units) makes it unsatisfiable
		ISolver matrix = SolverFactory.newDefault();
		matrix.newVar(numberOfVariables);
		boolean matrixUnsat = false;
		try {
			for (int[] c : clauses) {
				if (c.length == 0)
					throw new ContradictionException("empty clause");
				matrix.addClause(new VecInt(c));
			}
		} catch (ContradictionException ex) {
			matrixUnsat = true;
		}

		// the guesses of the universal variables, narrowed by every model of the matrix
		ISolver guess = SolverFactory.newDefault();
		guess.newVar(numberOfVariables);
		HashSet<Integer> universalSet = new HashSet<Integer>(universal);
		while (guess.isSatisfiable()) {
			int[] assignment = new int[universal.size()];
			for (int i = 0; i < assignment.length; i++) {
				assignment[i] = guess.model(universal.get(i)) ? universal.get(i) : -universal.get(i);
			}
			// The guess is passed as assumptions, so the matrix itself stays unchanged.
			if (matrixUnsat || !matrix.isSatisfiable(new VecInt(assignment))) {
				StringBuilder result = new StringBuilder();
				for (int literal : assignment) {
					result.append(result.length() > 0 ? "," : "").append(literal);
				}
				System.out.println("UNSAT for the following universal variable assignment: " + result);
				return;
			}
			boolean[] model = modelLeavingFewClauses(matrix, numberOfVariables, assignment, clauses, universalSet);
			// with the existential part of the model fixed, the clauses it leaves are over universal
			// variables only; every guess that satisfies all of them is refuted by the same model
			VecInt refuted = new VecInt();
			for (int[] c : clauses) {
				if (isLeft(c, model, universalSet)) {
					// the guess must violate this clause
					int violated = guess.nextFreeVarId(true);
					for (int literal : c) {
						if (universalSet.contains(Math.abs(literal)))
							guess.addClause(new VecInt(new int[] { -violated, -literal }));
					}
					refuted.push(violated);
				}
			}
			// No clause is left, so the existential part satisfies the matrix under every guess.
			if (refuted.isEmpty())
				break;
			guess.addClause(refuted);
		}
		System.out.println("SAT for every universal variable assignment");
	}

	/**
	 * A model of the matrix under the guess that leaves few clauses, since it then refutes more
	 * guesses: the solver is asked for one whose existential part also satisfies the clauses left
	 * so far, and the clauses that make the ask fail are dropped from it.
	 */
	static boolean[] modelLeavingFewClauses(ISolver matrix, int numberOfVariables, int[] assignment,
			ArrayList<int[]> clauses, HashSet<Integer> universal) throws Exception {
		boolean[] model = modelOf(matrix, numberOfVariables);
		VecInt assumptions = new VecInt(assignment);
		// Each clause is asked at most once per call. Selector clauses remain in the matrix, but a
		// selector that is not assumed can be false, so they constrain nothing later.
		HashSet<int[]> asked = new HashSet<int[]>();
		HashSet<Integer> ask = new HashSet<Integer>();
		while (true) {
			for (int[] c : clauses) {
				if (!isLeft(c, model, universal) || !asked.add(c))
					continue;
				VecInt existential = new VecInt();
				for (int literal : c) {
					if (!universal.contains(Math.abs(literal)))
						existential.push(literal);
				}
				// A clause with only universal literals cannot be satisfied by the existential
				// part, so it is never asked.
				if (!existential.isEmpty()) {
					int selector = matrix.nextFreeVarId(true);
					existential.push(-selector);
					matrix.addClause(existential);
					ask.add(selector);
				}
			}
			if (ask.isEmpty())
				break;
			while (!ask.isEmpty()) {
				VecInt attempt = new VecInt();
				// The guess and every selector accepted so far are kept.
				assumptions.copyTo(attempt);
				for (int selector : ask)
					attempt.push(selector);
				// The new model may leave new clauses, which the outer loop then asks for.
				if (matrix.isSatisfiable(attempt)) {
					assumptions = attempt;
					model = modelOf(matrix, numberOfVariables);
					ask.clear();
				} else {
						// the selectors in the failed ask's explanation are dropped, at least one
					int before = ask.size();
					IVecInt explanation = matrix.unsatExplanation();
					for (int i = 0; explanation != null && i < explanation.size(); i++)
						ask.remove(Math.abs(explanation.get(i)));
					// When the explanation names none of the asked selectors, one is dropped
					// anyway so the loop ends.
					if (ask.size() == before)
						ask.remove(ask.iterator().next());
				}
			}
		}
		return model;
	}

	static boolean[] modelOf(ISolver solver, int numberOfVariables) {
		// Index 0 is unused, so variables index the array directly.
		boolean[] model = new boolean[numberOfVariables + 1];
		for (int v = 1; v <= numberOfVariables; v++)
			model[v] = solver.model(v);
		return model;
	}

	// true when no existential literal of the clause holds in the model
	static boolean isLeft(int[] clause, boolean[] model, HashSet<Integer> universal) {
		// Universal literals are ignored, so a clause with only universal literals is always left.
		for (int literal : clause) {
			if (!universal.contains(Math.abs(literal)) && model[Math.abs(literal)] == literal > 0)
				return false;
		}
		return true;
	}
}
