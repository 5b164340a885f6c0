/*
 * Reads specs from temporary files and checks the parsed declarations, the realizability claim and
 * the sub-specification built for each formula form. Any formula or declaration outside the
 * supported forms must throw UnsupportedSpecException, and for formulas the message must name the
 * line. Triggers and releases print as a list of conjunctions, one inner list per disjunct.
 */
package org.belronia.de.structuralcoder.gxw.spec;

import static org.belronia.de.structuralcoder.gxw.TestSupport.spec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.belronia.de.structuralcoder.gxw.exception.UnsupportedSpecException;
import org.belronia.de.structuralcoder.gxw.sdf.HighLevelCtrlActor.CtrlType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GXWspecTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	GXWspec read(String... lines) throws Exception {
		return new GXWspec(spec(folder.getRoot(), lines));
	}

	@Test
	public void readsDeclarationsClaimAndTheFourForms() throws Exception {
		// The comment line and the blank line are skipped. UNREALIZABLE is the claim line.
		GXWspec prob = read("# comment", "", "INPUT a, b_1", "OUTPUT y, z", "UNREALIZABLE",
				"G ((!a && X a) -> X (y W (b_1 || X a)))", "G (((a) || (b_1 && X X a)) -> X X y && !z)",
				"G (a <-> !y)", "(z W !b_1)");
		assertArrayEquals(new String[] { "a", "b_1" }, prob.inputVars);
		assertArrayEquals(new String[] { "y", "z" }, prob.outputVars);
		// The UNREALIZABLE claim is stored as NO_SOLUTION_2QBF.
		assertEquals(GXWspec.NO_SOLUTION_2QBF, prob.realizable);
		assertEquals("G (a <-> !y)", prob.LTLspecs.get(2));

		SubSpecification trub = prob.subSpecs.get(0);
		assertEquals(CtrlType.TrUB, trub.type);
		// numberOfX is 1 here. It is 2 in the next formula, whose trigger holds X X a.
		assertEquals(1, trub.numberOfX);
		assertEquals("[[!a, X a]]", trub.trigger.toString());
		// The release b_1 || X a splits into two disjuncts.
		assertEquals("[[b_1], [X a]]", trub.release.toString());
		assertEquals(Arrays.asList("y"), trub.outputVars);

		SubSpecification iftb = prob.subSpecs.get(1);
		assertEquals(CtrlType.IfTB, iftb.type);
		assertEquals(2, iftb.numberOfX);
		assertEquals("[[a], [b_1, X X a]]", iftb.trigger.toString());
		// A conjunction of outputs is stored as a list of literals, with negation kept.
		assertEquals(Arrays.asList("y", "!z"), iftb.outputVars);

		assertEquals(CtrlType.Iff, prob.subSpecs.get(2).type);
		assertEquals(Arrays.asList("!y"), prob.subSpecs.get(2).outputVars);
		SubSpecification inub = prob.subSpecs.get(3);
		assertEquals(CtrlType.InUB, inub.type);
		// A formula without G has no trigger.
		assertTrue(inub.trigger.isEmpty());
		assertEquals("[[!b_1]]", inub.release.toString());
		// A spec with no claim line reads as 0.
		assertEquals(0, read("INPUT a", "OUTPUT y", "G (a -> y)").realizable);
	}

	@Test
	public void refusesWhatIsOutsideTheForms() throws Exception {
		String[] refused = { "G (a -> y", "G (a -> q)", "G (a -> X)", "G a -> y", "G (a -> y -> y)",
				"G ((a || b) && a -> y)", "G (a -> y || z)", "G (a -> b)", "G (X a -> y)", "G (a <-> (y W b))",
				"G (a -> X y W b)", "G (a -> X (a && b))", "y W", "G (a $ b -> y)", "G (a -> (y W (b W a)))" };
		for (String formula : refused) {
			try {
				read("INPUT a, b", "OUTPUT y, z", formula);
				fail(formula);
			} catch (UnsupportedSpecException ex) {
				assertTrue(ex.getMessage(), ex.getMessage().contains("line 3: " + formula));
			}
		}
		// A repeated input, an input named X and a missing OUTPUT line are refused too.
		for (String[] lines : new String[][] { { "INPUT a, a", "OUTPUT y" }, { "INPUT a, X", "OUTPUT y" }, { "INPUT a" } }) {
			try {
				read(lines);
				fail(Arrays.toString(lines));
			} catch (UnsupportedSpecException ex) {
			}
		}
	}
}
