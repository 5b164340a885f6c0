package org.belronia.de.structuralcoder.gxw.spec;

import java.util.ArrayList;

import org.belronia.de.structuralcoder.gxw.sdf.HighLevelCtrlActor;

/**
 * One parsed formula of a GXW spec. A condition is a disjunction of conjunctions of items, each
 * item written as in "X X !v": its X operators, then a literal.
 */
public class SubSpecification {
	// the form of the formula, named after the control actor it becomes
	public HighLevelCtrlActor.CtrlType type;

	// T of G (T -> X^k L), G (T <-> X^k L) and G (T -> X^k (L W R)); empty for (L W R)
	public ArrayList<ArrayList<String>> trigger = new ArrayList<ArrayList<String>>();

	// R of the two W forms; empty otherwise
	public ArrayList<ArrayList<String>> release = new ArrayList<ArrayList<String>>();

	// k, the number of X between the trigger and the outputs
	public int numberOfX = 0;

	// the output literals the formula drives, "o" or "!o"
	public ArrayList<String> outputVars = new ArrayList<String>();
}
