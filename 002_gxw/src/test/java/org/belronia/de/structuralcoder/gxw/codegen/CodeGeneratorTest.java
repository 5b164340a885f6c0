/*
 * Builds the controller for the all.gxw resource and runs CodeGenerator through an anonymous
 * subclass that overrides nothing, capturing what it prints. The test checks that every global
 * port, actor and wire of the controller appears in that output.
 */
package org.belronia.de.structuralcoder.gxw.codegen;

import static org.belronia.de.structuralcoder.gxw.TestSupport.printed;
import static org.belronia.de.structuralcoder.gxw.TestSupport.resource;
import static org.junit.Assert.assertTrue;

import org.belronia.de.structuralcoder.gxw.engine.ConstraintBuilder;
import org.belronia.de.structuralcoder.gxw.sdf.Actor;
import org.belronia.de.structuralcoder.gxw.sdf.Wire;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodeGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void subclassPrintsEveryPortActorWireAndMonitor() throws Exception {
		GXWspec prob = new GXWspec(resource("all.gxw", folder.getRoot()));
		ConstraintBuilder builder = new ConstraintBuilder(prob);
		builder.produceConstraint();
		// The empty anonymous body means the output comes from CodeGenerator's own methods only.
		String out = printed(() -> new CodeGenerator(prob) {
		}.generateModelDescription(builder.ctrlBuilder.sdfCtrl));
		assertTrue(out.contains("Declare Global-Input-Port: GIa") && out.contains("Declare Global-Output-Port: GOs"));
		for (Actor actor : builder.ctrlBuilder.sdfCtrl.getActors())
			assertTrue(actor.getName(), out.contains(": " + actor.getName() + "\n"));
		for (Wire wire : builder.ctrlBuilder.sdfCtrl.getWires())
			assertTrue(out.contains("Create wire: " + wire.getSourcePort() + "--> " + wire.getDestPort()));
		// The monitor block for event0 follows the actor list after blank lines. Its "first 2
		// output to FALSE" matches the monitor's two X operators.
		assertTrue(out.contains("Initiate specific actor (function definition see later): event0\n\n\n\n"
				+ "Synthesizing property monitor in0 && X in1, with first 2 output to FALSE\nSTART FUNCTION_BLOCK"));
	}
}
