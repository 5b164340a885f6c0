package org.belronia.de.structuralcoder.gxw.engine;

import static org.belronia.de.structuralcoder.gxw.TestSupport.example;
import static org.belronia.de.structuralcoder.gxw.TestSupport.printed;
import static org.belronia.de.structuralcoder.gxw.TestSupport.resource;
import static org.belronia.de.structuralcoder.gxw.TestSupport.run;
import static org.belronia.de.structuralcoder.gxw.TestSupport.spec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.belronia.de.structuralcoder.gxw.exception.UnsupportedSpecException;
import org.belronia.de.structuralcoder.gxw.sdf.Actor;
import org.belronia.de.structuralcoder.gxw.sdf.EventActor;
import org.belronia.de.structuralcoder.gxw.sdf.HighLevelCtrlActor;
import org.belronia.de.structuralcoder.gxw.sdf.InVaAdjActor;
import org.belronia.de.structuralcoder.gxw.sdf.LogicGateActor;
import org.belronia.de.structuralcoder.gxw.sdf.ResActor;
import org.belronia.de.structuralcoder.gxw.sdf.Wire;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.belronia.de.structuralcoder.gxw.twoqbf.TwoQBF;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConstraintBuilderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * produceConstraint fills both ctrlBuilder.sdfCtrl and qbfCstr, and the tests read both.
	 */
	ConstraintBuilder build(File file) throws Exception {
		ConstraintBuilder builder = new ConstraintBuilder(new GXWspec(file));
		builder.produceConstraint();
		return builder;
	}

	@Test
	public void everyFormAndConditionBecomesItsActorsAndWires() throws Exception {
		ConstraintBuilder builder = build(resource("all.gxw", folder.getRoot()));
		HashMap<String, String> actors = new HashMap<String, String>();
		HashMap<String, Actor> actorNamed = new HashMap<String, Actor>();
		for (Actor actor : builder.ctrlBuilder.sdfCtrl.getActors()) {
			// The label is the refined type for gates, controllers and monitors, otherwise the
			// actor type, followed by the formula indices, for example "Not[1, 5]".
			String kind = actor instanceof HighLevelCtrlActor ? ((HighLevelCtrlActor) actor).getcType().name()
					: actor instanceof LogicGateActor ? ((LogicGateActor) actor).getgType().name()
							: actor instanceof EventActor ? ((EventActor) actor).getStructure().name() : actor.getaType().name();
			actors.put(actor.getName(), kind + actor.getAssociatedSpec());
			// Actor names are assumed unique; a duplicate would overwrite an earlier entry.
			actorNamed.put(actor.getName(), actor);
		}
		ArrayList<String> wires = new ArrayList<String>();
		for (Wire wire : builder.ctrlBuilder.sdfCtrl.getWires())
			wires.add(wire.getSourcePort() + " -> " + wire.getDestPort());

		// 0: G ((a && X b) -> X X (y W (X c))): a monitor trigger, a phase-adjusted monitor release
		assertEquals("Complex[0]", actors.get("event0"));
		assertEquals("in0 && X in1", ((EventActor) actorNamed.get("event0")).getProperty());
		assertEquals(2, ((EventActor) actorNamed.get("event0")).getHighestNumberOfX());
		assertEquals(2, ((EventActor) actorNamed.get("event0")).getInputVarSize());
		assertEquals("TrUB[0]", actors.get("Ctrl_0"));
		assertEquals("InVaAdj[0]", actors.get("PhaseAdj_0"));
		assertEquals(1, ((InVaAdjActor) actorNamed.get("PhaseAdj_0")).getPhaseAdjustCount());
		for (String wire : new String[] { "GIa -> event0.in0", "GIb -> event0.in1", "event0.out -> Ctrl_0.input",
				"GIc -> release1.in0", "release1.out -> PhaseAdj_0.in", "event0.out -> PhaseAdj_0.set",
				"PhaseAdj_0.output -> Ctrl_0.release" })
			assertTrue(wire, wires.contains(wire));
		// 1: G (!a <-> z): a Not gate, reused by formula 5
		assertEquals("Not[1, 5]", actors.get("a"));
		assertEquals("Iff[1]", actors.get("Ctrl_1"));
		assertTrue(wires.contains("GIa -> LogicalNot_a.input") && wires.contains("LogicalNot_a -> Ctrl_1.input"));
		// 2: (w W (b && !c)): an And gate release
		assertEquals("InUB[2]", actors.get("Ctrl_2"));
		assertEquals("And[2]", actors.get("release2"));
		assertTrue(wires.contains("GIb -> release2.input") && wires.contains("LogicalNot_c -> release2.input")
				&& wires.contains("release2.output -> Ctrl_2.release"));
		// 3: G ((a && X !a) -> X !u): a falling edge and a TernaryNot
		assertEquals("FallingEdge[3]", actors.get("event3"));
		assertEquals("TernaryNot[3]", actors.get("Not_3u"));
		assertTrue(wires.contains("GIa -> event3.input") && wires.contains("Ctrl_3.output -> Not_3u.input")
				&& wires.contains("Not_3u.output -> Resu.input0"));
		// 4: G ((X a || (b && X c)) -> X v): one monitor per disjunct, joined by an Or gate
		assertEquals("Or[4]", actors.get("event4"));
		assertEquals("X in0", ((EventActor) actorNamed.get("event5")).getProperty());
		assertTrue(wires.contains("event5.out -> event4.input") && wires.contains("event6.out -> event4.input")
				&& wires.contains("event4.output -> Ctrl_4.input"));
		// 6 reuses the release of 0; 7 is a rising edge; 8 an Or of literals
		assertEquals("Complex[0, 6]", actors.get("release1"));
		assertTrue(wires.contains("release1.out -> PhaseAdj_6.in"));
		assertEquals("RisingEgde[7]", actors.get("event8"));
		assertTrue(wires.contains("GIb -> event9.input") && wires.contains("LogicalNot_c -> event9.input"));
		// The gate for !c serves both formula 2 and formula 8.
		assertEquals("Not[2, 8]", actors.get("c"));
		// one Res per output, in pin order, also for s that no formula drives
		assertEquals("Resolution[0, 5]", actors.get("Resy"));
		assertTrue(wires.contains("Ctrl_0.output -> Resy.input0") && wires.contains("Ctrl_5.output -> Resy.input1")
				&& wires.contains("Resy.output -> GOy"));
		// s is driven by no formula, so its Res block has no input ports, yet it still records a
		// as its first input variable.
		assertEquals(0, ((ResActor) actorNamed.get("Ress")).getNumberOfInputPorts());
		assertEquals("a", ((ResActor) actorNamed.get("Ress")).getFirstInputVariable());
		assertTrue(wires.contains("Ress.output -> GOs"));

		// the 2QBF: every Res.A universal, every variable named
		String qdimacs = builder.qbfCstr.constraint.toString();
		// The line after the "p cnf" header is the universal block: "a", the ids, then the closing
		// 0. So 8 tokens are 6 universal variables, and universal[1] is the first id.
		String[] universal = qdimacs.split("\n")[1].split(" ");
		assertEquals(8, universal.length);
		assertEquals("Resy.A", builder.qbfCstr.cnfVarList.get(Integer.parseInt(universal[1])));
		// The header's variable count leaves out the placeholder at index 0 of cnfVarList.
		assertTrue(qdimacs.startsWith("p cnf " + (builder.qbfCstr.cnfVarList.size() - 1) + " "));
	}

	@Test
	public void resolutionExampleNeedsResyTrue() throws Exception {
		String out = run("-i", example("resolution.gxw"));
		assertTrue(out, out.contains("Resy.A := true"));
	}

	// true when the 2QBF finds values of the Res parameters without a conflict
	boolean realizable(String... formulas) throws Exception {
		String[] lines = new String[formulas.length + 2];
		// Every formula may use only the inputs a, b, c and the outputs y, z.
		lines[0] = "INPUT a, b, c";
		lines[1] = "OUTPUT y, z";
		System.arraycopy(formulas, 0, lines, 2, formulas.length);
		ConstraintBuilder builder = build(spec(folder.getRoot(), lines));
		// The solver takes a file path, so the constraint is written out first.
		File qdimacs = folder.newFile();
		PrintWriter writer = new PrintWriter(qdimacs);
		writer.write(builder.qbfCstr.constraint.toString());
		writer.close();
		return printed(() -> new TwoQBF().run(new String[] { qdimacs.getPath() })).contains("UNSAT");
	}

	@Test
	public void whatEachBlockOutputsDecidesTheVerdict() throws Exception {
		assertTrue(realizable("G (a -> y)", "G (b -> y)"));
		// a and b can hold at once and would demand both y and !y.
		assertEquals(false, realizable("G (a -> y)", "G (b -> !y)"));
		// Iff outputs 0 when its trigger is false
		assertEquals(false, realizable("G (a <-> y)", "G (b -> y)"));
		assertTrue(realizable("G (a <-> y)", "G (a -> y)"));
		// a TrUB may hold its lock, an InUB is released
		assertEquals(false, realizable("G (a -> (y W b))", "G (c -> !y)"));
		assertTrue(realizable("(y W b)", "G (b -> !y)"));
		// gates are exact, the Not gate negates
		assertTrue(realizable("G ((a && b) -> y)", "G ((!a || !b) -> !y)"));
		// an output read back by a trigger, with the parameter of its Res block
		assertTrue(realizable("G (a -> y)", "G (!y -> z)", "G (b -> !z)"));
		// When y is true, z's trigger fires as well, and b then demands !z.
		assertEquals(false, realizable("G (a -> y)", "G (y -> z)", "G (b -> !z)"));
		// an output that no formula drives is its parameter
		assertTrue(realizable("G (!z -> y)", "G (b -> !y)"));
		assertEquals(false, realizable("G (z -> y)", "G (!z -> y)", "G (b -> !y)"));
	}

	@Test
	public void refusesAMonitorOverTooManyVariables() throws Exception {
		StringBuilder inputs = new StringBuilder("INPUT i0");
		StringBuilder trigger = new StringBuilder("X i0");
		// Together with i0 this gives 17 variables, one more than the 16 a monitor may take.
		for (int i = 1; i <= 16; i++) {
			inputs.append(", i" + i);
			trigger.append(" && i" + i);
		}
		try {
			build(spec(folder.getRoot(), inputs.toString(), "OUTPUT y", "G (" + trigger + " -> X y)"));
			fail();
		} catch (UnsupportedSpecException ex) {
			assertTrue(ex.getMessage().contains("a monitor over more than 16 variables"));
		}
	}
}
