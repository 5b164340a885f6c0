/*
 * Drives GXWEngine.main with command-line arguments through TestSupport.run, then checks the
 * captured console text or the file written with -o. The examples are read from ../examples
 * relative to the working directory, so the tests expect to run from the module folder. Each test
 * builds its own arguments. Files a test writes go into its TemporaryFolder, which JUnit deletes
 * afterwards.
 */
package org.belronia.de.structuralcoder.gxw;

import static org.belronia.de.structuralcoder.gxw.TestSupport.example;
import static org.belronia.de.structuralcoder.gxw.TestSupport.run;
import static org.belronia.de.structuralcoder.gxw.TestSupport.spec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line jobs, through GXWEngine.main.
 */
public class GXWEngineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void lustreToConsoleDefinesEveryNodeAndLocalItUses() throws Exception {
		String out = run("-i", example("motor.gxw"));
		assertTrue(out, out.contains("Parameter assignment for resolution blocks found!"));
		assertTrue(out.contains("Resmotor.A := false") && out.contains("Resalarm.A := false"));
		// The controller node is printed after the helper nodes. Locals and equations are cut out
		// of this tail, so the checks rely on var, let and tel appearing in that order after the
		// node header.
		String program = out.substring(out.indexOf("node GXWcontroller"));
		assertTrue(program.contains("\tGOmotor = Resmotor;\n") && program.contains("\tGOalarm = Resalarm;\n"));

		// every name in the equations is a declared node, local, input or output
		HashSet<String> declared = new HashSet<String>();
		// Collects every node name in the whole output, so helper nodes such as Res1 count as
		// declared names in the equations.
		Matcher nodes = Pattern.compile("node (\\w+)").matcher(out);
		while (nodes.find())
			declared.add(nodes.group(1));
		String locals = program.substring(program.indexOf("var"), program.indexOf("let"));
		String equations = program.substring(program.indexOf("let") + 3, program.indexOf("tel"));
		// Every identifier before let in the controller counts as declared: the node name, its
		// ports, its locals and the type bool.
		Matcher names = Pattern.compile("[A-Za-z_]\\w*").matcher(program.substring(0, program.indexOf("let")));
		while (names.find())
			declared.add(names.group());
		// Lustre operators and constants that are written as words.
		declared.addAll(Arrays.asList("not", "and", "or", "true", "false"));
		names = Pattern.compile("[A-Za-z_]\\w*").matcher(equations);
		// The assertion message is the identifier itself, so a failure names the undeclared word.
		while (names.find())
			assertTrue(names.group(), declared.contains(names.group()));
		for (String block : new String[] { "TrUB", "IfTB", "RisingEdge", "TernaryNot", "Res1", "Res2" })
			assertTrue(block, out.contains("node " + block + " ("));
		assertTrue(locals.contains("Ctrl_0") && locals.contains("event0"));
	}

	@Test
	public void lustreToFile() throws Exception {
		File output = new File(folder.getRoot(), "out.lus");
		run("-i", example("motor.gxw"), "-o", output.getPath());
		String program = new String(Files.readAllBytes(output.toPath()), "UTF-8");
		assertTrue(program.contains("node GXWcontroller(GIstart, GIstop, GIfault : bool) returns (GOmotor, GOalarm: bool);"));
	}

	@Test
	public void pseudocodeToConsole() throws Exception {
		String out = run("-i", example("motor.gxw"), "-f", "pseudocode");
		assertTrue(out.contains("Controller in Pseudo-code"));
		assertTrue(out.contains("Initiate rising edge function block, named: event0"));
		assertTrue(out.contains("Create wire: Resmotor.output--> GOmotor"));
	}

	@Test
	public void folderSynthesizesEveryFile() throws Exception {
		String out = run("-i", new File("../examples").getPath());
		// Splitting on the marker gives one more piece than there are occurrences, so three
		// analysed files give four pieces.
		assertEquals(3, out.split("Analyze spec in file").length - 1);
		assertTrue(out.contains("Resy.A := true"));
		assertTrue(out.contains("Parameter assignment for resolution blocks unavailable"));
	}

	@Test
	public void traceabilityReportListsSpecsAndActors() throws Exception {
		String out = run("-i", example("motor.gxw"), "-t", "true");
		assertTrue(out.contains("Part 1: List of all specifications with their indices"));
		// Specs are indexed from 0, in file order.
		assertTrue(out.contains("2: G (fault -> !motor)"));
		assertTrue(out.contains("Ctrl_0 associated specs: [0]"));
		assertTrue(out.contains("Not_2motor associated specs: [2]"));
		assertTrue(out.contains("Resmotor associated specs: [0, 2]"));
		// With -t false, no report is printed.
		assertFalse(run("-i", example("motor.gxw"), "-t", "false").contains("Part 1"));
	}

	@Test
	public void usageAndMissingInput() throws Exception {
		assertTrue(run().contains("usage: java -jar StructuralCoder.jar"));
		assertTrue(run("-i", "no/such/file").contains("ERROR [StructuralCoder]: The specified file / folder does not exist"));
	}

	@Test
	public void verdictAgainstTheSpecsClaim() throws Exception {
		String out = run("-i", example("conflict.gxw"));
		assertTrue(out.contains("Parameter assignment for resolution blocks unavailable"));
		assertFalse(out.contains("GXWcontroller"));

		// The spec claims to be realizable, but whenever a holds, y must be both true and false.
		File claimsRealizable = spec(folder.getRoot(), "INPUT a", "OUTPUT y", "REALIZABLE", "G (a -> y)", "G (a -> !y)");
		assertTrue(run("-i", claimsRealizable.getPath()).contains(
				"Inconsistent result between synthesis and spec (the spec should be realizable): " + claimsRealizable.getName()));
		// The spec claims to be unrealizable, yet a single implication has a solution.
		File claimsUnrealizable = spec(folder.getRoot(), "INPUT a", "OUTPUT y", "UNREALIZABLE", "G (a -> y)");
		assertTrue(run("-i", claimsUnrealizable.getPath()).contains("(the spec should be not realizable)"));
	}
}
