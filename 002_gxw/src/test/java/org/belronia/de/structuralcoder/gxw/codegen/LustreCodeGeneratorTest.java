/*
 * Runs the Lustre generator twice. On the all.gxw controller it checks the monitor equation. On a
 * broken controller it checks that a failed run hands System.out back.
 */
package org.belronia.de.structuralcoder.gxw.codegen;

import static org.belronia.de.structuralcoder.gxw.TestSupport.resource;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintStream;

import org.belronia.de.structuralcoder.gxw.engine.ConstraintBuilder;
import org.belronia.de.structuralcoder.gxw.sdf.Actor;
import org.belronia.de.structuralcoder.gxw.sdf.SDFctrl;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LustreCodeGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void monitorIsFalseUntilItsWholeHistoryIsDefined() throws Exception {
		GXWspec prob = new GXWspec(resource("all.gxw", folder.getRoot()));
		ConstraintBuilder builder = new ConstraintBuilder(prob);
		builder.produceConstraint();
		String program = new LustreCodeGenerator(prob).generateModelDescription(builder.ctrlBuilder.sdfCtrl);
		// event0 is in0 && X in1 seen two steps late: false at instants 0 and 1
		assertTrue(program, program.contains("\toutput =  false -> if pre(true -> pre(false)) then false else pre(pre(in0)) and pre(in1);"));
	}

	@Test
	public void failedGenerationGivesTheConsoleBack() throws Exception {
		// A plain Actor of Event type, together with a null spec, makes generation throw.
		SDFctrl sdfCtrl = new SDFctrl();
		sdfCtrl.getActors().add(new Actor("unknown", Actor.ActorType.Event));
		PrintStream console = System.out;
		try {
			new LustreCodeGenerator(null).generateModelDescription(sdfCtrl);
			// fail throws an AssertionError, which catch Exception does not catch, so a run that
			// does not throw fails the test.
			fail();
		} catch (Exception e) {
			// An identity check: the generator must restore the very stream it replaced.
			assertSame(console, System.out);
		}
	}
}
