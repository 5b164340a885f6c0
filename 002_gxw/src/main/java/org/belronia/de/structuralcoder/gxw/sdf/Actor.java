package org.belronia.de.structuralcoder.gxw.sdf;

import java.util.ArrayList;

/**
 * Base node of the SDF controller. aType tells callers which subclass to cast to, as
 * ReportGenerator does for LogicGate.
 */
public class Actor {
	// actor name and type
	private String name;
	private ActorType aType;
	public enum ActorType {
		HighLevelCtrl, // high level control such as Iff, InUB, etc
		Resolution, // resolution particle for multiple inputs
		LogicGate, // logic gates
		Event, // Event monitor such as rising edge, falling edge, etc
		InVaAdj // input variable adjustor (phase)
	}

	// this is the index of associated specs by the actor, which is useful for
	// bottom-up traceability, i.e., given an actor, the involved requirements can
	// be listed for understanding traceability.
	private ArrayList<Integer> associatedSpec = new ArrayList<>();

	// constructor
	public Actor(String name, ActorType aType) {
		this.name = name;
		this.aType = aType;
	}

	// getters and setters
	public ArrayList<Integer> getAssociatedSpec() {
		return associatedSpec;
	}

	/**
	 * Replaces the list by reference, so lists obtained earlier from the getter no longer belong
	 * to this actor.
	 */
	public void setAssociatedSpec(ArrayList<Integer> associatedSpec) {
		this.associatedSpec = associatedSpec;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ActorType getaType() {
		return aType;
	}

	public void setaType(ActorType aType) {
		this.aType = aType;
	}
}
