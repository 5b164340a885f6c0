package org.belronia.de.structuralcoder.gxw.sdf;

/**
 * Resolution actor for a variable driven by several inputs; SdfBuilder names it "Res" plus the
 * variable.
 */
public class ResActor extends Actor {
	/* Property of the actor */
	// multiple input to this actor
	private int numberOfInputPorts;
	
	//the variable name of the first input to this actor if there are multiple
	//inputs.
	private String firstInputVariable;

	// unknown parameter (A) of the resolution actor
	private String unknownParameter;

	// constructor
	public ResActor(String name, int numberOfInputPorts,String unknownParameter, String firstInputVariable) {
		// The input count is stored as given, without any range check.
		super(name, ActorType.Resolution);
		this.numberOfInputPorts = numberOfInputPorts;
		// Stored as given here; UnknownVariableAssignment.annotateSDF later overwrites it with
		// "true" or "false".
		this.unknownParameter = unknownParameter;
		this.firstInputVariable = firstInputVariable;
	}

	public String getFirstInputVariable() {
		return firstInputVariable;
	}

	public void setFirstInputVariable(String firstInputVariable) {
		this.firstInputVariable = firstInputVariable;
	}

	public int getNumberOfInputPorts() {
		return numberOfInputPorts;
	}

	public void setNumberOfInputPorts(int numberOfInputPorts) {
		this.numberOfInputPorts = numberOfInputPorts;
	}

	public String getUnknownParameter() {
		return unknownParameter;
	}

	public void setUnknownParameter(String unknownParameter) {
		this.unknownParameter = unknownParameter;
	}
	
	
}
