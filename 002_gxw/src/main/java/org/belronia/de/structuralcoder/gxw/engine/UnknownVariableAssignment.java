/*
 * Sets the unknown parameter A of each resolution actor from a map of output-variable values and
 * prints each assignment. An actor is matched when its name equals "Res" plus an output variable,
 * ignoring case.
 */
package org.belronia.de.structuralcoder.gxw.engine;

import java.util.HashMap;

import org.belronia.de.structuralcoder.gxw.sdf.Actor;
import org.belronia.de.structuralcoder.gxw.sdf.ResActor;
import org.belronia.de.structuralcoder.gxw.sdf.SDFctrl;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;

public class UnknownVariableAssignment {
	/**
	 * Maps an output variable name to a value string and is filled by callers. Only the exact
	 * string "true" counts as true.
	 */
	public HashMap<String,String> variableAssignment = new HashMap<>();
	
	public void annotateSDF(SDFctrl sdfCtrl, GXWspec prob) {
		for(Actor actor : sdfCtrl.getActors()) {
			if(actor instanceof ResActor) {
				for(String var : prob.outputVars) {
					if(actor.getName().equalsIgnoreCase("Res"+var)) {
						// A missing entry, or any value other than "true" such as "TRUE" or "1",
						// sets A to "false".
						if(variableAssignment.get(var)==null) {
							((ResActor)actor).setUnknownParameter("false");
							System.out.println("Res"+var+".A := false");
							
						}else if(variableAssignment.get(var).equals("true")) {
							((ResActor)actor).setUnknownParameter("true");
							System.out.println("Res"+var+".A := true");
						}else {
							((ResActor)actor).setUnknownParameter("false");
							System.out.println("Res"+var+".A := false");
						}
					}
				}
			}
		}
	}
}
