/*
 * Generates Ptolemy MoML three ways: from the examples through the command line, from the front
 * end, and from the all.gxw controller. Each model is checked with assertWellLinked, plus the text
 * of selected entities, guards and links. assertModelOfAll is public and static, so the same
 * checks can be applied to any model generated from all.gxw.
 */
package org.belronia.de.structuralcoder.gxw.codegen;

import static org.belronia.de.structuralcoder.gxw.TestSupport.assertWellLinked;
import static org.belronia.de.structuralcoder.gxw.TestSupport.example;
import static org.belronia.de.structuralcoder.gxw.TestSupport.resource;
import static org.belronia.de.structuralcoder.gxw.TestSupport.run;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.belronia.de.structuralcoder.gxw.PtolemyFrontEnd;
import org.belronia.de.structuralcoder.gxw.engine.ConstraintBuilder;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PtolemyModelGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void examplesToWellLinkedModels() throws Exception {
		// Each example is written to its own file named after it, so the motor model can be read
		// back afterwards.
		for (String name : new String[] { "motor.gxw", "conflict.gxw", "resolution.gxw" }) {
			File output = new File(folder.getRoot(), name + ".xml");
			run("-i", example(name), "-f", "ptolemy", "-o", output.getPath());
			assertWellLinked(new String(Files.readAllBytes(output.toPath()), "UTF-8"));
		}
		String model = new String(Files.readAllBytes(new File(folder.getRoot(), "motor.gxw.xml").toPath()), "UTF-8");
		// The output begins directly with the composite entity, with nothing written before it.
		assertTrue(model.startsWith("<entity name=\"Controller\" class=\"ptolemy.actor.TypedCompositeActor\">"));
		for (String entity : new String[] { "Resmotor", "Resalarm", "Ctrl_0", "Ctrl_1", "Ctrl_2", "Not_2motor", "event0" })
			assertTrue(entity, model.contains("<entity name=\"" + entity + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">"));
	}

	@Test
	public void frontEndReturnsTheModel() throws Exception {
		// synthesize returns the model as a string rather than writing it to a file.
		String model = new PtolemyFrontEnd().synthesize(new File(example("resolution.gxw")));
		assertWellLinked(model);
		// Matches the Resy.A := true that the console reports for this example.
		assertTrue(model.contains("<property name=\"A\" class=\"ptolemy.data.expr.Parameter\" value=\"true\">"));
	}

	// the blocks of every kind, the Res and the monitor history as the Lustre nodes read them
	public static void assertModelOfAll(String model) throws Exception {
		assertWellLinked(model);
		// The XML escapes && as &amp;&amp;. The guard tests input0 and input1 against 0, and is
		// followed by output actions that begin with output = false.
		assertTrue(model.contains("&amp;&amp; (input0 == 0 || input1 == 0 )\">\n                </property>\n  "
				+ "<property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = false"));
		// event0 is in0 && X in1 seen two steps late: in0 from two firings ago, in1 from one
		assertTrue(model.contains("(in0_0 &amp;&amp; in1_1)"));
		assertTrue(model.contains("<entity name=\"PhaseAdj_0\" class=\"ptolemy.domains.modal.kernel.FSMActor\">"));
		// Ress has no input ports in the controller, yet the model links its input0, so the entity
		// must declare that port for assertWellLinked to pass.
		assertTrue(model.contains("<link port=\"Ress.input0\" relation=\"relationPorta\"/>"));
	}

	@Test
	public void everyKindOfBlockIsWellLinked() throws Exception {
		GXWspec prob = new GXWspec(resource("all.gxw", folder.getRoot()));
		ConstraintBuilder builder = new ConstraintBuilder(prob);
		builder.produceConstraint();
		assertModelOfAll(new PtolemyModelGenerator(prob).generateModelDescription(builder.ctrlBuilder.sdfCtrl));
	}
}
