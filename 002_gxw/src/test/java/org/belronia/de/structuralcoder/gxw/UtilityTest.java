/*
 * Checks the longest run of X operators counted by Utility. Also checks the synthetic benchmark
 * job, whose scaled spec must keep the original verdict.
 */
package org.belronia.de.structuralcoder.gxw;

import static org.belronia.de.structuralcoder.gxw.TestSupport.example;
import static org.belronia.de.structuralcoder.gxw.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void maxNumConsecutiveX() {
		assertEquals(2, Utility.getMaxNumConsecutiveX("X X in0"));
		assertEquals(1, Utility.getMaxNumConsecutiveX("!in0 && X in0"));
		assertEquals(0, Utility.getMaxNumConsecutiveX("in0"));
		// The expected 3 shows that a parenthesis does not break a run of X, and that Xa is read
		// as a name, not an operator.
		assertEquals(3, Utility.getMaxNumConsecutiveX("X in1 && X (X X Xa)"));
	}

	@Test
	public void syntheticBenchmarkKeepsTheVerdict() throws Exception {
		File bench = new File(folder.getRoot(), "bench.gxw");
		String out = run("-i", example("resolution.gxw"), "-bg", "x", "-s", "3", "-o", bench.getPath());
		assertTrue(out.contains("Synthetic benchmark " + bench.getPath() + " generated"));
		GXWspec prob = new GXWspec(bench);
		// With -s 3 the resolution example yields nine formulas and six inputs, with names
		// suffixed _0 to _2.
		assertEquals(9, prob.LTLspecs.size());
		assertEquals("G (!y_2 -> z_2)", prob.LTLspecs.get(7));
		assertEquals(6, prob.inputVars.length);
		assertEquals(GXWspec.REALIZABLE, prob.realizable);
		out = run("-i", bench.getPath());
		assertTrue(out.contains("Resy_0.A := true") && out.contains("Resy_1.A := true") && out.contains("Resy_2.A := true"));

		// A scaled conflicting spec must stay unrealizable.
		run("-i", example("conflict.gxw"), "-bg", "x", "-s", "2", "-o", bench.getPath());
		assertTrue(run("-i", bench.getPath()).contains("Parameter assignment for resolution blocks unavailable"));
	}
}
