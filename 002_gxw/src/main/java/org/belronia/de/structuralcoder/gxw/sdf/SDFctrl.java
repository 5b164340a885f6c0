package org.belronia.de.structuralcoder.gxw.sdf;

import java.util.ArrayList;

// The SDF controller: actors, wires and global ports
public class SDFctrl {
	
	//whether the global block for initiate-until is created
	private boolean initUntilBlockCreated = false;
	
	//whether the global block for if-then is created
	private boolean ifThenBlockCreated  = false;
	
	//whether the global block for iff is created
	private boolean iffBlockCreated = false; 
	
	//whether the global block for trigger-until is created
	private boolean triggerUntilBlockCreated = false; 
	
	/**
	 * These four flags record whether a shared global block exists. Only their setters change
	 * them, so a caller must check a flag before creating that block and set it afterwards.
	 */
	public boolean isTriggerUntilBlockCreated() {
		return triggerUntilBlockCreated;
	}

	public void setTriggerUntilBlockCreated(boolean triggerUntilBlockCreated) {
		this.triggerUntilBlockCreated = triggerUntilBlockCreated;
	}
	
	public boolean isInitUntilBlockCreated() {
		return initUntilBlockCreated;
	}

	public void setInitUntilBlockCreated(boolean initUntilBlockCreated) {
		this.initUntilBlockCreated = initUntilBlockCreated;
	}
	public boolean isIffBlockCreated() {
		return iffBlockCreated;
	}

	public void setIffBlockCreated(boolean iffBlockCreated) {
		this.iffBlockCreated = iffBlockCreated;
	}
	
	public boolean isIfThenBlockCreated() {
		return ifThenBlockCreated;
	}

	public void setIfThenBlockCreated(boolean ifThenBlockCreated) {
		this.ifThenBlockCreated = ifThenBlockCreated;
	}
	/**
	 * All lists are handed out by reference through the getters; SdfBuilder appends actors and
	 * wires to them directly.
	 */
	private ArrayList<Wire> wires = new ArrayList<>(); // wires that connect actors
	private ArrayList<Actor> actors = new ArrayList<>(); // all the actors
	private ArrayList<String> globalInputPorts = new ArrayList<>(); // input ports for the controller (for code
																	// generation)
	private ArrayList<String> globalOutputPorts = new ArrayList<>(); // output ports for the
																		// controller

	public ArrayList<Actor> getActors() {
		return actors;
	}

	/**
	 * Setters replace a whole list, so lists obtained earlier from a getter no longer reflect this
	 * controller.
	 */
	public void setActors(ArrayList<Actor> actors) {
		this.actors = actors;
	}

	public ArrayList<String> getGlobalInputPorts() {
		return globalInputPorts;
	}

	public void setGlobalInputPorts(ArrayList<String> globalInputPorts) {
		this.globalInputPorts = globalInputPorts;
	}

	public ArrayList<String> getGlobalOutputPorts() {
		return globalOutputPorts;
	}

	public void setGlobalOutputPorts(ArrayList<String> globalOutputPorts) {
		this.globalOutputPorts = globalOutputPorts;
	}

	public ArrayList<Wire> getWires() {
		return wires;
	}

	public void setWires(ArrayList<Wire> wires) {
		this.wires = wires;
	}

}
