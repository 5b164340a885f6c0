package org.belronia.de.structuralcoder.gxw.twoqbf;

import java.util.ArrayList;

/**
 * A 2QBF in QDIMACS: one universal block (the unknown parameters of the resolution blocks), one
 * existential block, and the matrix in CNF.
 */
public class TwoQBFConstraint {
	// the QDIMACS text
	public StringBuffer constraint = new StringBuffer("");

	// cnfVarList.get(n) is the name of variable n; index 0 holds a placeholder
	public ArrayList<String> cnfVarList = new ArrayList<String>();
}
