/*
 * Accumulates the actors and wires of one SDFctrl. Each initiate method builds an actor, tags it
 * with a spec index and appends it to the controller's actor list. Methods without an index
 * argument use currentSpecIndex, so callers must set that field before calling them. postProcess
 * is meant to run after all wires exist. It prefixes endpoints that start with a digit so they
 * match the Ctrl_ names of the high-level control actors.
 */
package org.belronia.de.structuralcoder.gxw.engine;

import java.io.IOException;

import org.belronia.de.structuralcoder.gxw.sdf.Actor;
import org.belronia.de.structuralcoder.gxw.sdf.EventActor;
import org.belronia.de.structuralcoder.gxw.sdf.HighLevelCtrlActor;
import org.belronia.de.structuralcoder.gxw.sdf.InVaAdjActor;
import org.belronia.de.structuralcoder.gxw.sdf.LogicGateActor;
import org.belronia.de.structuralcoder.gxw.sdf.ResActor;
import org.belronia.de.structuralcoder.gxw.sdf.SDFctrl;
import org.belronia.de.structuralcoder.gxw.sdf.Wire;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.belronia.de.structuralcoder.gxw.spec.SubSpecification;

public class SdfBuilder {
	/**
	 * Read by the gate, edge-monitor, phase-adjust and custom-event methods and by
	 * annotateReusedActorWithSpec. Nothing in this class assigns it.
	 */
	public int currentSpecIndex; // current spec being processed
	public SDFctrl sdfCtrl = new SDFctrl();
	/**
	 * Shared by the high-level control actor names and postProcess. For example, initiateInUB(3)
	 * creates "Ctrl_3", and a wire endpoint given as "3" becomes "Ctrl_3".
	 */
	static String HIGH_LEVEL_CONTROL = "Ctrl_";

	// constructor
	public SdfBuilder() {

	}

	// generate phase adjustor for an input variable
	public void initiateInVaAdj(String name, int value) throws Exception {
		InVaAdjActor actor = new InVaAdjActor(ConstraintBuilder.PHASE_ADJUST + name, value);
		actor.getAssociatedSpec().add(currentSpecIndex);
		sdfCtrl.getActors().add(actor);
	}

	// generate multiple-input resolution actor, associated with every sub-spec that outputs the variable
	public void initiateRes(String varName, int numberOfInput, String value, String firstInputVariable, GXWspec prob) throws Exception {
		ResActor actor = new ResActor("Res" + varName, numberOfInput, value, firstInputVariable);
		// The Res actor is tagged with every sub-spec whose outputVars list the variable or its
		// negation, not with currentSpecIndex. For example, var "g" with sub-spec 0 outputting "g"
		// and sub-spec 2 outputting "!g" gives [0, 2]. indexOf returns the first equal element, so
		// equal sub-specs share one index.
		for (SubSpecification subSpec : prob.subSpecs) {
			if (subSpec.outputVars.contains(varName) || subSpec.outputVars.contains("!" + varName)) {
				actor.getAssociatedSpec().add(prob.subSpecs.indexOf(subSpec));
			}
		}
		sdfCtrl.getActors().add(actor);
	}

	// initiate the InUB actor
	public void initiateInUB(int index) throws Exception {
		// InUB, TrUB, IfTB and Iff actors are all named Ctrl_ plus the index. Two of these calls
		// with the same index add two actors with the same name.
		HighLevelCtrlActor actor = new HighLevelCtrlActor(HIGH_LEVEL_CONTROL + index, Actor.ActorType.HighLevelCtrl, HighLevelCtrlActor.CtrlType.InUB);
		actor.getAssociatedSpec().add(index);
		sdfCtrl.getActors().add(actor);
	}

	// initiate the TrUB actor
	public void initiateTrUB(int index) throws Exception {
		HighLevelCtrlActor actor = new HighLevelCtrlActor(HIGH_LEVEL_CONTROL + index, Actor.ActorType.HighLevelCtrl, HighLevelCtrlActor.CtrlType.TrUB);
		actor.getAssociatedSpec().add(index);
		sdfCtrl.getActors().add(actor);
	}

	// initiate rising edge monitor
	public void initiateRisingEdgeMonitor(String name) throws Exception {
		EventActor actor = new EventActor(name, EventActor.EventType.RisingEgde);
		actor.getAssociatedSpec().add(currentSpecIndex);
		sdfCtrl.getActors().add(actor);
	}

	// initiate falling edge monitor
	public void initiateFallingEdgeMonitor(String name) throws Exception {
		EventActor actor = new EventActor(name, EventActor.EventType.FallingEdge);
		actor.getAssociatedSpec().add(currentSpecIndex);
		sdfCtrl.getActors().add(actor);
	}

	// initiate a wire for the SDF architecture
	public void initiateWire(String sourcePort, String destPort) {
		sdfCtrl.getWires().add(new Wire(sourcePort, destPort));
	}

	// initiate logical Not gate
	public void initiateLogicalNot(String name) throws Exception {
		LogicGateActor actor = new LogicGateActor(name, LogicGateActor.GateType.Not);
		actor.getAssociatedSpec().add(currentSpecIndex);
		sdfCtrl.getActors().add(actor);
	}

	// initiate logical Or gate
	public void initiateOr(String name) throws Exception {
		LogicGateActor actor = new LogicGateActor(name, LogicGateActor.GateType.Or);
		actor.getAssociatedSpec().add(currentSpecIndex);
		sdfCtrl.getActors().add(actor);
	}

	// initiate logical And gate
	public void initiateAnd(String name) throws Exception {
		LogicGateActor actor = new LogicGateActor(name, LogicGateActor.GateType.And);
		actor.getAssociatedSpec().add(currentSpecIndex);
		sdfCtrl.getActors().add(actor);
	}

	// initiate new NOT operator gate for ternary logic
	public void initiateTernaryNot(int index, String variableName) throws Exception {
		// The name joins index and variable without a separator: index 2 and "x" give "Not_2x".
		// The actor is tagged with the index argument, not currentSpecIndex.
		LogicGateActor actor = new LogicGateActor("Not_" + index + variableName,
				LogicGateActor.GateType.TernaryNot);
		actor.getAssociatedSpec().add(index);
		sdfCtrl.getActors().add(actor);
	}

	// initiateIfTB actor
	public void initiateIfTB(int index) throws Exception {
		HighLevelCtrlActor actor = new HighLevelCtrlActor(HIGH_LEVEL_CONTROL + index, Actor.ActorType.HighLevelCtrl, HighLevelCtrlActor.CtrlType.IfTB);
		actor.getAssociatedSpec().add(index);
		sdfCtrl.getActors().add(actor);
	}

	// initiate Iff actor
	public void initiateIff(int index) throws Exception {
		HighLevelCtrlActor actor = new HighLevelCtrlActor(HIGH_LEVEL_CONTROL + index, Actor.ActorType.HighLevelCtrl, HighLevelCtrlActor.CtrlType.Iff);
		actor.getAssociatedSpec().add(index);
		sdfCtrl.getActors().add(actor);
	}

	// generate event monitor for a complex property
	public void initiateCustomEventMonitor(String monitorName, String property, int inputVarSize,
			int highestNumberOfX) throws IOException {
		// Both checks are plain substring tests, so any capital X in the text counts. Such a
		// property gets no actor, only a message on standard error.
		if (property.contains("||") && property.contains("X")) {
			System.err.println("The property " + property
					+ " is decomposed into subformula, and each subformula is synthesized (an aggregated event is used in 2QBF with overapproximation)");
			return;
		}
		EventActor actor = new EventActor(monitorName, EventActor.EventType.Complex);
		// remove "(" and ")" if exists
		if (property.trim().startsWith("(") && property.trim().endsWith(")"))
			property = property.trim().substring(1, property.trim().length() - 1);
		// One outer pair of parentheses is removed when the trimmed text starts with "(" and ends
		// with ")". For example, " (a && X b) " is stored as "a && X b". Otherwise the property is
		// stored untrimmed.
		actor.setProperty(property);
		actor.setInputVarSize(inputVarSize);
		actor.setHighestNumberOfX(highestNumberOfX);
		actor.getAssociatedSpec().add(currentSpecIndex);
		sdfCtrl.getActors().add(actor);
	}

	// rename wire ports whose name starts with a digit to Ctrl_##
	public void postProcess() {
		// update the module name with prefix "Ctrl_"
		for (Wire w : sdfCtrl.getWires()) {
			// An empty port name makes charAt(0) throw StringIndexOutOfBoundsException. A second
			// run adds no further prefix, because "Ctrl_0" starts with a letter.
			if (Character.isDigit(w.getSourcePort().charAt(0)))
				w.setSourcePort(HIGH_LEVEL_CONTROL + w.getSourcePort());
			if (Character.isDigit(w.getDestPort().charAt(0)))
				w.setDestPort(HIGH_LEVEL_CONTROL + w.getDestPort());
		}
	}

	// annotate the reuse of existing actor with current spec index
	public void annotateReusedActorWithSpec(String name) {
		// Every actor with exactly this name gets the index. Repeated calls add the same index
		// again, since the list keeps duplicates. When no name matches, nothing changes.
		for(Actor actor: sdfCtrl.getActors()) {
			if(actor.getName().equals(name)) {
				actor.getAssociatedSpec().add(this.currentSpecIndex);
			}
		}
	}
}
