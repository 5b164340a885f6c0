/*
 * Prints a pseudo-code rendering of an SDF controller to standard output. generateModelDescription
 * drives it: it resets the per-run state, declares one global port per input and output variable
 * of the spec, prints one instantiation line per actor chosen by the actor's class and subtype,
 * and prints one line per wire. Last, it emits a full FUNCTION_BLOCK body for each complex event
 * actor gathered during instantiation. The initiate helpers record block kinds in usedBlocks.
 * Complex event actors go into usedSpecificBlocks, which the final step reads.
 */
package org.belronia.de.structuralcoder.gxw.codegen;

import java.io.IOException;
import java.util.HashSet;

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

/**
 * Translate an SDF-based controller to pseudo code printed on standard output.
 */
public class PseudoCodeGenerator {
    /**
     * Collects the text returned by generateModelDescription. Only addIOport results are appended,
     * each followed by a newline.
     */
    StringBuilder controllerDescription = new StringBuilder("");
    /**
     * Keys of block kinds met during instantiation, such as "Rising", "IfTB" or "Res2". Because
     * this is a set, each kind is stored once however many actors use it.
     */
    HashSet<String> usedBlocks = new HashSet<String>();
    /**
     * Complex event actors whose monitor bodies are printed after the wires. Duplicates collapse
     * by the actors' equals and hashCode. HashSet iteration gives no fixed print order.
     */
    HashSet<EventActor> usedSpecificBlocks = new HashSet<EventActor>();
    /**
     * Supplies inputVars and outputVars for the port declarations.
     */
    GXWspec prob;

    public PseudoCodeGenerator(GXWspec prob) {
        this.prob = prob;
    }
    
    /**
	 * Print the port declaration and return an empty string
	 */
    private String addIOport(String var, boolean isInput) {
        // Inputs are printed with a GI prefix and outputs with GO. For example, var "a" as input
        // prints "Declare Global-Input-Port: GIa".
        if (isInput)
        	System.out.println("Declare Global-Input-Port: GI" + var);
        else
        	System.out.println("Declare Global-Output-Port: GO" + var);
        // The empty result makes each caller append only "\n" to controllerDescription.
        return "";
    }
    
    /**
     * Create module for a generic event actor, which accepts multiple inputs 
     *  
     * @param eventActor
     */
	private void produceGenericEventActorCode(EventActor eventActor) {
		// The property is a conjunction of items split on "&&". Each item is a variable name,
		// optionally preceded by X marks.
		String property = eventActor.getProperty();
		// Read slots are named from Utility.variableReplacement[0 .. inputVarSize-1], so that
		// array must hold at least inputVarSize entries.
		int inputVarSize = eventActor.getInputVarSize();
		// History depth: each variable gets slots [0] to [highestNumberOfX], with [0] holding the
		// value just read.
		int highestNumberOfX = eventActor.getHighestNumberOfX();

		// Strips one enclosing pair of parentheses when the trimmed text starts with "(" and ends
		// with ")". For example, "(a && b)" becomes "a && b".
		if (property.trim().startsWith("(") && property.trim().endsWith(")")) {
			property = property.trim().substring(1, property.trim().length() - 1);
		}

		System.out.println("\n\n");
		// The banner states that the first highestNumberOfX outputs are FALSE, since the older
		// history slots start without read values.
		System.out.println("Synthesizing property monitor " + property + ", with first " + highestNumberOfX + " output to FALSE");
		System.out.println("START FUNCTION_BLOCK");
		
		property = property.trim();
		System.out.println("/* All memory are staring with UNKNOWN value, which can be encoded */");
		System.out.println("while(true){");
		System.out.println("\t/* Read input */");

		for (int i = 0; i < inputVarSize; i++) {
			System.out.println("\t" + Utility.variableReplacement[i] + "[0] := ReadInputFromPort(" + Utility.variableReplacement[i] + ")");
		}

		System.out.println("\t/* Product output based on current received data */");
		System.out.print("\tIf (");
		boolean first = true;
		// The "&&" characters are escaped because split takes a regular expression.
		String[] items = property.split("\\&\\&");
		for (String item : items) {
			// history index depends on the number of consecutive X in the item
			int stepsBack = highestNumberOfX - Utility.getMaxNumConsecutiveX(item);
			// extract variable name
			String var = item.substring(item.lastIndexOf("X") + 1).trim();
			// The first term is printed without a leading "&&", so the condition reads "a[2] &&
			// b[0]" rather than starting with an operator.
			if (first) {
				System.out.print(var + "[" + stepsBack + "]");

				first = false;
			} else {
				System.out.print(" && " + var + "[" + stepsBack + "]");

			}
		}
		System.out.println("){");
		System.out.println("\t\tout := TRUE; \n\t} else { out := FALSE; }");
		System.out.println("\t/* Updating the internal states before jumping to next round */");
		// Shifts run from the oldest slot down to 1, so each slot copies its neighbour before that
		// neighbour is overwritten. With depth 2 this gives x[2] := x[1], then x[1] := x[0].
		// Ascending order would copy x[0] into every slot.
		for (int i = highestNumberOfX; i > 0; i--) {
			for (int j = 0; j < inputVarSize; j++) {
				// shift the history by one step
				System.out.println("\t" + Utility.variableReplacement[j] + "[" + i + "] := " + Utility.variableReplacement[j] + "[" + String.valueOf(i - 1) + "]");
			}

		}

		System.out.println("}");
		System.out.println("END FUNCTION_BLOCK");
		System.out.println("\n\n");

	}

	/**
	 * Create monitor for a generic event actor, which accepts multiple
	 * inputs
	 * 
	 * @param eventActor
	 */
	private void createGenericEventActor(EventActor eventActor) {
		// Only the actor is remembered here. Its body is printed later by
		// produceGenericEventActorCode, once all instantiation and wire lines are out.
		usedSpecificBlocks.add(eventActor);
		
		System.out.println("Initiate specific actor (function definition see later): " + eventActor.getName());
	}
    
    
	/**
	 * Print the controller as pseudo code
	 * 
	 * @param sdfCtrl
	 * @return the collected controller description
	 * @throws Exception if an actor type is not supported
	 */
	public String generateModelDescription(SDFctrl sdfCtrl) throws Exception {
		// Resetting both sets and the description each call keeps earlier runs from leaking block
		// kinds or monitor bodies into this one.
		usedBlocks = new HashSet<String>();
		usedSpecificBlocks = new HashSet<EventActor>();
		
		System.out.println("\n\n\n-------------------------");
		System.out.println("Controller in Pseudo-code");
		System.out.println("-------------------------");
		
		controllerDescription = new StringBuilder("");
		
		System.out.println("\n/** Global port declaration **/");
		// create global ports -- 1. inputs 2. outputs
		for (String var : prob.inputVars) {
			// Inputs are declared before outputs, following the order of the spec's lists.
			controllerDescription.append(this.addIOport(var, true) + "\n");
		}
		for (String var : prob.outputVars) {
			controllerDescription.append(this.addIOport(var, false) + "\n");
		}
		
		System.out.println("\n/** Actor instantiation **/");		
		// create the function blocks
		for (Actor actor : sdfCtrl.getActors()) {
			if (actor instanceof EventActor) {
				// The EventType value picks the block: rising or falling edge become fixed blocks,
				// while Complex is deferred as a specific block needing its own body.
				if (((EventActor) actor).getStructure() == EventActor.EventType.RisingEgde) {
					initiateRisingEdgeMonitor((EventActor) actor);
				} else if (((EventActor) actor).getStructure() == EventActor.EventType.FallingEdge) {
					initiateFallingEdgeMonitor((EventActor) actor);
				} else if (((EventActor) actor).getStructure() == EventActor.EventType.Complex) {
					createGenericEventActor((EventActor) actor);
				} else {
					throw new Exception("Currently other types of EventActor are not supported");
				}
			} else if (actor instanceof LogicGateActor) {
				// Every gate type prints an instantiation line. Only TernaryNot also records a
				// kind in usedBlocks.
				if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.And) {
					initiateAnd((LogicGateActor) actor);
				} else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.Not) {
					initiateLogicalNot((LogicGateActor) actor);
				} else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.Or) {
					initiateOr((LogicGateActor) actor);
				} else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.TernaryNot) {
					initiateTernaryNot((LogicGateActor) actor);
				} else {
					throw new Exception("Currently other types of LogicGateActor are not supported");
				}
			} else if (actor instanceof HighLevelCtrlActor) {
				if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.IfTB) {
					initiateIfTB((HighLevelCtrlActor) actor);
				} else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.Iff) {
					initiateIff((HighLevelCtrlActor) actor);
				} else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.TrUB) {
					initiateTrUB((HighLevelCtrlActor) actor);
				} else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.InUB) {
					initiateInUB((HighLevelCtrlActor) actor);
				} else {
					throw new Exception("Currently other types of HighLevelCtrlActor are not supported");
				}
			} else if (actor instanceof ResActor) {
				// Res and InVaAdj actors have no subtype check. Their variants are keyed by input
				// count or adjustment count instead.
				initiateRes((ResActor) actor);
			} else if (actor instanceof InVaAdjActor) {
				initiateInVaAdj((InVaAdjActor) actor);
			} else {
				throw new Exception("Currently other types of Actor are not supported");
			}
		}
		
		System.out.println("\n/** Wire connection **/");
		// Generate wire connections
		for (Wire wire : sdfCtrl.getWires()) {
			// Wires are printed after all actors, so every port a wire names has already been
			// introduced by an instantiation line.
			initiateWire(wire);
		}
		
		System.out.println("\n/** Function block realization **/");
		// Create the detailed function block code
		for (EventActor eventActor : usedSpecificBlocks) {
			this.produceGenericEventActorCode(eventActor);
		}

		// The returned string holds one newline per declared port. Everything else goes only to
		// standard output.
		return controllerDescription.toString();

	}

	/**
	 * Emits the same monitor block as produceGenericEventActorCode for the given actor. It reads
	 * the property, input count and history depth, and prints the read, test and shift steps of
	 * the loop.
	 */
	void createMonitor(EventActor actor) throws IOException {
		// get property, input signals and size of internal states from actor
		String property = actor.getProperty();
		// number of input variables
		int inputVarSize = actor.getInputVarSize();
		// number of history levels kept per variable
		int highestNumberOfX = actor.getHighestNumberOfX();

		if (property.trim().startsWith("(") && property.trim().endsWith(")")) {
			property = property.trim().substring(1, property.trim().length() - 1);
		}

		System.out.println("\n\n");
		System.out.println("Synthesizing property monitor " + property + ", with first " + highestNumberOfX + " output to FALSE");
		System.out.println("START FUNCTION_BLOCK");
		
		property = property.trim();
		System.out.println("/* All memory are staring with UNKNOWN value, which can be encoded */");
		System.out.println("while(true){");
		System.out.println("\t/* Read input */");

		for (int i = 0; i < inputVarSize; i++) {
			System.out.println("\t" + Utility.variableReplacement[i] + "[0] := ReadInputFromPort(" + Utility.variableReplacement[i] + ")");
		}

		System.out.println("\t/* Product output based on current received data */");
		System.out.print("\tIf (");
		boolean first = true;
		String[] items = property.split("\\&\\&");
		for (String item : items) {
			// history index depends on the number of consecutive X in the item
			int stepsBack = highestNumberOfX - Utility.getMaxNumConsecutiveX(item);
			// extract variable name
			String var = item.substring(item.lastIndexOf("X") + 1).trim();
			if (first) {
				System.out.print(var + "[" + stepsBack + "]");

				first = false;
			} else {
				System.out.print(" && " + var + "[" + stepsBack + "]");

			}
		}
		System.out.println("){");
		System.out.println("\t\tout := TRUE; \n\t} else { out := FALSE; }");
		System.out.println("\t/* Updating the internal states before jumping to next round */");
		// The descending order matters for the same reason as in the generic monitor: each slot
		// must take the older value before it is replaced.
		for (int i = highestNumberOfX; i > 0; i--) {
			for (int j = 0; j < inputVarSize; j++) {
				// shift the history by one step
				System.out.println("\t" + Utility.variableReplacement[j] + "[" + i + "] := " + Utility.variableReplacement[j] + "[" + String.valueOf(i - 1) + "]");
			}

		}

		System.out.println("}");
		System.out.println("END FUNCTION_BLOCK");
		System.out.println("\n\n");

	}


	/*
	 * the code below is for the function block instantiation
	 */
	private void initiateAnd(LogicGateActor logicGateActor) {
		System.out.println("Initiate AND gate, named: " + logicGateActor.getName());
	}

	private void initiateInVaAdj(InVaAdjActor inVaAdjActor) {
		// The key joins the kind with the adjustment count, so a count of 3 is stored as
		// "InVaAdj3". Each distinct count counts as its own block kind.
		if (!usedBlocks.contains("InVaAdj" + String.valueOf(inVaAdjActor.getPhaseAdjustCount()))) {
			usedBlocks.add("InVaAdj" + String.valueOf(inVaAdjActor.getPhaseAdjustCount()));
		}
		System.out.println("Initiate InVaAdj function block with " + String.valueOf(inVaAdjActor.getPhaseAdjustCount()) + " adjustment count, named: " + inVaAdjActor.getName());
	}
	private void initiateLogicalNot(LogicGateActor logicGateActor) {
		System.out.println("Initiate NOT gate, named: " + logicGateActor.getName());
	}

	private void initiateOr(LogicGateActor logicGateActor) {
		System.out.println("Initiate OR gate, named: " + logicGateActor.getName());
	}

	private void initiateRes(ResActor resActor) {
		// The key carries the input port count, so Res blocks with 2 and with 3 inputs are
		// recorded as separate kinds.
		if (!usedBlocks.contains("Res" + String.valueOf(resActor.getNumberOfInputPorts()))) {
			usedBlocks.add("Res" + String.valueOf(resActor.getNumberOfInputPorts()));
		}
		System.out.println("Initiate Res function block with " + String.valueOf(resActor.getNumberOfInputPorts()) + " inputs, named: " + resActor.getName());
	}

	private void initiateRisingEdgeMonitor(EventActor eventActor) {
		if (!usedBlocks.contains("Rising")) {
			usedBlocks.add("Rising");
		}
		System.out.println("Initiate rising edge function block, named: " + eventActor.getName());
	}

	private void initiateFallingEdgeMonitor(EventActor eventActor) {
		if (!usedBlocks.contains("Falling")) {
			usedBlocks.add("Falling");
		}
		System.out.println("Initiate falling edge function block, named: " + eventActor.getName());
	}

	private void initiateIfTB(HighLevelCtrlActor highLevelCtrlActor) {
		if (!usedBlocks.contains("IfTB")) {
			usedBlocks.add("IfTB");

		}
		System.out.println("Initiate IfTB function block, named: " + highLevelCtrlActor.getName());
	}

	private void initiateIff(HighLevelCtrlActor highLevelCtrlActor) {
		if (!usedBlocks.contains("Iff")) {
			usedBlocks.add("Iff");

		}
		System.out.println("Initiate Iff function block, named: " + highLevelCtrlActor.getName());
	}

	private void initiateInUB(HighLevelCtrlActor highLevelCtrlActor) {
		if (!usedBlocks.contains("InUB")) {
			usedBlocks.add("InUB");

		}
		System.out.println("Initiate InUB function block, named: " + highLevelCtrlActor.getName());
	}

	private void initiateTernaryNot(LogicGateActor logicGateActor) {
		if (!usedBlocks.contains("TernaryNot")) {
			usedBlocks.add("TernaryNot");

		}
		System.out.println("Initiate TernaryNot function block, named: " + logicGateActor.getName());
	}

	private void initiateTrUB(HighLevelCtrlActor highLevelCtrlActor) {
		if (!usedBlocks.contains("TrUB")) {
			usedBlocks.add("TrUB");

		}
		System.out.println("Initiate TrUB function block, named: " + highLevelCtrlActor.getName());
	}

	private void initiateWire(Wire w) {
		// Prints the source and destination ports as given by the wire, joined by "--> ".
		System.out.println("Create wire: " + w.getSourcePort() + "--> " + w.getDestPort());
	}


}
