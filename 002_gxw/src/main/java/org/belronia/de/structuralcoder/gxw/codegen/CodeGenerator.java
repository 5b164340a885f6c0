/*
 * Walks an SDF controller and writes a text description of it to standard output. Global input and
 * output ports from the spec come first, then one announcement per actor, chosen by its concrete
 * class and subtype, then one line per wire. Only complex event actors get a full body.
 * createMonitor produces it as a looping function block that keeps a shifting history of inputs
 * and tests a conjunction of delayed values. One StringBuilder is kept per instance and reset at
 * the start of each generateModelDescription call, so concurrent calls on one instance would share
 * it.
 */
package org.belronia.de.structuralcoder.gxw.codegen;

import java.io.IOException;

import org.belronia.de.structuralcoder.gxw.Utility;
import org.belronia.de.structuralcoder.gxw.sdf.Actor;
import org.belronia.de.structuralcoder.gxw.sdf.EventActor;
import org.belronia.de.structuralcoder.gxw.sdf.HighLevelCtrlActor;
import org.belronia.de.structuralcoder.gxw.sdf.InVaAdjActor;
import org.belronia.de.structuralcoder.gxw.sdf.LogicGateActor;
import org.belronia.de.structuralcoder.gxw.sdf.ResActor;
import org.belronia.de.structuralcoder.gxw.sdf.SDFctrl;
import org.belronia.de.structuralcoder.gxw.sdf.Wire;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;

public abstract class CodeGenerator {

	/**
	 * Reset by each generateModelDescription call. It only ever receives the strings addIOport
	 * returns, which are empty, plus one newline per port.
	 */
	StringBuilder controllerDescription = new StringBuilder("");
	
	/**
	 * Supplies the input and output variable names that are declared as global ports.
	 */
	GXWspec prob;

	public CodeGenerator(GXWspec prob){
		this.prob = prob;
	}

	/**
	 * Emits ports, then actors, then wires, so every port and block is announced before any wire
	 * line names it. An unsupported actor class or subtype throws an Exception, but lines already
	 * printed stay on standard output. The returned string holds one newline per input and output
	 * variable, since addIOport returns an empty string; for example, two inputs and one output
	 * give three newlines.
	 */
	public String generateModelDescription(SDFctrl sdfCtrl) throws Exception{
		controllerDescription = new StringBuilder("");

		// --------------------------------------------------------------------------------------
		// add input ports
		for (String var : prob.inputVars){
			controllerDescription.append(addIOport(var, true) + "\n");
		}

		// --------------------------------------------------------------------------------------
		// add output ports
		for (String var : prob.outputVars){
			controllerDescription.append(addIOport(var, false) + "\n");
		}

		// --------------------------------------------------------------------------------------
		// create all actors
		for (Actor actor : sdfCtrl.getActors()){

			// -----------------------------------------------------------------------------
			if (actor instanceof EventActor ){

				// Rising and falling edges only get an announcement line; only Complex events go
				// on to a generated monitor body.
				if ( ((EventActor) actor).getStructure() == EventActor.EventType.RisingEgde){
					initiateRisingEdgeMonitor((EventActor) actor);
				}
				else if (((EventActor) actor).getStructure() == EventActor.EventType.FallingEdge){
					initiateFallingEdgeMonitor((EventActor) actor);
				}
				else if (((EventActor) actor).getStructure() == EventActor.EventType.Complex){
					createGenericEventActor((EventActor) actor);
				}
				else{
					throw new Exception("Currently other types of EventActor are not supported");
				}

			}
			// -----------------------------------------------------------------------------
			else if (actor instanceof LogicGateActor ){

				if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.And){
					initiateAnd((LogicGateActor) actor);
				}
				else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.Not){
					initiateLogicalNot((LogicGateActor) actor);
				}
				else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.Or){
					initiateOr((LogicGateActor) actor);
				}
				else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.TernaryNot){
					initiateTernaryNot((LogicGateActor) actor);
				}
				else{
					throw new Exception("Currently other types of LogicGateActor are not supported");
				}

			}
			// -----------------------------------------------------------------------------
			else if (actor instanceof HighLevelCtrlActor ){

				if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.IfTB){
					initiateIfTB((HighLevelCtrlActor) actor);
				}
				else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.Iff){
					initiateIff((HighLevelCtrlActor) actor);
				}
				else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.TrUB){
					initiateTrUB((HighLevelCtrlActor) actor);
				}
				else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.InUB){
					initiateInUB((HighLevelCtrlActor) actor);
				}
				else{
					throw new Exception("Currently other types of HighLevelCtrlActor are not supported");
				}

			}
			// -----------------------------------------------------------------------------
			else if (actor instanceof ResActor ){

				// Res and InVaAdj actors have no subtype switch; each maps to a single block type.
				initiateRes((ResActor) actor);

			}
			// -----------------------------------------------------------------------------
			else if (actor instanceof InVaAdjActor ){

				initiateInVaAdj((InVaAdjActor) actor);

			}
			// -----------------------------------------------------------------------------
			else{
				throw new Exception("Currently other types of Actor are not supported");
			}

		}

		// -------------------------------------------------------------------------------------------
		// connect the actors
		for (Wire wire : sdfCtrl.getWires()){
			// Wires are printed in the order getWires returns them, after every actor has been
			// announced.
			initiateWire(wire);
		}

		return controllerDescription.toString();

	}

	// Prints a function block that monitors the actor's property over the last inputs
	void createMonitor(EventActor actor) throws IOException {
		String property = actor.getProperty();
		int inputVarSize = actor.getInputVarSize();
		int highestNumberOfX = actor.getHighestNumberOfX();

		// Strips one pair of outer parentheses only when the trimmed property both starts with '('
		// and ends with ')'; for example, '(a && b)' becomes 'a && b'.
		if (property.trim().startsWith("(") && property.trim().endsWith(")")){
			property = property.trim().substring(1, property.trim().length() - 1);			
		}		
		System.out.println("\n\n");
		
		System.out.println("Synthesizing property monitor " + property + ", with first " + highestNumberOfX + " output to FALSE");
		System.out.println("START FUNCTION_BLOCK");
		property = property.trim();		

		System.out.println("/* All memory are staring with UNKNOWN value, which can be encoded */");

		System.out.println("while(true){");
		System.out.println("\t/* Read input */");
		for (int i = 0; i < inputVarSize; i++){
			// Slot 0 of each variable's history holds the value read this round. Names come from
			// Utility.variableReplacement by index, so an inputVarSize larger than that array
			// throws ArrayIndexOutOfBoundsException.
			System.out.println("\t" + Utility.variableReplacement[i] + "[0] := ReadInputFromPort(" + Utility.variableReplacement[i] + ")");
		}

		System.out.println("\t/* Product output based on current received data */");
		System.out.print("\tIf (");
		boolean first = true;
		// Splits on the literal '&&', so each item is one conjunct of the property.
		String[] items = property.split("\\&\\&");
		for (String item : items){
			// The more X operators a conjunct carries, the more recent the slot it reads. With
			// highestNumberOfX 3 and an item for which getMaxNumConsecutiveX gives 1, the term
			// reads slot 2.
			int stepsBack = highestNumberOfX - Utility.getMaxNumConsecutiveX(item);
			// The variable name is the text after the last 'X', so 'X X b' gives 'b'. With no 'X',
			// lastIndexOf gives -1 and the whole trimmed item is used.
			String var = item.substring(item.lastIndexOf("X") + 1).trim();
			// The first flag keeps the ' && ' separator off the first term only.
			if (first){
				System.out.print(var + "[" + stepsBack + "]");
				first = false;
			}
			else{
				System.out.print(" && " + var + "[" + stepsBack + "]");
			}
		}
		System.out.println("){");
		System.out.println("\t\tout := TRUE; \n\t} else { out := FALSE; }");

		System.out.println("\t/* Updating the internal states before jumping to next round */");
		// Shifts from the oldest slot downward, so each slot copies its neighbour before that
		// neighbour is overwritten. With highestNumberOfX 2 this prints a[2] := a[1] and then a[1]
		// := a[0]; with 0, no shift lines are printed.
		for (int i = highestNumberOfX; i > 0; i--){

			for (int j = 0; j < inputVarSize; j++){
				System.out.println("\t" + Utility.variableReplacement[j] + "[" + i + "] := "+ Utility.variableReplacement[j] + "[" + String.valueOf(i-1) + "]");
			}
		}

		System.out.println("}");
		System.out.println("END FUNCTION_BLOCK");

		System.out.println("\n\n");
	}





	private void initiateWire(Wire wire) {
		// Prints the source and destination port identifiers exactly as the wire reports them.
		System.out.println("Create wire: " + wire.getSourcePort() + "--> " + wire.getDestPort());
	}

	private void initiateRes(ResActor res) {
		// Res announcements include the number of input ports, and InVaAdj announcements include
		// the phase adjustment count.
		System.out.println("Initiate Res function block with " + String.valueOf(res.getNumberOfInputPorts()) + " inputs, named: " + res.getName());
	}

	private void initiateTrUB(HighLevelCtrlActor highLevelCtrlActor) {
		System.out.println("Initiate TrUB function block, named: " + highLevelCtrlActor.getName());
	}

	private void initiateInUB(HighLevelCtrlActor highLevelCtrlActor) {
		System.out.println("Initiate InUB function block, named: " + highLevelCtrlActor.getName());
	}

	private void initiateIff(HighLevelCtrlActor highLevelCtrlActor) {
		System.out.println("Initiate Iff function block, named: " + highLevelCtrlActor.getName());
	}

	private void initiateIfTB(HighLevelCtrlActor highLevelCtrlActor) {
		System.out.println("Initiate IfTB function block, named: " + highLevelCtrlActor.getName());
	}

	private void initiateTernaryNot(LogicGateActor logicGateActor) {
		System.out.println("Initiate TernaryNot function block, named: " + logicGateActor.getName());
	}

	private void initiateOr(LogicGateActor logicGateActor) {
		System.out.println("Initiate OR gate, named: " + logicGateActor.getName());
	}

	private void initiateLogicalNot(LogicGateActor logicGateActor) {
		System.out.println("Initiate NOT gate, named: " + logicGateActor.getName());
	}

	private void initiateAnd(LogicGateActor logicGateActor) {
		System.out.println("Initiate AND gate, named: " + logicGateActor.getName());
	}

	private void initiateFallingEdgeMonitor(EventActor eventActor) {
		System.out.println("Initiate falling edge function block, named: " + eventActor.getName());
	}

	private void initiateInVaAdj(InVaAdjActor inVaAdjActor) {
		System.out.println("Initiate InVaAdj function block with " + String.valueOf(inVaAdjActor.getPhaseAdjustCount()) + " adjustment count, named: " + inVaAdjActor.getName());
	}

	/**
	 * Prints the declaration with a GI prefix for inputs or GO for outputs, then returns an empty
	 * string that the caller appends.
	 */
	private String addIOport(String var, boolean isInput) {
		if (isInput)
			System.out.println("Declare Global-Input-Port: GI" + var);
		else
			System.out.println("Declare Global-Output-Port: GO" + var);
		return "";
	}

	private void initiateRisingEdgeMonitor(EventActor eventActor) {
		System.out.println("Initiate rising edge function block, named: " + eventActor.getName());
	}

	/**
	 * Only Complex event actors reach this method; the announcement is printed before the full
	 * monitor body that createMonitor writes.
	 */
	private void createGenericEventActor(EventActor eventActor) throws IOException {
		System.out.println("Initiate specific actor (function definition see later): " + eventActor.getName());
		createMonitor(eventActor);
	}
}
