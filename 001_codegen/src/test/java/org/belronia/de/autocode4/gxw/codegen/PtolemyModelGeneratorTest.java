/*
 * Loads the all.gxw resource against the temporary folder's root, builds its controller and 2QBF,
 * then checks the Ptolemy model generated from that controller with the assertion of the
 * structuralcoder test class of the same name.
 */
package org.belronia.de.autocode4.gxw.codegen;

import static org.belronia.de.structuralcoder.gxw.TestSupport.resource;

import org.belronia.de.structuralcoder.gxw.engine.ConstraintBuilder;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PtolemyModelGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void everyKindOfBlockIsWellLinked() throws Exception {
		GXWspec prob = new GXWspec(resource("all.gxw", folder.getRoot()));
		ConstraintBuilder builder = new ConstraintBuilder(prob);
		// This call is what fills ctrlBuilder.sdfCtrl, so it must run before the model is
		// generated.
		builder.produceConstraint();
		org.belronia.de.structuralcoder.gxw.codegen.PtolemyModelGeneratorTest
				.assertModelOfAll(new PtolemyModelGenerator(prob).generateModelDescription(builder.ctrlBuilder.sdfCtrl));
	}
}
