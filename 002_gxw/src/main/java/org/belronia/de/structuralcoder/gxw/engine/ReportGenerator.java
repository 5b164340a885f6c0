/*
 * Prints a two-part traceability report to standard output. Part 1 lists each entry of the
 * problem's LTLspecs with its list position. Part 2 lists each actor of the controller with the
 * spec indices stored on it. Nothing is returned or changed.
 */
package org.belronia.de.structuralcoder.gxw.engine;

import org.belronia.de.structuralcoder.gxw.sdf.Actor;
import org.belronia.de.structuralcoder.gxw.sdf.LogicGateActor;
import org.belronia.de.structuralcoder.gxw.sdf.SDFctrl;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;

public class ReportGenerator {

	public static void printTraceabilityReport(GXWspec prob, SDFctrl ctrl) {
		System.out.println("\n");
		System.out.println("========== Requirement-to-module traceability report ==========");
		// print out all specifications with their indices
		System.out.println("Part 1: List of all specifications with their indices");
		for (int i = 0; i < prob.LTLspecs.size(); i++) {
			System.out.println(i + ": " + prob.LTLspecs.get(i));
		}
		// print the list of actors with their associated specs
		System.out.println(
				"\nPart 2: List of all actors with their associated specifications (omit logical-gate \"Not\" that connects to input port)");
		// Actors are printed in the order they were added to the controller. A logic gate of type
		// Not is skipped. Every other gate type and every actor that is not a logic gate is
		// printed.
		for (Actor actor : ctrl.getActors()) {
			// The cast assumes that any actor whose type is LogicGate is a LogicGateActor.
			if (actor.getaType().equals(Actor.ActorType.LogicGate)
					&& !((LogicGateActor) actor).getgType().equals(LogicGateActor.GateType.Not)) {
				System.out.println(actor.getName() + " associated specs: " + actor.getAssociatedSpec().toString());
			} else if (!actor.getaType().equals(Actor.ActorType.LogicGate)) {
				System.out.println(actor.getName() + " associated specs: " + actor.getAssociatedSpec().toString());
			}
		}
	}

}
