package org.belronia.de.structuralcoder.gxw.sdf;

//An event actor generates events such as rising edge and falling edge
public class EventActor extends Actor {
	// event type
	private EventType structure;

	/**
	 * Only Complex actors use property, inputVarSize and highestNumberOfX; edge monitors keep the
	 * defaults "" and 0.
	 */
	public enum EventType {
		RisingEgde, FallingEdge, Complex // complex events that cannot be described with rising and falling edges
	}

	// (for Complex type actor) property formula
	private String property = "";
	// (for Complex type actor) total number of input variables
	private int inputVarSize = 0;

	// (for Complex type actor) highest number of X operator (tell how deep the delay line should be)
	private int highestNumberOfX = 0;

	// Simplified constructor
	public EventActor(String name, EventType structure) {
		// The actor type is always Event, whatever the event structure.
		super(name, ActorType.Event);
		this.structure = structure;
	}

	public int getHighestNumberOfX() {
		return highestNumberOfX;
	}

	public void setHighestNumberOfX(int highestNumberOfX) {
		this.highestNumberOfX = highestNumberOfX;
	}

	// get input variable size
	public int getInputVarSize() {
		return this.inputVarSize;
	}

	// set input variable size
	public void setInputVarSize(int inputVarSize) {
		this.inputVarSize = inputVarSize;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public EventType getStructure() {
		return structure;
	}

	public void setStructure(EventType structure) {
		this.structure = structure;
	}
}
