/*
 * Tests a two-level QBF solver end to end: each case writes QDIMACS lines to a temporary file,
 * runs the solver on that path and compares the trimmed printed output with the expected verdict.
 */
package org.belronia.de.structuralcoder.gxw.twoqbf;

import static org.belronia.de.structuralcoder.gxw.TestSupport.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TwoQBFTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each argument becomes one line of the file, and the rule gives every test a fresh folder.
	 */
	String solve(String... qdimacs) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(qdimacs));
		return printed(() -> new TwoQBF().run(new String[] { file.getPath() })).trim();
	}

	/**
	 * The clause "3 -2" is split over two lines, so this case also relies on a clause ending only
	 * at 0.
	 */
	@Test
	public void findsTheOnlyRefutingAssignment() throws Exception {
		// with 1 true and 3 false, 2 must be both true and false
		assertEquals("UNSAT for the following universal variable assignment: 1,-3",
				solve("c only 1,-3 refutes", "p cnf 3 2", "a 1 3 0", "e 2 0", "-1 2 0", "3", "-2 0"));
	}

	@Test
	public void noAssignmentRefutes() throws Exception {
		// Here 1 true forces 2 false through "-1 -2", and 1 false forces 2 true through "1 2".
		assertEquals("SAT for every universal variable assignment", solve("p cnf 2 2", "a 1 0", "e 2 0", "1 2 0", "-1 -2 0"));
		assertEquals("SAT for every universal variable assignment", solve("p cnf 2 1", "a 1 0", "e 2 0", "2 0"));
	}

	@Test
	public void emptyClauseRefutesEveryAssignment() throws Exception {
		String result = solve("p cnf 2 2", "a 1 0", "e 2 0", "1 2 0", "0");
		// An empty clause fails under every assignment, so either sign of 1 may be reported.
		assertTrue(result, result.matches("UNSAT for the following universal variable assignment: -?1"));
	}
}
