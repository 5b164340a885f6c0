/*
 * Actor of type InVaAdj holding one phase adjust count. SdfBuilder.initiateInVaAdj sets that count
 * from its value argument.
 */
package org.belronia.de.structuralcoder.gxw.sdf;

public class InVaAdjActor extends Actor {
	/* Property of the actor */
	private int phaseAdjustCount;

	// constructor
	public InVaAdjActor(String name, int phaseAdjustCount) {
		super(name, ActorType.InVaAdj);
		this.phaseAdjustCount = phaseAdjustCount;
	}
	
	public int getPhaseAdjustCount() {
		return phaseAdjustCount;
	}

	public void setPhaseAdjustCount(int phaseAdjustCount) {
		this.phaseAdjustCount = phaseAdjustCount;
	}
	
	
}
