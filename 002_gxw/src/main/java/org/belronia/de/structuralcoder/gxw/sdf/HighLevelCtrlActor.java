package org.belronia.de.structuralcoder.gxw.sdf;

/**
 * Unlike the other subclasses, the actor type is passed in; SdfBuilder always passes
 * HighLevelCtrl.
 */
public class HighLevelCtrlActor extends Actor {
	// constructor
	public HighLevelCtrlActor(String name, ActorType aType, CtrlType cType) {
		super(name, aType);
		this.cType = cType;
	}

	// type of ctrl
	private CtrlType cType;

	public enum CtrlType {
		IfTB, // if-then block
		InUB, // initialized until block
		TrUB, // trigger until block
		Iff // If and only if
	}

	// getters and setters
	public CtrlType getcType() {
		return cType;
	}

	public void setcType(CtrlType cType) {
		this.cType = cType;
	}
}
