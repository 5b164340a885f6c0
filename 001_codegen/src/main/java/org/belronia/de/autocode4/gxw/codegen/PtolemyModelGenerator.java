/*
 * Turns an SDFctrl controller into Ptolemy II MoML text for one composite entity named Controller,
 * which generateModelDescription returns as a string. That method first writes the header, the
 * icon and the SDF director. It then writes a boolean port plus a relationPort<name> relation for
 * each input and output variable of the GXWspec, one entity per actor, and finally the links for
 * each wire. Every helper appends to the shared controllerDescription buffer, and each actor
 * builder starts from a class-path template under resources/template/ptII. Every relation that
 * carries a vertex takes two coordinates from the running startingIndex counter. initiateWire
 * relies on relation names that the port and actor builders create, so ports and actors are
 * written before wires.
 */
package org.belronia.de.autocode4.gxw.codegen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.belronia.de.structuralcoder.gxw.GXWEngine;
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

public class PtolemyModelGenerator {

    /**
     * Counter for relation vertex coordinates. Each vertex reads it twice, multiplying by 10 and
     * incrementing each time: with the value 10 the vertex is [100,110] and the counter moves to
     * 12. generateModelDescription sets it back to 10 at the start of every run.
     */
    int startingIndex = 10;
    /**
     * Number for the next anonymous relation that initiateWire declares, giving relation200,
     * relation201 and so on. generateModelDescription does not reset it, so a second run on the
     * same instance continues numbering from where the first run stopped.
     */
    int relationIndex = 200;
    /**
     * Specification whose inputVars and outputVars become the Controller's external ports, in that
     * order.
     */
    GXWspec prob;

    /**
     * Only stores the spec; no text is built until generateModelDescription runs.
     */
    public PtolemyModelGenerator(GXWspec prob) {
        this.prob = prob;
    }
    /**
     * Output buffer shared by every builder method. They append their XML here instead of
     * returning it, so calling a builder directly adds to whatever buffer the last
     * generateModelDescription run left behind.
     */
    StringBuilder controllerDescription = new StringBuilder("");

    /**
     * Builds the whole Controller entity in one pass. An actor class or subtype not handled below
     * throws Exception and leaves the buffer half filled. Template read failures in the actor
     * builders also propagate, while a failure on the icon only gets logged.
     */
    public String generateModelDescription(SDFctrl sdfCtrl) throws Exception {
        // Both resets make repeated runs on one instance start from the same coordinates and an
        // empty buffer.
        startingIndex = 10;
        controllerDescription = new StringBuilder("");
        controllerDescription.append("<entity name=\"Controller\" class=\"ptolemy.actor.TypedCompositeActor\">\n");
        controllerDescription.append("<property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{255, 205}\"> </property>\n");
        // If the icon template cannot be read, the exception is logged under the GXWEngine logger
        // name and generation continues without the icon block.
        try {
            controllerDescription.append(addControllerIcon() + "\n");
        } catch (IOException ex) {
            Logger.getLogger(GXWEngine.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Fixed SDF director with iterations set to AUTO and a fixed location, written as a single
        // line.
        controllerDescription.append("<property name=\"SDF Director\" class=\"ptolemy.domains.sdf.kernel.SDFDirector\"><property name=\"iterations\" class=\"ptolemy.data.expr.Parameter\" value=\"AUTO\"></property><property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{55.0, 5.0}\"></property></property>\n");
        // Inputs are written before outputs. Each addIOport call also declares relationPort<var>
        // and links the port to it; initiateWire attaches internal ports to this relation when a
        // wire end starts with GI or GO.
        for (String var : prob.inputVars) {
            controllerDescription.append(addIOport(var, true) + "\n");
        }
        for (String var : prob.outputVars) {
            controllerDescription.append(addIOport(var, false) + "\n");
        }
        // Dispatches on the concrete actor class and then on its subtype enum, appending one
        // entity per actor and, for some builders, a relation that later wires name. Any subtype
        // not listed throws an Exception that aborts the whole run.
        for (Actor actor : sdfCtrl.getActors()) {
            if (actor instanceof EventActor) {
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
                // ResActor and InVaAdjActor have no subtype check and go straight to their
                // builders.
                initiateRes((ResActor) actor);
            } else if (actor instanceof InVaAdjActor) {
                initiateInVaAdj((InVaAdjActor) actor);
            } else {
                throw new Exception("Currently other types of Actor are not supported");
            }
        }
        // Wires come last, so the port, event, release and actor relations they name have already
        // been declared earlier in the text.
        for (Wire wire : sdfCtrl.getWires()) {
            initiateWire(wire);
        }
        // Closes the Controller entity opened at the start, before the buffer is turned into the
        // returned string.
        controllerDescription.append("</entity>\n");
        return controllerDescription.toString();
    }

    /**
     * Builds an FSMActor by writing the actor's phase-adjust count as parameter h between the
     * FlushP1 and FlushP2 templates. The h property tag is opened here but not closed, and no
     * closing entity tag is written, so FlushP2's text directly follows the open tag. No relation
     * is declared, so initiateWire joins wires on this actor through a numbered relation or
     * through the relation at their other end.
     */
    void initiateInVaAdj(InVaAdjActor actor) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");
        //the first part informing the description "<property name="h" class="ptolemy.data.expr.Parameter" value="2">"
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/FlushP1.txt");

        // getResourceAsStream returns null when the resource cannot be found, and the
        // InputStreamReader constructor then throws NullPointerException. That leaves the method
        // before anything reaches the shared buffer. The finally block closes the reader even when
        // reading fails partway.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        sb.append("<property name=\"h\" class=\"ptolemy.data.expr.Parameter\" value=\"" + String.valueOf(actor.getPhaseAdjustCount()) + "\">\n");
        is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/FlushP2.txt");
        // The second template reuses the same local variables with a fresh reader once the first
        // reader has been closed.
        br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        // Only the finished text reaches the shared buffer, plus one extra newline.
        controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * Writes an FSMActor from the InUB template, then declares relationPort<name> and links the
     * actor's output port to it. initiateWire redirects a source such as Ctrl_a.output to
     * relationPortCtrl_a, so the actor name must equal the text before the dot of such a wire's
     * source.
     */
    void initiateInUB(HighLevelCtrlActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/InUB.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");

        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        // Each relation uses two counter steps: with startingIndex 14 the vertex is [140,150] and
        // the counter ends at 16. The relation and link come after the template text, so their
        // position relative to the entity's closing tag depends on that template.
        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        sb.append("<link port=\"" + actor.getName() + ".output\" relation=\"relationPort" + actor.getName() + "\"/>\n");
        controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * Same structure as initiateInUB with the TrUB template: entity, relationPort<name> with a
     * vertex, and a link from <name>.output.
     */
    void initiateTrUB(HighLevelCtrlActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/TrUB.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        sb.append("<link port=\"" + actor.getName() + ".output\" relation=\"relationPort" + actor.getName() + "\"/>\n");
        controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * Copies the Rising template into an FSMActor named after the actor. Only names starting with
     * event or release get their own relation<name>, linked to the out port. initiateWire maps a
     * source like event3.out to relationevent3, which matches that name.
     */
    void initiateRisingEdgeMonitor(EventActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Rising.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        controllerDescription.append(sb.toString() + "\n");
        // Rising-edge monitors with other names get no relation here. initiateWire links their
        // ports through a numbered relation or through the relation at the other end of the wire.
        if (actor.getName().startsWith("event") || actor.getName().startsWith("release")){
        controllerDescription.append("<relation name=\"relation"+actor.getName()+"\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        controllerDescription.append("<link port=\""+actor.getName()+".out\" relation=\"relation"+actor.getName()+"\"/>\n");
            
        }
    }

    /**
     * Falling-edge counterpart of initiateRisingEdgeMonitor, differing only in the Falling
     * template it copies.
     */
    void initiateFallingEdgeMonitor(EventActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Falling.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        controllerDescription.append(sb.toString() + "\n");
                if (actor.getName().startsWith("event") || actor.getName().startsWith("release")){
        controllerDescription.append("<relation name=\"relation"+actor.getName()+"\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        controllerDescription.append("<link port=\""+actor.getName()+".out\" relation=\"relation"+actor.getName()+"\"/>\n");
            
        }
    }

    /**
     * Turns one wire into MoML links. Prefix rules rewrite port names into relation names, and two
     * flags record whether each end became a relation; the flags pick one of four link forms at
     * the end. The early rules read the original port strings, while the LogicalNot and Not rules
     * read sPort and dPort as already rewritten. A rewritten name begins with relation, so those
     * later rules don't fire on it.
     */
    void initiateWire(Wire w) {
        // A wire with .dc anywhere in either port name produces no link at all.
        if (w.getSourcePort().contains(".dc") || w.getDestPort().contains(".dc")) {
            return;
        }

        String sPort = w.getSourcePort();
        String dPort = w.getDestPort();
        boolean isSourceRelationUsed = false;
        boolean isDestRelationUsed = false;

        // GI and GO are both two characters long, so substring(2) strips either one. For example,
        // GIspeed becomes relationPortspeed, the relation addIOport declares for a variable named
        // speed.
        if (w.getSourcePort().startsWith("GI") || w.getSourcePort().startsWith("GO")) {
            //it is for the external ports, so need to replace with the predefined variable name
            sPort = "relationPort" + w.getSourcePort().substring("GI".length());
            isSourceRelationUsed = true;
        }
        // event3.out becomes relationevent3, the name the edge and complex monitor builders give
        // an event actor's relation.
        if (w.getSourcePort().startsWith("event") && w.getSourcePort().endsWith(".out")) {
            //it is to use event relation
            sPort = "relationevent" + w.getSourcePort().substring("event".length(), w.getSourcePort().indexOf(".out"));
            isSourceRelationUsed = true;
        }
        // Gate builders link their event relation to the output port, so the .output form maps the
        // same way: event4.output becomes relationevent4, as declared by initiateAnd or
        // initiateOr.
        if (w.getSourcePort().startsWith("event") && w.getSourcePort().endsWith(".output")) {
            //it is to use event relation
            sPort = "relationevent" + w.getSourcePort().substring("event".length(), w.getSourcePort().indexOf(".output"));
            isSourceRelationUsed = true;
        }
        // Release sources follow the same pattern with the relationrelease prefix, so release1.out
        // becomes relationrelease1.
        if (w.getSourcePort().startsWith("release") && w.getSourcePort().endsWith(".out")) {
            //it is to use release relation
            sPort = "relationrelease" + w.getSourcePort().substring("release".length(), w.getSourcePort().indexOf(".out"));
            isSourceRelationUsed = true;
        }
        if (w.getSourcePort().startsWith("release") && w.getSourcePort().endsWith(".output")) {
            //it is to use release relation
            sPort = "relationrelease" + w.getSourcePort().substring("release".length(), w.getSourcePort().indexOf(".output"));
            isSourceRelationUsed = true;
        }
        // Destinations starting with GO or GI map to the port relation just like sources, so
        // GOvalve becomes relationPortvalve.
        if (w.getDestPort().startsWith("GO") || w.getDestPort().startsWith("GI")) {
            //it is for the external ports, so need to replace with the predefined variable name
            dPort = "relationPort" + w.getDestPort().substring("GI".length());
            isDestRelationUsed = true;
        }
        // The text before the first dot is kept, so Ctrl_a.output becomes relationPortCtrl_a, the
        // relation that the IfTB, Iff, TrUB, InUB and TernaryNot builders declare for an actor
        // named Ctrl_a.
        if (w.getSourcePort().startsWith("Ctrl_") && w.getSourcePort().endsWith("output")) {
            //it starts with Ctrl_, we need to associate to a output variable 
            sPort = "relationPort" + w.getSourcePort().substring(0, w.getSourcePort().indexOf("."));
            isSourceRelationUsed = true;
        }
        // The whole port string is prefixed here, port suffix included, so LogicalNot_x.output
        // becomes relationPortLogicalNot_x.output.
        if (sPort.startsWith("LogicalNot")) {
            isSourceRelationUsed = true;
            sPort = "relationPort" + sPort;
        }
        // A destination on a Not actor, unless the port name ends in input, becomes relationPort
        // plus the text before the first dot. For example, Not2.x becomes relationPortNot2.
        if (dPort.startsWith("Not") && !dPort.endsWith("input")) {
            isDestRelationUsed = true;
            dPort = "relationPort" + dPort.substring(0, dPort.indexOf("."));
        }
        // Source ports on Not actors get the same rewrite without the input exception, so
        // Not2.output becomes relationPortNot2.
        if (sPort.startsWith("Not")) {
            isSourceRelationUsed = true;
            sPort = "relationPort" + sPort.substring(0, sPort.indexOf("."));
        }
        // Neither end is a relation. A new numbered relation such as relation200 is declared and
        // both ports are linked to it, which also advances relationIndex.
        if (!isSourceRelationUsed && !isDestRelationUsed) {
            int index = relationIndex++;
            controllerDescription.append("<relation name=\"relation" + String.valueOf(index) + "\" class=\"ptolemy.actor.TypedIORelation\"></relation>");
            controllerDescription.append("<link port=\"" + sPort + "\" relation=\"relation" + String.valueOf(index) + "\"/>\n");
            controllerDescription.append("<link port=\"" + dPort + "\" relation=\"relation" + String.valueOf(index) + "\"/>\n");
        } else if (isSourceRelationUsed && !isDestRelationUsed) {
            // Only the source end is a relation, so the destination port is linked straight to it.
            controllerDescription.append("<link port=\"" + dPort + "\" relation=\"" + sPort + "\"/>\n");
        } else if (!isSourceRelationUsed && isDestRelationUsed) {
            // Only the destination end is a relation, so the source port is linked to it.
            controllerDescription.append("<link port=\"" + sPort + "\" relation=\"" + dPort + "\"/>\n");
        } else {
            // Both ends are relations. MoML joins two relations with a link that names relation1
            // and relation2 instead of a port.
            controllerDescription.append("<link relation1=\"" + sPort + "\" relation2=\"" + dPort + "\"/>\n");
        }
    }

    /**
     * Writes a library LogicalNot actor whose entity name gets the LogicalNot_ prefix, so wires
     * must use the prefixed name to reach it. It then declares relationPortLogicalNot_<name> with
     * a vertex and links the actor's output port to it.
     */
    void initiateLogicalNot(LogicGateActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/LogicalNot.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"LogicalNot_" + actor.getName() + "\" class=\"ptolemy.actor.lib.logic.LogicalNot\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        // The relation carries the LogicalNot_ prefix as well and takes two more startingIndex
        // steps.
        sb.append("<relation name=\"relationPort" + "LogicalNot_" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        sb.append("\n");
        sb.append("<link port=\"LogicalNot_" + actor.getName() + ".output\" relation=\"relationPort" + "LogicalNot_" + actor.getName() + "\"/>\n");
        controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * Writes a LogicGate entity from the Or template; initiateAnd writes the same class and
     * differs only in the template it copies. Names starting with event or release also get
     * relation<name> on the output port, which initiateWire reaches through its .output rules.
     */
    void initiateOr(LogicGateActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Or.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.actor.lib.logic.LogicGate\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        controllerDescription.append(sb.toString() + "\n");
        // Gates with other names get no relation of their own, so their wires fall back to the
        // generic linking in initiateWire.
        if (actor.getName().startsWith("event") || actor.getName().startsWith("release")) {
            controllerDescription.append("<relation name=\"relation" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
            controllerDescription.append("<link port=\"" + actor.getName() + ".output\" relation=\"relation" + actor.getName() + "\"/>\n");
        }
    }

    /**
     * Same as initiateOr except for the And template.
     */
    void initiateAnd(LogicGateActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/And.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.actor.lib.logic.LogicGate\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        controllerDescription.append(sb.toString() + "\n");
        if (actor.getName().startsWith("event") || actor.getName().startsWith("release")) {

            controllerDescription.append("<relation name=\"relation" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
            controllerDescription.append("<link port=\"" + actor.getName() + ".output\" relation=\"relation" + actor.getName() + "\"/>\n");
        }
    }

    /**
     * Writes an FSMActor from the TernaryNot template, then relationPort<name> with a vertex and a
     * link from <name>.output. The IfTB, Iff, TrUB and InUB builders follow the same pattern.
     */
    void initiateTernaryNot(LogicGateActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/TernaryNot.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        sb.append("<link port=\"" + actor.getName() + ".output\" relation=\"relationPort" + actor.getName() + "\"/>\n");
        controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * FSMActor from the IfTB template plus relationPort<name> linked to its output port, using two
     * more startingIndex steps.
     */
    void initiateIfTB(HighLevelCtrlActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/IfTB.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        sb.append("<link port=\"" + actor.getName() + ".output\" relation=\"relationPort" + actor.getName() + "\"/>\n");
        controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * Unlike the other high-level builders, this one writes a BooleanToAnything conversion actor
     * instead of an FSMActor. The relationPort<name> relation and the output link follow the usual
     * pattern.
     */
    void initiateIff(HighLevelCtrlActor actor) throws Exception {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Iff.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.actor.lib.conversions.BooleanToAnything\">");
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        sb.append("<link port=\"" + actor.getName() + ".output\" relation=\"relationPort" + actor.getName() + "\"/>\n");
        controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * Generates a whole FSMActor for a Complex event property. Each input keeps a history of H =
     * highestNumberOfX values in parameters in<i>_<j>, with slot H-1 the newest. The first
     * transition fills the newest slots and sets count to wait-1, and the relation2 self loop only
     * shifts history while count is positive. Once count reaches zero, relation3 or relation4
     * outputs true or false depending on the property. In0 and slot H-1 are written literally, so
     * at least one input and H of at least 1 are assumed. Only IOException is declared.
     */
    void createGenericEventActor(EventActor actor) throws IOException {
        // Property text that is split into conjuncts on && further down.
        String property = actor.getProperty();
        String monitorName = actor.getName();
        // Number of in<i> ports; each one gets H history parameters.
        int inputVarSize = actor.getInputVarSize();
        int highestNumberOfX = actor.getHighestNumberOfX();
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + monitorName + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Monitor.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        // wait holds H, and count starts at 0; both are then read or changed only by the
        // transition actions below.
        sb.append("        <property name=\"wait\" class=\"ptolemy.data.expr.Parameter\" value=\""+String.valueOf(highestNumberOfX)+"\">\r\n"
                + "            <property name=\"_hideName\" class=\"ptolemy.kernel.util.SingletonAttribute\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_icon\" class=\"ptolemy.vergil.icon.ValueIcon\">\r\n"
                + "                <property name=\"_color\" class=\"ptolemy.actor.gui.ColorAttribute\" value=\"{0.0, 0.0, 1.0, 1.0}\">\r\n"
                + "                </property>\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_smallIconDescription\" class=\"ptolemy.kernel.util.SingletonConfigurableAttribute\">\r\n"
                + "                <configure>\r\n"
                + "      <svg>\r\n"
                + "        <text x=\"20\" style=\"font-size:14; font-family:SansSerif; fill:blue\" y=\"20\">-P-</text>\r\n"
                + "      </svg>\r\n"
                + "    </configure>\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_editorFactory\" class=\"ptolemy.vergil.toolbox.VisibleParameterEditorFactory\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"[20.0, 680.0]\">\r\n"
                + "            </property>\r\n"
                + "        </property>\n");
        sb.append("        <property name=\"count\" class=\"ptolemy.data.expr.Parameter\" value=\"0\">\r\n"
                + "            <property name=\"_hideName\" class=\"ptolemy.kernel.util.SingletonAttribute\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_icon\" class=\"ptolemy.vergil.icon.ValueIcon\">\r\n"
                + "                <property name=\"_color\" class=\"ptolemy.actor.gui.ColorAttribute\" value=\"{0.0, 0.0, 1.0, 1.0}\">\r\n"
                + "                </property>\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_smallIconDescription\" class=\"ptolemy.kernel.util.SingletonConfigurableAttribute\">\r\n"
                + "                <configure>\r\n"
                + "      <svg>\r\n"
                + "        <text x=\"20\" style=\"font-size:14; font-family:SansSerif; fill:blue\" y=\"20\">-P-</text>\r\n"
                + "      </svg>\r\n"
                + "    </configure>\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_editorFactory\" class=\"ptolemy.vergil.toolbox.VisibleParameterEditorFactory\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"[20.0, 650.0]\">\r\n"
                + "            </property>\r\n"
                + "        </property>\n");
 

        // One history parameter per input and slot, all starting false. With 2 inputs and H=3
        // these are in0_0 to in0_2 and in1_0 to in1_2.
        for (int i = 0; i < inputVarSize; i++) {

            for (int j = 0; j < highestNumberOfX; j++) {
                sb.append("        <property name=\""+"in" +String.valueOf(i)+"_"+String.valueOf(j)+"\" class=\"ptolemy.data.expr.Parameter\" value=\"false\">\r\n"
                        + "            <property name=\"_hideName\" class=\"ptolemy.kernel.util.SingletonAttribute\">\r\n"
                        + "            </property>\r\n"
                        + "            <property name=\"_icon\" class=\"ptolemy.vergil.icon.ValueIcon\">\r\n"
                        + "                <property name=\"_color\" class=\"ptolemy.actor.gui.ColorAttribute\" value=\"{0.0, 0.0, 1.0, 1.0}\">\r\n"
                        + "                </property>\r\n"
                        + "            </property>\r\n"
                        + "            <property name=\"_smallIconDescription\" class=\"ptolemy.kernel.util.SingletonConfigurableAttribute\">\r\n"
                        + "                <configure>\r\n"
                        + "      <svg>\r\n"
                        + "        <text x=\"20\" style=\"font-size:14; font-family:SansSerif; fill:blue\" y=\"20\">-P-</text>\r\n"
                        + "      </svg>\r\n"
                        + "    </configure>\r\n"
                        + "            </property>\r\n"
                        + "            <property name=\"_editorFactory\" class=\"ptolemy.vergil.toolbox.VisibleParameterEditorFactory\">\r\n"
                        + "            </property>\r\n"
                        + "            <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"[20.0, 650.0]\">\r\n"
                        + "            </property>\r\n"
                        + "        </property>\n");
            }
        }

        // Boolean ports in0 to in<n-1>, whose names match the history prefixes and the isPresent
        // tests in the guards.
        for (int i = 0; i < inputVarSize; i++) {
            sb.append("        <port name=\"" + "in" + String.valueOf(i) + "\" class=\"ptolemy.actor.TypedIOPort\">\r\n"
                    + "            <property name=\"input\"/>\r\n"
                    + "            <property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"boolean\">\r\n"
                    + "            </property>\r\n"
                    + "            <property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\r\n"
                    + "            </property>\r\n"
                    + "            <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{20.0, 200.0}\">\r\n"
                    + "            </property>\r\n"
                    + "        </port>\r\n");
        }

        // The single boolean output out, which every transition writes.
        sb.append("        <port name=\"out\" class=\"ptolemy.actor.TypedIOPort\">\r\n"
                + "            <property name=\"output\"/>\r\n"
                + "            <property name=\"defaultValue\" class=\"ptolemy.data.expr.Parameter\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"boolean\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{580.0, 200.0}\">\r\n"
                + "            </property>\r\n"
                + "        </port>\n");

        // init is the initial state and is left only by the first transition; state is the target
        // of every transition.
        sb.append("        <entity name=\"init\" class=\"ptolemy.domains.modal.kernel.State\">\r\n"
                + "            <property name=\"isInitialState\" class=\"ptolemy.data.expr.Parameter\" value=\"true\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_hideName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"[190.0, 365.0]\">\r\n"
                + "            </property>\r\n"
                + "        </entity>\r\n"
                + "        <entity name=\"state\" class=\"ptolemy.domains.modal.kernel.State\">\r\n"
                + "            <property name=\"_hideName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"[305.0, 420.0]\">\r\n"
                + "            </property>\r\n"
                + "        </entity>\n");

        // First transition, taken once every input has a token. The guard starts with in0
        // literally and adds the other inputs from 1, joined by &amp;&amp; because the expression
        // sits inside an XML attribute.
        sb.append("        <relation name=\"relation\" class=\"ptolemy.domains.modal.kernel.Transition\">\r\n"
                + "            <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"" + "in0_isPresent ");
        for (int i = 1; i < inputVarSize; i++) {

            sb.append("&amp;&amp; in"+String.valueOf(i) + "_isPresent ");
        }
        // On entry count becomes wait-1 and only the newest slot of each input is filled, while
        // older slots keep their false defaults. With 2 inputs and H=3 this gives count = wait -
        // 1; in0_2 = in0; in1_2 = in1.
        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"out = false\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"setActions\" class=\"ptolemy.domains.modal.kernel.CommitActionsAttribute\" value=\"count = wait - 1; in0_"+String.valueOf(highestNumberOfX - 1)+" = in0");
        for (int i = 1; i < inputVarSize; i++) {
            sb.append("; in"+String.valueOf(i) + "_"+String.valueOf(highestNumberOfX - 1)+" = in"+String.valueOf(i));
        }  
        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"0.6283185307179586\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"0.5865727088128372\">\r\n"
                + "            </property>\r\n"
                + "        </relation>\n");


        // Self loop while count is positive: output false, count down by one, and every history
        // shifted one slot older. Because count starts at H-1, the first real decision falls on
        // firing H+1. For H=3, firings 2 and 3 only shift and firing 4 evaluates the property.
        sb.append("        <relation name=\"relation2\" class=\"ptolemy.domains.modal.kernel.Transition\">\r\n"
                + "            <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"count &gt; 0 &amp;&amp; in0_isPresent ");
        for (int i = 1; i < inputVarSize; i++) {
            sb.append("&amp;&amp; in"+String.valueOf(i) + "_isPresent ");
        }
        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"out = false\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"setActions\" class=\"ptolemy.domains.modal.kernel.CommitActionsAttribute\" value=\"count = count - 1 ");
        // Assignments go oldest slot first, so each slot copies its newer neighbour before that
        // neighbour is overwritten. For one input and H=2 the value reads count = count - 1 ;
        // in0_0 = in0_1; in0_1 = in0.
        for (int i = 0; i < inputVarSize; i++) {

            for (int j = 0; j < highestNumberOfX; j++) {
                if (j == highestNumberOfX -1)
                    sb.append( "; in"+String.valueOf(i)+"_"+String.valueOf(j)+" = in"+String.valueOf(i));
                else
                sb.append("; in"+String.valueOf(i) + "_"+String.valueOf(j)+" = in"+String.valueOf(i)+"_"+String.valueOf(j+1));
            }

        }
        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.7523443052248178\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-0.6395826113937135\">\r\n"
                + "            </property>\r\n"
                + "        </relation>");
        //parse the property statement
        StringBuffer positiveCondition = new StringBuffer("");

        // Decision transition: count is zero, all inputs are present and the property holds, so
        // the output is true. Neither this transition nor relation4 changes count, so once the
        // first decision is reached every later firing is also a decision.
        sb.append("        <relation name=\"relation3\" class=\"ptolemy.domains.modal.kernel.Transition\">\r\n"
                + "            <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"count == 0 ");
        for (int i = 0; i < inputVarSize; i++) {
            sb.append("&amp;&amp; in"+String.valueOf(i)+"_isPresent ");
        }
        // The property goes inside parentheses so relation4 can negate exactly the same text with
        // !( ... ).
        sb.append("&amp;&amp; (");

        // first keeps the separator off the first conjunct and is reused later for the set-action
        // lists.
        boolean first = true;
               
        // Splits on the literal && into conjuncts, each turned into one variable reference and
        // rejoined with the escaped &amp;&amp;.
        String[] items = property.split("\\&\\&");
        for (String item : items) {
            //retrieve how far back the item looks, parse the variable 
            int stepsBack = highestNumberOfX - Utility.getMaxNumConsecutiveX(item);
            // A count equal to H yields the bare port name, which is the value arriving in the
            // current firing. With H=3, a count of 3 gives in1 and a count of 1 gives in1_1.
            if (stepsBack == 0){
                String var = item.substring(item.lastIndexOf("X") + 1).trim();
                if (first) {
                    positiveCondition.append(var);
                    first = false;
                } else {
                    positiveCondition.append(" &amp;&amp; " + var);
                } 
            }
            else{
                String var = item.substring(item.lastIndexOf("X") + 1).trim();
                if (first) {
                    positiveCondition.append(var+"_"+String.valueOf(highestNumberOfX - stepsBack));
                    first = false;
                } else {
                    positiveCondition.append(" &amp;&amp; " + var + "_" + String.valueOf(highestNumberOfX - stepsBack));
                }                
            }
        }
        sb.append(positiveCondition.toString());
        sb.append(")\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"out = true\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"setActions\" class=\"ptolemy.domains.modal.kernel.CommitActionsAttribute\" value=\" ");
        // Same shift as relation2 but with no count update, so first stops a semicolon appearing
        // before the first assignment. For one input and H=2 the value reads in0_0 = in0_1; in0_1
        // = in0.
        first = true;    
        for (int i = 0; i < inputVarSize; i++) {
            for (int j = 0; j < highestNumberOfX; j++) {
                if (j == highestNumberOfX -1){
                    if (first){ 
                        first = false;
                    sb.append(  " in"+ String.valueOf(i)+"_"+String.valueOf(j) +" = in"+String.valueOf(i));
                    }
                    else
                        sb.append( "; in"+String.valueOf(i)+"_"+String.valueOf(j) +" = in"+String.valueOf(i));
                }
                else{
                    if (first){
                        first = false;
                        sb.append(" in"+ String.valueOf(i) + "_"+String.valueOf(j)+" = in" +String.valueOf(i)+"_"+String.valueOf(j+1));
                        
                    }
                    else
                    sb.append("; in"+String.valueOf(i) + "_"+String.valueOf(j)+" = in" +String.valueOf(i)+"_"+String.valueOf(j+1));
                    }
                } 
            
        }
        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.138626810299958\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-1.5117651599407211\">\r\n"
                + "            </property>\r\n"
                + "        </relation>");

        // Complement of relation3: count is zero, all inputs are present and the property is
        // false, so the output is false, with the same history shift.
        sb.append("        <relation name=\"relation4\" class=\"ptolemy.domains.modal.kernel.Transition\">\r\n"
                + "            <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"count == 0 ");
        for (int i = 0; i < inputVarSize; i++) {
            sb.append("&amp;&amp; in"+String.valueOf(i) + "_isPresent ");
        }
        // Negating the identical positiveCondition text ensures that at count zero exactly one of
        // relation3 and relation4 has a true guard.
        sb.append("&amp;&amp; !(");

 
 
        sb.append(positiveCondition.toString())
                .append(")\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"out = false\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"setActions\" class=\"ptolemy.domains.modal.kernel.CommitActionsAttribute\" value=\" ");
        // Builds the same shift list as relation3 with the same first-flag logic.
        first = true;    
        for (int i = 0; i < inputVarSize; i++) {
            for (int j = 0; j < highestNumberOfX; j++) {
                if (j == highestNumberOfX -1){
                    if (first){ 
                        first = false;
                    sb.append(  " in"+ String.valueOf(i)+"_"+String.valueOf(j) +" = in"+String.valueOf(i));
                    }
                    else
                        sb.append( "; in"+String.valueOf(i)+"_"+String.valueOf(j) +" = in"+String.valueOf(i));
                }
                else{
                    if (first){
                        first = false;
                        sb.append(" in"+ String.valueOf(i) + "_"+String.valueOf(j)+" = in" +String.valueOf(i)+"_"+String.valueOf(j+1));
                        
                    }
                    else
                    sb.append("; in"+String.valueOf(i) + "_"+String.valueOf(j)+" = in" +String.valueOf(i)+"_"+String.valueOf(j+1));
                    }
                } 
            
        }
        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.77446992056039\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-2.870710834633854\">\r\n"
                + "            </property>\r\n"
                + "        </relation>");
        
        // init's outgoing port goes only to relation. state is both source and target of relation2
        // to relation4, making them self loops, and its incoming link to relation makes it the
        // target of the first transition.
        sb.append("        <link port=\"init.outgoingPort\" relation=\"relation\"/>\r\n"
                + "        <link port=\"state.incomingPort\" relation=\"relation\"/>\r\n"
                + "        <link port=\"state.incomingPort\" relation=\"relation2\"/>\r\n"
                + "        <link port=\"state.incomingPort\" relation=\"relation3\"/>\r\n"
                + "        <link port=\"state.incomingPort\" relation=\"relation4\"/>\r\n"
                + "        <link port=\"state.outgoingPort\" relation=\"relation2\"/>\r\n"
                + "        <link port=\"state.outgoingPort\" relation=\"relation3\"/>\r\n"
                + "        <link port=\"state.outgoingPort\" relation=\"relation4\"/>\r\n"
                + "    </entity>\r\n\n");
        // The monitor entity is closed inside sb, so the optional relation below sits at
        // Controller level next to it.
        controllerDescription.append(sb);
        // As with the edge monitors, only event or release names get relation<name> on the out
        // port for initiateWire's .out rules.
        if (monitorName.startsWith("event") || monitorName.startsWith("release")) {
            controllerDescription.append("<relation name=\"relation" + monitorName + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
            controllerDescription.append("<link port=\"" + monitorName + ".out\" relation=\"relation" + monitorName + "\"/>\n");

        }
    }

    /**
     * Generates an FSMActor with one state whose self loops output true, false or the parameter A,
     * depending on integer inputs. A takes the string from getUnknownParameter as its expression
     * and is written between the ResolutionP1 and ResolutionP2 templates, with its property tag
     * left open before P2's text. An actor with no inputs gets a single input instead, so the
     * actor can still fire.
     */
    public void initiateRes(ResActor actor) throws Exception {
        String value = actor.getUnknownParameter();
        int numberOfInput = actor.getNumberOfInputPorts();
        StringBuilder sb = new StringBuilder();
        String firstInputVariable = actor.getFirstInputVariable();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/ResolutionP1.txt");

        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            String line = br.readLine();
            while (line != null) {

                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }

        // The value is inserted as given, so it becomes A's expression exactly as written by the
        // actor.
        sb.append("<property name=\"" + "A" + "\" class=\"ptolemy.data.expr.Parameter\" value=\"" + value + "\">\n");
        is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/ResolutionP2.txt");

        br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            String line = br.readLine();
            while (line != null) {

                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        // Boolean output port and the single initial state shared by both branches below.
        sb.append("            <port name=\"" + "output" + "\" class=\"ptolemy.actor.TypedIOPort\">\n"
                + "                <property name=\"output\"/>\n"
                + "                <property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"boolean\">\n"
                + "                </property>\n"
                + "                <property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\n"
                + "                </property>\n"
                + "                <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{580.0, 200.0}\">\n"
                + "                </property>\n"
                + "            </port>\n"
                + "            <entity name=\"state\" class=\"ptolemy.domains.modal.kernel.State\">\n"
                + "                <property name=\"isInitialState\" class=\"ptolemy.data.expr.Parameter\" value=\"true\">\n"
                + "                </property>\n"
                + "                <property name=\"_hideName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\n"
                + "                </property>\n"
                + "                <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"[270.0, 350.0]\">\n"
                + "                </property>\n"
                + "            </entity>");
        // No inputs: one boolean port input0 is created, and a single self loop outputs A whenever
        // input0 holds a token. Both console messages are informational and generation continues.
        if (numberOfInput == 0) {
            System.err.println("Output variable " + actor.getName().substring("Res".length()) + " is not being influenced by any input variable; will add a wire to one of the input ports");
            sb.append("            <port name=\"input0\" class=\"ptolemy.actor.TypedIOPort\">\n"
                    + "                <property name=\"input\"/>\n"
                    + "                <property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"boolean\">\n"
                    + "                </property>\n"
                    + "                <property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\n"
                    + "                </property>\n"
                    + "                <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{20.0, 200}\">\n"
                    + "                </property>\n"
                    + "            </port>");
            sb.append("       <relation name=\"relation3\" class=\"ptolemy.domains.modal.kernel.Transition\">\n"
                    + "                <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"" + "input0_isPresent ");
            sb.append("&amp;&amp; input0_isPresent ");
            sb.append("\">\n"
                    + "                </property>\n"
                    + "                <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = A\">\n"
                    + "                </property>\n"
                    + "                <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.138626810299958\">\n"
                    + "                </property>\n"
                    + "                <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-1.5117651599407211\">\n"
                    + "                </property>\n"
                    + "            </relation>");
            sb.append("           <link port=\"state.incomingPort\" relation=\"relation3\"/>\n"
                    + "            <link port=\"state.outgoingPort\" relation=\"relation3\"/>\n"
                    + "        </entity>");
            sb.append("\n");
            System.out.println("IMPORTANT: Create an additional wire to connect to the Res block, such that the output can be fired during execution");
            // Links input0 to relationPort<firstInputVariable>, the relation addIOport declares
            // for a spec variable of that name, so tokens arriving there fire the transition. The
            // link comes after the closing entity tag, at Controller level.
            sb.append("<link port=\"" + actor.getName() + ".input0\" relation=\"relationPort" + firstInputVariable + "\"/>\n");
        } else {
            // Input ports here are int, not boolean. Each gets a y location of 200 plus a random
            // multiple of 20 between 0 and 180, so the drawing layout varies from run to run.
            Random generator = new Random();

            for (int i = 0; i < numberOfInput; i++) {
                sb.append("            <port name=\"" + "input" + String.valueOf(i) + "\" class=\"ptolemy.actor.TypedIOPort\">\n"
                        + "                <property name=\"input\"/>\n"
                        + "                <property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"int\">\n"
                        + "                </property>\n"
                        + "                <property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\n"
                        + "                </property>\n"
                        + "                <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{20.0, " + String.valueOf(200 + generator.nextInt(10) * 20) + "}\">\n"
                        + "                </property>\n"
                        + "            </port>");

            }
            // Transition relation: every input is present and at least one equals 1, so the output
            // is true. Presence tests are joined with &amp;&amp;, value tests with ||.
            sb.append("            <relation name=\"relation\" class=\"ptolemy.domains.modal.kernel.Transition\">\n"
                    + "                <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"" + "input0_isPresent ");
            for (int i = 1; i < numberOfInput; i++) {
                sb.append("&amp;&amp; input" + String.valueOf(i) + "_isPresent ");
            }
            sb.append("&amp;&amp; (input0 == 1 ");
            for (int i = 1; i < numberOfInput; i++) {
                sb.append("|| input" + String.valueOf(i) + " == 1 ");
            }
            sb.append(")\">\n"
                    + "                </property>\n"
                    + "                <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = true" + "\">\n"
                    + "                </property>\n"
                    + "                <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.2633426922438384\">\n"
                    + "                </property>\n"
                    + "                <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-3.676320148481004\">\n"
                    + "                </property>\n"
                    + "            </relation>");
            // When all inputs are present and any input equals 0, the output is false.
            sb.append("            <relation name=\"relation2\" class=\"ptolemy.domains.modal.kernel.Transition\">\n"
                    + "                <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"" + "input0_isPresent ");
            for (int i = 1; i < numberOfInput; i++) {
                sb.append("&amp;&amp; input" + String.valueOf(i) + "_isPresent ");
            }
            sb.append("&amp;&amp; (input0 == 0 ");
            for (int i = 1; i < numberOfInput; i++) {
                sb.append("|| input" + String.valueOf(i) + " == 0 ");
            }
            sb.append(")\">\n"
                    + "                </property>\n"
                    + "  <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = false" + "\">\n"
                    + "                </property>\n"
                    + "                <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.2633426922438384\">\n"
                    + "                </property>\n"
                    + "                <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-3.676320148481004\">\n"
                    + "                </property>"
                    + "            </relation>");
            // relation3: every input is present and greater than 1, so the output becomes A. For
            // two inputs with values 2 and 3, only this guard is true.
            sb.append("       <relation name=\"relation3\" class=\"ptolemy.domains.modal.kernel.Transition\">\n"
                    + "                <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"" + "input0_isPresent ");
            for (int i = 1; i < numberOfInput; i++) {
                sb.append("&amp;&amp; input" + String.valueOf(i) + "_isPresent ");
            }
            sb.append("&amp;&amp; (input0 &gt; 1 ");
            for (int i = 1; i < numberOfInput; i++) {
                sb.append("&amp;&amp;  input" + String.valueOf(i) + " &gt; 1 ");
            }
            sb.append(")"
                    + "\">\n"
                    + "                </property>\n"
                    + "                <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = A\">\n"
                    + "                </property>\n"
                    + "                <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.138626810299958\">\n"
                    + "                </property>\n"
                    + "                <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-1.5117651599407211\">\n"
                    + "                </property>\n"
                    + "            </relation>");
            // All three transitions start and end at state, the only state, which is also the
            // initial one.
            sb.append("            <link port=\"state.incomingPort\" relation=\"relation\"/>\n"
                    + "            <link port=\"state.incomingPort\" relation=\"relation2\"/>\n"
                    + "            <link port=\"state.incomingPort\" relation=\"relation3\"/>\n"
                    + "            <link port=\"state.outgoingPort\" relation=\"relation\"/>\n"
                    + "            <link port=\"state.outgoingPort\" relation=\"relation2\"/>\n"
                    + "            <link port=\"state.outgoingPort\" relation=\"relation3\"/>\n"
                    + "        </entity>");
            sb.append("\n");
        }
        // The entity is closed inside sb in both branches; in the zero-input branch the extra link
        // follows it at Controller level.
        controllerDescription.append(sb);
    }

    /**
     * Returns the ControllerIcon template text with every line ending in a newline. IOException
     * propagates to generateModelDescription, which logs it.
     */
    String addControllerIcon() throws IOException {
        InputStream is = getClass().getClassLoader().getResourceAsStream("resources/template/ptII/ControllerIcon.txt");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        try {
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        return sb.toString();

    }

    /**
     * Declares an external boolean port for one spec variable, its relation relationPort<var> with
     * a vertex, and the link between them. It returns the text instead of appending it, but it
     * still advances startingIndex by two.
     */
    String addIOport(String var, boolean isInput) {
        StringBuffer result = new StringBuffer("");
        result.append("<port name=\"" + var + "\" class=\"ptolemy.actor.TypedIOPort\">");
        if (isInput) {
            result.append("<property name=\"input\"/>");
        } else {
            result.append("<property name=\"output\"/>");
        }
        result.append("<property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"boolean\"></property><property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\"></property></port>");
        result.append("\n");
        // The first port of a run, with startingIndex 10, gets vertex [100,110], and the next port
        // gets [120,130].
        result.append("<relation name=\"relationPort" + var + "\" class=\"ptolemy.actor.TypedIORelation\"><vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + "," + String.valueOf(startingIndex++ * 10) + "]\"></vertex></relation>");
        result.append("\n");
        result.append("<link port=\"" + var + "\" relation=\"relationPort" + var + "\"/>\n");
        return result.toString();
    }
}
