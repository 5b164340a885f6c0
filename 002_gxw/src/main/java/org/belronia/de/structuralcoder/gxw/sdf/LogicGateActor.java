/*
 * Logic gate actor whose gate kind is And, Or, Not or TernaryNot. The constructor always sets the
 * actor type to LogicGate.
 */
package org.belronia.de.structuralcoder.gxw.sdf;

public class LogicGateActor extends Actor {
	// constructor
	public LogicGateActor(String name, GateType gType) {
		super(name, ActorType.LogicGate);
		this.gType = gType;
	}

	// gate type
	private GateType gType;

	public enum GateType {
		And, Or, Not, TernaryNot
	}

	// getters and setters
	public GateType getgType() {
		return gType;
	}

	public void setgType(GateType gType) {
		this.gType = gType;
	}
	
	
}
