/*
 * Turns an SDFctrl graph of actors and wires, plus the input and output variable lists of a
 * GXWspec, into the XML text of a Ptolemy II composite actor named Controller that runs under an
 * SDF director. generateModelDescription resets the shared state and writes the frame and the
 * boundary ports. It then emits one entity per actor through the type-specific methods and finally
 * one link set per wire. Most actor methods copy a template from resources/template/ptII on the
 * classpath after an entity tag, and some then add a relation whose name initiateWire rebuilds
 * from port names to attach wires to it. The actor and wire methods append into the shared
 * controllerDescription field, so they only make sense as steps of generateModelDescription, with
 * every actor emitted before any wire.
 */
package org.belronia.de.structuralcoder.gxw.codegen;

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

/**
 * This is the generator for Ptolemy II code
 */
public class PtolemyModelGenerator {

    /**
     * Counter used only to place relation vertices on the canvas. Each relation takes two
     * consecutive values times ten, so a relation created while it is 10 gets vertex [100,110] and
     * leaves it at 12. generateModelDescription puts it back to 10 at the start of every call.
     */
    int startingIndex = 10;
    /**
     * Number given to the anonymous relations that initiateWire creates when neither end of a wire
     * already names a relation, giving relation200, relation201 and so on. Unlike startingIndex,
     * generateModelDescription does not reset it, so a second call on the same instance continues
     * the numbering from where the first stopped.
     */
    int relationIndex = 200;
    /**
     * Specification whose inputVars and outputVars become the controller's boundary ports; it is
     * set once by the constructor and only read afterwards.
     */
    GXWspec prob;

    /**
     * Only stores the specification; no text is produced until generateModelDescription is called
     * with an SDFctrl.
     */
    public PtolemyModelGenerator(GXWspec prob) {
        this.prob = prob;
    }

    /**
     * Output buffer shared by every actor and wire method, each of which appends its XML here
     * instead of returning it. generateModelDescription replaces it with a fresh builder on each
     * call, so text from an earlier model is not carried into the next one.
     */
    StringBuilder controllerDescription = new StringBuilder("");

    /**
     * The overall function
     * @param sdfCtrl
     * @return 
     */
    public String generateModelDescription(SDFctrl sdfCtrl) throws Exception {

        // Both resets are needed because one generator may be used for several models; without
        // them vertex coordinates would keep growing and the previous model's XML would stay at
        // the front of the result.
        startingIndex = 10;
        controllerDescription = new StringBuilder("");

        //  ------------------- create an overall structure of the XML
        controllerDescription.append("<entity name=\"Controller\" class=\"ptolemy.actor.TypedCompositeActor\">\n");

        // Fixed canvas position of the Controller composite itself; the actors inside it get their
        // positions from the templates or from startingIndex.
        controllerDescription.append("<property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{255, 205}\"> </property>\n");

        // An IOException while reading the icon template is logged and generation carries on, so
        // the model is still produced but without the icon text; any other exception from
        // addControllerIcon propagates to the caller.
        try {
            controllerDescription.append(addControllerIcon() + "\n");
        } catch (IOException ex) {
            Logger.getLogger(GXWEngine.class.getName()).log(Level.SEVERE, null, ex);
        }

        // A single SDF director with iterations set to AUTO governs every actor in the composite;
        // it is written before any port or actor.
        controllerDescription.append("<property name=\"SDF Director\" class=\"ptolemy.domains.sdf.kernel.SDFDirector\"><property name=\"iterations\" class=\"ptolemy.data.expr.Parameter\" value=\"AUTO\"></property><property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{55.0, 5.0}\"></property></property>\n");

        // Boundary ports are written before any actor because addIOport also creates relationPort
        // plus the variable name, and both initiateRes (zero-input case) and initiateWire (GI or
        // GO names) link to those relation names later.
        for (String var : prob.inputVars) {
            controllerDescription.append(this.addIOport(var, true) + "\n");
        }

        // Output variables are handled the same way as inputs, each receiving its own port,
        // relation and link, only with the output property instead of input.
        for (String var : prob.outputVars) {
            controllerDescription.append(this.addIOport(var, false) + "\n");
        }

        // Each actor is dispatched first on its runtime class and then on its enum subtype. An
        // unknown class or subtype throws, which aborts the whole generation; the partial text
        // stays only in the field and nothing is returned.
        for (Actor actor : sdfCtrl.getActors()) {
            if (actor instanceof EventActor) {
                // Rising and falling edges use fixed templates, while the Complex subtype builds a
                // monitor from the actor's property string, input count and history depth.
                if (((EventActor) actor).getStructure() == EventActor.EventType.RisingEgde) {
                    this.initiateRisingEdgeMonitor((EventActor) actor);
                } else if (((EventActor) actor).getStructure() == EventActor.EventType.FallingEdge) {
                    this.initiateFallingEdgeMonitor((EventActor) actor);
                } else if (((EventActor) actor).getStructure() == EventActor.EventType.Complex) {
                    this.createGenericEventActor((EventActor) actor);
                } else {
                    throw new Exception("Currently other types of EventActor are not supported");
                }

            } else if (actor instanceof LogicGateActor) {
                // The four gate subtypes go to different builders: And and Or become Ptolemy
                // LogicGate entities, Not becomes a LogicalNot entity with a LogicalNot_ prefix,
                // and TernaryNot becomes an FSMActor.
                if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.And) {
                    this.initiateAnd((LogicGateActor) actor);
                } else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.Not) {
                    this.initiateLogicalNot((LogicGateActor) actor);
                } else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.Or) {
                    this.initiateOr((LogicGateActor) actor);
                } else if (((LogicGateActor) actor).getgType() == LogicGateActor.GateType.TernaryNot) {
                    this.initiateTernaryNot((LogicGateActor) actor);
                } else {
                    throw new Exception("Currently other types of LogicGateActor are not supported");
                }
            } else if (actor instanceof HighLevelCtrlActor) {
                // All four control subtypes produce an entity plus a relation named relationPort
                // followed by the actor name, which is what initiateWire targets for sources of
                // the form Ctrl_name.output.
                if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.IfTB) {
                    this.initiateIfTB((HighLevelCtrlActor) actor);
                } else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.Iff) {
                    this.initiateIff((HighLevelCtrlActor) actor);
                } else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.TrUB) {
                    this.initiateTrUB((HighLevelCtrlActor) actor);
                } else if (((HighLevelCtrlActor) actor).getcType() == HighLevelCtrlActor.CtrlType.InUB) {
                    this.initiateInUB((HighLevelCtrlActor) actor);
                } else {
                    throw new Exception("Currently other types of HighLevelCtrlActor are not supported");
                }
            } else if (actor instanceof ResActor) {
                // ResActor and InVaAdjActor have no subtypes, so each class maps straight to a
                // single builder.
                this.initiateRes((ResActor) actor);
            } else if (actor instanceof InVaAdjActor) {
                this.initiateInVaAdj((InVaAdjActor) actor);
            } else {
                throw new Exception("Currently other types of Actor are not supported");
            }
        }

        // Wires are handled only after every actor, because initiateWire links to relation names
        // that addIOport and the actor methods have already written.
        for (Wire wire : sdfCtrl.getWires()) {
            this.initiateWire(wire);

        }

        // Closes the Controller entity opened at the start; everything appended above ends up
        // inside it.
        controllerDescription.append("</entity>\n");

        return controllerDescription.toString();

    }

    /**
     * instantiate an InVaAdjActor
     * @param actor 
     */
    void initiateInVaAdj(InVaAdjActor actor) throws Exception {

        // The entity is assembled from two template halves with a generated parameter h placed
        // between them, whose value is the actor's phase adjust count.
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");

        // getResourceAsStream returns null when the template is not on the classpath, and wrapping
        // null in an InputStreamReader then throws, so a missing template stops generation at this
        // actor.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/FlushP1.txt");

        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        // Each template line is copied with a newline added, and the finally block closes the
        // reader even when a read fails partway through.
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

        // The h property is left open here; the text of FlushP2.txt is appended directly after it,
        // so that text sits inside this property.
        sb.append("<property name=\"h\" class=\"ptolemy.data.expr.Parameter\" value=\"" + String.valueOf(actor.getPhaseAdjustCount())
                + "\">\n");

        is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/FlushP2.txt");

        // The second template reuses the same variables and has its own try and finally, so both
        // readers are closed independently.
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

        // The whole entity is appended in one piece only after both templates were read, so a read
        // failure leaves nothing from this actor in the output.
        this.controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * instantiate an InUBActor
     * @param actor 
     */
    void initiateInUB(HighLevelCtrlActor actor) throws Exception {
        // Reads InUB.txt after an FSMActor entity tag carrying the actor's name; the resulting
        // relation is what later wires from this actor attach to.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/InUB.txt");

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

        // The relation name relationPort plus the actor name matches what initiateWire builds for
        // a source port such as Ctrl_a.output when the actor is named Ctrl_a; with startingIndex
        // at 14 its vertex would be [140,150].
        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\">"
                + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

        // Links the actor's port named output to that relation, so every wire leaving this actor
        // only needs to join the relation.
        sb.append("<link port=\"" + actor.getName() + ".output" + "\" relation=\"relationPort" + actor.getName() + "\"/>" + "\n");

        this.controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * instantiate a TrUBActor
     * @param actor 
     */
    void initiateTrUB(HighLevelCtrlActor actor) throws Exception {

        // Same construction as initiateInUB, with TrUB.txt as the template body; only the template
        // file differs.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/TrUB.txt");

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

        // Relation and link follow the template text in the same chunk, named relationPort plus
        // the actor name, so wires leaving this actor are routed by initiateWire to that relation.
        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\">"
                + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

        sb.append("<link port=\"" + actor.getName() + ".output" + "\" relation=\"relationPort" + actor.getName() + "\"/>" + "\n");

        this.controllerDescription.append(sb.toString() + "\n");

    }

    /**
     * instantiate a RisingEdgeMonitorActor
     * @param actor 
     */
    void initiateRisingEdgeMonitor(EventActor actor) throws Exception {

        // Reads Rising.txt under an FSMActor entity tag; unlike the control actors, the relation
        // is added only for certain names and outside the chunk built in sb.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Rising.txt");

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

        this.controllerDescription.append(sb.toString() + "\n");

        // Only monitors whose names start with event or release get their own relation. For a
        // monitor named event3 the relation is relationevent3, which is exactly what initiateWire
        // produces from a source port event3.out. Monitors with other names are joined through
        // anonymous numbered relations.
        String monitorName = actor.getName();

        if (monitorName.startsWith("event") || monitorName.startsWith("release")) {
            this.controllerDescription.append("<relation name=\"relation" + monitorName + "\" class=\"ptolemy.actor.TypedIORelation\">"
                    + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                    + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

            // Monitors expose their result on a port named out, whereas gate and control actors
            // use output; initiateWire handles both endings.
            this.controllerDescription.append("<link port=\"" + monitorName + "." + "out" + "\" relation=\"relation" + monitorName + "\"/>" + "\n");

        }

    }

    /**
     * instantiate a FallingEdgeMonitorActor
     * @param actor 
     */
    void initiateFallingEdgeMonitor(EventActor actor) throws Exception {

        // Same as initiateRisingEdgeMonitor, with Falling.txt as the template body and the same
        // event or release relation rule.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Falling.txt");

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

        this.controllerDescription.append(sb.toString() + "\n");

        String monitorName = actor.getName();

        // As with rising edges, relation and link are written only for event or release names, so
        // initiateWire can reach this monitor by the name relation plus monitorName.
        if (monitorName.startsWith("event") || monitorName.startsWith("release")) {
            this.controllerDescription.append("<relation name=\"relation" + monitorName + "\" class=\"ptolemy.actor.TypedIORelation\">"
                    + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                    + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

            this.controllerDescription.append("<link port=\"" + monitorName + "." + "out" + "\" relation=\"relation" + monitorName + "\"/>" + "\n");
        }

    }

    /**
     * instantiate a Wire
     * @param w 
     */
    void initiateWire(Wire w) {
        // Any wire with either end containing .dc is dropped entirely, so no relation or link is
        // written for it.
        if (w.getSourcePort().contains(".dc") || w.getDestPort().contains(".dc")) {
            return;
        }

        // sPort and dPort start as the raw port names and are replaced by a relation name whenever
        // that end already has a relation from addIOport or an actor method. The two flags record
        // which ends were replaced and choose the link form written at the end.
        String sPort = w.getSourcePort();
        String dPort = w.getDestPort();
 
            boolean isSourceRelationUsed = false;
        boolean isDestRelationUsed = false;

        // Boundary ports: the two-letter prefix is cut off, so GIa becomes relationPorta, the
        // relation addIOport writes for a variable a. GO is removed using the length of GI, which
        // is the same two characters.
        if (w.getSourcePort().startsWith("GI") || w.getSourcePort().startsWith("GO")) {
            sPort = "relationPort" + w.getSourcePort().substring("GI".length());
            isSourceRelationUsed = true;
        }

        // A source such as event3.out becomes relationevent3, the relation written by the rising,
        // falling and complex monitors for an actor named event3. These tests read the raw source
        // name, so when several match, the later rule decides sPort.
        if (w.getSourcePort().startsWith("event") && w.getSourcePort().endsWith(".out")) {
            sPort = "relationevent" + w.getSourcePort().substring("event".length(), w.getSourcePort().indexOf(".out"));
            isSourceRelationUsed = true;
        }
        // The .output ending covers And and Or gates named with an event prefix, whose relation
        // initiateAnd and initiateOr create and link to the gate's output port.
        if (w.getSourcePort().startsWith("event") && w.getSourcePort().endsWith(".output")) {
            sPort = "relationevent" + w.getSourcePort().substring("event".length(), w.getSourcePort().indexOf(".output"));
            isSourceRelationUsed = true;
        }

        // release2.out becomes relationrelease2, mirroring the event rules for monitors named with
        // a release prefix.
        if (w.getSourcePort().startsWith("release") && w.getSourcePort().endsWith(".out")) {
            sPort = "relationrelease" + w.getSourcePort().substring("release".length(), w.getSourcePort().indexOf(".out"));
            isSourceRelationUsed = true;
        }

        // release2.output becomes relationrelease2, for And and Or gates whose names start with
        // release.
        if (w.getSourcePort().startsWith("release") && w.getSourcePort().endsWith(".output")) {
            sPort = "relationrelease" + w.getSourcePort().substring("release".length(), w.getSourcePort().indexOf(".output"));
            isSourceRelationUsed = true;
        }

        // Destinations on boundary ports are rewritten the same way as sources, so a wire into GOb
        // joins relationPortb.
        if (w.getDestPort().startsWith("GO") || w.getDestPort().startsWith("GI")) {
            dPort = "relationPort" + w.getDestPort().substring("GI".length());
            isDestRelationUsed = true;
        }

        // Ctrl_x.output becomes relationPortCtrl_x, using the text before the first dot as the
        // actor name, which matches the relation written by the control and ternary not methods
        // for an actor named Ctrl_x.
        if (w.getSourcePort().startsWith("Ctrl_") && w.getSourcePort().endsWith("output")) {
            sPort = "relationPort" + w.getSourcePort().substring(0, w.getSourcePort().indexOf("."));
            isSourceRelationUsed = true;
        }
        
          // From here the tests read the current sPort and dPort rather than the raw names. Every
          // rewrite above begins with relation, so these rules only apply to an end that none of
          // the earlier rules changed. A source starting with LogicalNot gets relationPort put in
          // front of its whole current value.
          if (sPort.startsWith("LogicalNot")) {
            isSourceRelationUsed = true;
            sPort = "relationPort" + sPort;
        }

        // A destination on an entity whose name starts with Not is routed to relationPort plus the
        // entity name unless the port name ends with input; for example Not1.x becomes
        // relationPortNot1, while Not1.input stays a direct port link.
        if (dPort.startsWith("Not") && !dPort.endsWith("input")) {
            isDestRelationUsed = true;
            dPort = "relationPort" + dPort.substring(0, dPort.indexOf("."));
        }
        
        // A source on an entity whose name starts with Not is routed to relationPort plus the
        // entity name, that is, the text before the first dot.
        if(sPort.startsWith("Not")){
           isSourceRelationUsed = true;
            sPort = "relationPort" + sPort.substring(0, sPort.indexOf("."));
        }

        // The choice depends only on the two flags. When neither end was rewritten, a fresh
        // numbered relation such as relation200 is created and both raw ports are linked to it.
        if (!isSourceRelationUsed && !isDestRelationUsed) {
            // create a new relation, and link the 2 ports to this relation
            int index = relationIndex++;
            controllerDescription.append("<relation name=\"relation" + String.valueOf(index) + "\" class=\"ptolemy.actor.TypedIORelation\"></relation>");
            controllerDescription.append("<link port=\"" + sPort + "\" relation=\"" + "relation" + String.valueOf(index) + "\"/>" + "\n");
            controllerDescription.append("<link port=\"" + dPort + "\" relation=\"" + "relation" + String.valueOf(index) + "\"/>" + "\n");
        } else if (isSourceRelationUsed && !isDestRelationUsed) {
            // the source port is already connected to a relation, therefore the dest must be added to that relation
            controllerDescription.append("<link port=\"" + dPort + "\" relation=\"" + sPort + "\"/>" + "\n");
        } else if (!isSourceRelationUsed && isDestRelationUsed) {
            // the dest port is already connected to a relation, therefore the source must be added to that relation
            controllerDescription.append("<link port=\"" + sPort + "\" relation=\"" + dPort + "\"/>" + "\n");
        } else {
            // both ends are already connected to relations, so the relations are linked together
            controllerDescription.append("<link relation1=\"" + sPort + "\" relation2=\"" + dPort + "\"/>" + "\n");
        }

    }

    /**
     * instantiate a LogicalNot
     * @param actor 
     */
    void initiateLogicalNot(LogicGateActor actor) throws Exception {
        // The entity name gets a LogicalNot_ prefix and uses Ptolemy's LogicalNot class; its
        // relation relationPortLogicalNot_ plus the name and the link from its output port follow
        // the template text.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/LogicalNot.txt");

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

        // Each call consumes two startingIndex values for the vertex, like every other relation
        // with a vertex in this class.
        sb.append("<relation name=\"relationPortLogicalNot_" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\">"
                + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

        sb.append("\n");

        // The link uses the prefixed entity name, because the entity was written as LogicalNot_
        // plus the actor name and not under the plain actor name.
        sb.append("<link port=\"" + "LogicalNot_" + actor.getName() + ".output" + "\" relation=\"relationPort" + "LogicalNot_" + actor.getName() + "\"/>" + "\n");

        this.controllerDescription.append(sb.toString() + "\n");

    }

    /**
     * instantiate a ||
     * @param actor 
     */
    void initiateOr(LogicGateActor actor) throws Exception {

        // Uses Or.txt with Ptolemy's LogicGate class. For event or release names, the relation and
        // link follow the entity, since a link may only name a port that already exists.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Or.txt");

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

        // Gates whose names start with neither event nor release get no relation here, so their
        // output is joined through whichever relation initiateWire chooses for their wires.
        String gateName = actor.getName();

        if (gateName.startsWith("event") || gateName.startsWith("release")) {
            this.controllerDescription.append("<relation name=\"relation" + gateName + "\" class=\"ptolemy.actor.TypedIORelation\">"
                    + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                    + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

            this.controllerDescription.append("<link port=\"" + gateName + "." + "output" + "\" relation=\"relation" + gateName + "\"/>" + "\n");

        }

    }

    /**
     * instantiate a logical and
     * @param actor 
     */
    void initiateAnd(LogicGateActor actor) throws Exception {

        // Identical to initiateOr except for the template read, And.txt instead of Or.txt; both
        // produce a Ptolemy LogicGate entity.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/And.txt");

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

        String gateName = actor.getName();

        // For an event or release name the gate's port output is linked to relation plus the name,
        // the name initiateWire builds for a source such as event4.output.
        if (gateName.startsWith("event") || gateName.startsWith("release")) {
            this.controllerDescription.append("<relation name=\"relation" + gateName + "\" class=\"ptolemy.actor.TypedIORelation\">"
                    + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                    + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

            this.controllerDescription.append("<link port=\"" + gateName + "." + "output" + "\" relation=\"relation" + gateName + "\"/>" + "\n");

        }

    }

    /**
     * instantiate a ~
     * @param actor 
     */
    void initiateTernaryNot(LogicGateActor actor) throws Exception {

        // Although dispatched as a logic gate, this actor is built like the control actors: an
        // FSMActor from TernaryNot.txt with an unconditional relationPort relation on its output
        // port.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/TernaryNot.txt");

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

        // Named relationPort plus the actor name, so a source named Ctrl_ something or Not
        // something reaches this relation through the matching initiateWire rule.
        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\">"
                + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

        sb.append("<link port=\"" + actor.getName() + ".output" + "\" relation=\"relationPort" + actor.getName() + "\"/>" + "\n");

        this.controllerDescription.append(sb.toString() + "\n");

    }

    /**
     * instantiate an IfTB actor
     * @param actor 
     */
    void initiateIfTB(HighLevelCtrlActor actor) throws Exception {
        // Reads IfTB.txt under an FSMActor entity tag, then adds relationPort plus the name and
        // links the actor's output port to it.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/IfTB.txt");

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

        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\">"
                + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

        sb.append("<link port=\"" + actor.getName() + ".output" + "\" relation=\"relationPort" + actor.getName() + "\"/>" + "\n");

        this.controllerDescription.append(sb.toString() + "\n");

    }

    /**
     * instantiate an Iff actor
     * @param actor 
     */
    void initiateIff(HighLevelCtrlActor actor) throws Exception {
        // Unlike the other control actors this one is a BooleanToAnything conversion entity rather
        // than an FSMActor; its relation and link are built the same way.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Iff.txt");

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

        sb.append("<relation name=\"relationPort" + actor.getName() + "\" class=\"ptolemy.actor.TypedIORelation\">"
                + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

        sb.append("<link port=\"" + actor.getName() + ".output" + "\" relation=\"relationPort" + actor.getName() + "\"/>" + "\n");

        this.controllerDescription.append(sb.toString() + "\n");
    }

    /**
     * instantiating a GenericEventActor
     * @param actor
     * @throws IOException 
     */
    void createGenericEventActor(EventActor actor) throws IOException {
         // Builds an FSM monitor that keeps a short history of each input and outputs true once
         // the history satisfies the actor's property. inputVarSize is the number of input ports
         // in0, in1 and so on, and highestNumberOfX is both the history depth and the wait
         // parameter.
         String property = actor.getProperty();
         String monitorName = actor.getName();
         int inputVarSize = actor.getInputVarSize();
         int highestNumberOfX = actor.getHighestNumberOfX();
        
        
        StringBuilder sb = new StringBuilder();
        sb.append("<entity name=\"" + monitorName + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");

        // Monitor.txt supplies the beginning of the entity; every parameter, port, state and
        // transition after it is generated below.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/Monitor.txt");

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

        // wait is the history depth; the first transition sets count to wait minus 1, so it
        // controls how many firings pass before the property is evaluated.
        sb.append("        <property name=\"wait\" class=\"ptolemy.data.expr.Parameter\" value=\"" + String.valueOf(highestNumberOfX) + "\">\r\n"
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

        // count starts at 0 but is overwritten by the first transition, so this initial value
        // matters only before the first firing.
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

        // One history register per input and depth slot, all starting false; 2 inputs and depth 3
        // give in0_0 to in0_2 and in1_0 to in1_2. Slot highestNumberOfX minus 1 receives the
        // newest value and slot 0 holds the oldest.
        for (int i = 0; i < inputVarSize; i++) {
            for (int j = 0; j < highestNumberOfX; j++) {
                sb.append("        <property name=\"in" + String.valueOf(i) + "_" + String.valueOf(j) + "\" class=\"ptolemy.data.expr.Parameter\" value=\"false\">\r\n"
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

        // Each input becomes a boolean port named in plus its index, the same names that the
        // guards and set actions below refer to.
        for (int i = 0; i < inputVarSize; i++) {
            sb.append("        <port name=\"in" + String.valueOf(i) + "\" class=\"ptolemy.actor.TypedIOPort\">\r\n"
                    + "            <property name=\"input\"/>\r\n"
                    + "            <property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"boolean\">\r\n"
                    + "            </property>\r\n"
                    + "            <property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\r\n"
                    + "            </property>\r\n"
                    + "            <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{20.0, 200.0}\">\r\n"
                    + "            </property>\r\n"
                    + "        </port>\r\n");
        }

        // The single boolean output port out is the port that initiateRisingEdgeMonitor's naming
        // and the link at the end of this method refer to.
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

        // init is the initial state and is left once; state is where every later firing loops
        // through one of three self-transitions.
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

        // The first transition, from init to state, fires once all inputs are present: it outputs
        // false, loads the newest slot of every register and sets count to wait minus 1. Its guard
        // writes in0_isPresent directly, so at least one input is assumed.
        sb.append("        <relation name=\"relation\" class=\"ptolemy.domains.modal.kernel.Transition\">\r\n"
                + "            <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"in0_isPresent ");
        // Starts at 1 because in0 was already written into the guard above; each further input
        // adds a presence test joined by an escaped &&.
        for (int i = 1; i < inputVarSize; i++) {
            sb.append("&amp;&amp; in" + String.valueOf(i) + "_isPresent ");
        }

        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"out = false\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"setActions\" class=\"ptolemy.domains.modal.kernel.CommitActionsAttribute\" value=\"count = wait - 1; in0_" + String.valueOf(highestNumberOfX - 1) + " = in0");

        for (int i = 1; i < inputVarSize; i++) {
            sb.append("; in" + String.valueOf(i) + "_" + String.valueOf(highestNumberOfX - 1) + " = in" + String.valueOf(i));
        }

        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"0.6283185307179586\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"0.5865727088128372\">\r\n"
                + "            </property>\r\n"
                + "        </relation>\n");

        // While count is above 0, each firing outputs false, decrements count and shifts every
        // register one slot toward 0, storing the current input in the top slot.
        sb.append("        <relation name=\"relation2\" class=\"ptolemy.domains.modal.kernel.Transition\">\r\n"
                + "            <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"count &gt; 0 &amp;&amp; in0_isPresent ");
        for (int i = 1; i < inputVarSize; i++) {
            sb.append("&amp;&amp; in" + String.valueOf(i) + "_isPresent ");
        }

        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"out = false\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"setActions\" class=\"ptolemy.domains.modal.kernel.CommitActionsAttribute\" value=\"count = count - 1 ");
        // The shift for depth 3 reads in0_0 = in0_1; in0_1 = in0_2; in0_2 = in0. Each assignment
        // may start with a separator because count = count - 1 is always written first.
        for (int i = 0; i < inputVarSize; i++) {
            for (int j = 0; j < highestNumberOfX; j++) {
                if (j == highestNumberOfX - 1) {
                    sb.append("; in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i));
                } else {
                    sb.append("; in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i) + "_" + String.valueOf(j + 1));
                }
            }
        }

        sb.append("\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.7523443052248178\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-0.6395826113937135\">\r\n"
                + "            </property>\r\n"
                + "        </relation>");

        // The condition is built once and reused twice, plain in relation3 and negated in
        // relation4, so whenever count is 0 and all inputs are present exactly one of the two
        // guards holds.
        StringBuffer positiveCondition = new StringBuffer("");

        // relation3 covers the steady phase: count is 0, every input is present and the property
        // holds, so out becomes true.
        sb.append("        <relation name=\"relation3\" class=\"ptolemy.domains.modal.kernel.Transition\">\r\n"
                + "            <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"count == 0 ");
        for (int i = 0; i < inputVarSize; i++) {
            sb.append("&amp;&amp; in" + String.valueOf(i) + "_isPresent ");
        }

        sb.append("&amp;&amp; (");

        boolean first = true;

        // The property is split on &&, and each conjunct contributes one term named by whatever
        // follows its last X, trimmed. A conjunct without X keeps its whole trimmed text, because
        // lastIndexOf then returns -1 and substring(0) returns everything.
        String[] items = property.split("\\&\\&");

        for (String item : items) {

            // stepsBack is how far back in the history this conjunct looks. It is highestNumberOfX
            // minus the longest run of X that Utility.getMaxNumConsecutiveX finds in the item.
            // Slot j holds the value from wait - j firings ago, so the term reads slot
            // highestNumberOfX - stepsBack. With highestNumberOfX = 3, a run of 2 gives 1 and the
            // term reads var_2; a run of 3 gives 0, and the current value of var is used directly.
            int stepsBack = highestNumberOfX - Utility.getMaxNumConsecutiveX(item);
            if (stepsBack == 0) {
                String var = item.substring(item.lastIndexOf("X") + 1).trim();
                // The first term is written without a leading escaped &&, so the parenthesised
                // condition starts with a variable instead of an operator.
                if (first) {
                    positiveCondition.append(var);
                    first = false;
                } else {
                    positiveCondition.append(" &amp;&amp; " + var);
                }
            } else {
                String var = item.substring(item.lastIndexOf("X") + 1).trim();
                if (first) {
                    positiveCondition.append(var + "_" + String.valueOf(highestNumberOfX - stepsBack));
                    first = false;
                } else {
                    positiveCondition.append(" &amp;&amp; " + var + "_" + String.valueOf(highestNumberOfX - stepsBack));
                }
            }
        }
        

        // The terms are written inside the parentheses opened just before the loop, forming a
        // plain conjunction.
        sb.append(positiveCondition.toString());

        // out becomes true only on this transition; every other transition in the monitor outputs
        // false.
        sb.append(")\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"out = true\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"setActions\" class=\"ptolemy.domains.modal.kernel.CommitActionsAttribute\" value=\" ");

        // first is reset because these set actions do not begin with a count update, so the first
        // assignment must be written without a leading separator.
        first = true;

        // Same shift as relation2 but without touching count, which stays 0, so every later firing
        // evaluates the property again on a history moved on by one step.
        for (int i = 0; i < inputVarSize; i++) {
            for (int j = 0; j < highestNumberOfX; j++) {

                if (j == highestNumberOfX - 1) {
                    if (first) {
                        first = false;
                        sb.append(" in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i));
                    } else {
                        sb.append("; in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i));
                    }
                } else {
                    if (first) {
                        first = false;
                        sb.append(" in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i) + "_" + String.valueOf(j + 1));
                    } else {
                        sb.append("; in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i) + "_" + String.valueOf(j + 1));
                    }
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

        // relation4 is relation3 with the property negated and out set to false; it keeps the
        // monitor moving while the property fails.
        sb.append("        <relation name=\"relation4\" class=\"ptolemy.domains.modal.kernel.Transition\">\r\n"
                + "            <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"count == 0 ");
        for (int i = 0; i < inputVarSize; i++) {
            sb.append("&amp;&amp; in" + String.valueOf(i) + "_isPresent ");
        }

        sb.append("&amp;&amp; !(");
        
        sb.append(positiveCondition.toString());

        sb.append(")\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"out = false\">\r\n"
                + "            </property>\r\n"
                + "            <property name=\"setActions\" class=\"ptolemy.domains.modal.kernel.CommitActionsAttribute\" value=\" ");

        // Again reset so the set actions of relation4 start without a separator, just as for
        // relation3.
        first = true;
        // Builds the same shift as in relation3, so the registers advance whichever of the two
        // steady transitions fires.
        for (int i = 0; i < inputVarSize; i++) {
            for (int j = 0; j < highestNumberOfX; j++) {

                if (j == highestNumberOfX - 1) {
                    if (first) {
                        first = false;
                        sb.append(" in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i));
                    } else {
                        sb.append("; in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i));
                    }
                } else {
                    if (first) {
                        first = false;
                        sb.append(" in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i) + "_" + String.valueOf(j + 1));
                    } else {
                        sb.append("; in" + String.valueOf(i) + "_" + String.valueOf(j) + " = in" + String.valueOf(i) + "_" + String.valueOf(j + 1));
                    }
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

        // init only leaves through relation, and state takes relation2 to relation4 as self-loops;
        // the final tag closes the entity opened at the top of this method.
        sb.append("        <link port=\"init.outgoingPort\" relation=\"relation\"/>\r\n"
                + "        <link port=\"state.incomingPort\" relation=\"relation\"/>\r\n"
                + "        <link port=\"state.incomingPort\" relation=\"relation2\"/>\r\n"
                + "        <link port=\"state.incomingPort\" relation=\"relation3\"/>\r\n"
                + "        <link port=\"state.incomingPort\" relation=\"relation4\"/>\r\n"
                + "        <link port=\"state.outgoingPort\" relation=\"relation2\"/>\r\n"
                + "        <link port=\"state.outgoingPort\" relation=\"relation3\"/>\r\n"
                + "        <link port=\"state.outgoingPort\" relation=\"relation4\"/>\r\n"
                + "    </entity>\r\n\n");

        // Appended as a whole after the entity is complete, so a failure to read the template
        // leaves nothing from this monitor in the output.
        this.controllerDescription.append(sb);

        // Same event or release rule as the edge monitors, linking port out to relation plus the
        // monitor name.
        if (monitorName.startsWith("event") || monitorName.startsWith("release")) {
            this.controllerDescription.append("<relation name=\"relation" + monitorName + "\" class=\"ptolemy.actor.TypedIORelation\">"
                    + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                    + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

            this.controllerDescription.append("<link port=\"" + monitorName + "." + "out" + "\" relation=\"relation" + monitorName + "\"/>" + "\n");
        }
    }

    /**
     * instantiate a ResActor
     * @param actor
     * @throws Exception 
     */
    public void initiateRes(ResActor actor) throws Exception {
        // The unknown parameter is written as the value of parameter A, which the zero-input case
        // and the all-greater-than-1 transition output.
        String value = actor.getUnknownParameter();
        // Number of input ports decides the branch: 0 gives a single boolean input and one
        // transition, anything else gives int inputs and three transitions.
        int numberOfInput = actor.getNumberOfInputPorts();
            StringBuilder sb = new StringBuilder();
            String firstInputVariable = actor.getFirstInputVariable();
            sb.append("<entity name=\"" + actor.getName() + "\" class=\"ptolemy.domains.modal.kernel.FSMActor\">");

            // The entity is split around parameter A, with ResolutionP1.txt before it and
            // ResolutionP2.txt after it, as in initiateInVaAdj.
            InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/ResolutionP1.txt");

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

            // The A property is left open here, and ResolutionP2.txt is appended directly after
            // it.
            sb.append("<property name=\"A\" class=\"ptolemy.data.expr.Parameter\" value=\"" + value
                    + "\">\n");

            is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/ResolutionP2.txt");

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

            // Adds the boolean output port and a single initial state named state; every
            // transition written afterwards is a self-loop on this state.
            sb.append("            <port name=\"output\" class=\"ptolemy.actor.TypedIOPort\">\n"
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

            // An output with no influencing inputs still gets one boolean port input0 so the actor
            // has something to fire on. The message removes as many characters as Res has, so an
            // actor named ResY reports Y.
            if (numberOfInput == 0) {

                System.err.println("Output variable " + actor.getName().substring("Res".length())
                        + " is not being influenced by any input variable; will add a wire to one of the input ports");
                sb.append("            <port name=\"input0\" class=\"ptolemy.actor.TypedIOPort\">\n"
                        + "                <property name=\"input\"/>\n"
                        + "                <property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"boolean\">\n"
                        + "                </property>\n"
                        + "                <property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\n"
                        + "                </property>\n"
                        + "                <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{20.0, 200}\">\n"
                        + "                </property>\n"
                        + "            </port>");
                
                  // The guard tests input0_isPresent twice, so the transition fires whenever
                  // input0 has a token and outputs A.
                  sb.append("       <relation name=\"relation3\" class=\"ptolemy.domains.modal.kernel.Transition\">\n"
                    + "                <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"input0_isPresent ");
           
            sb.append("&amp;&amp; input0_isPresent ");


            sb.append("\">\n"
                    + "                </property>\n    " + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = A\">\n"
                    + "                </property>\n"
                    + "                <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.138626810299958\">\n"
                    + "                </property>\n"
                    + "                <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-1.5117651599407211\">\n"
                    + "                </property>\n"
                    + "            </relation>");
            
            // Links relation3 in and out of state and closes the entity, so the link written after
            // it lies outside the entity.
            sb.append("           <link port=\"state.incomingPort\" relation=\"relation3\"/>\n"
                    + "            <link port=\"state.outgoingPort\" relation=\"relation3\"/>\n"
                    + "        </entity>");


                sb.append("\n");
                
                System.out.println("IMPORTANT: Create an additional wire to connect to the Res block, such that the output can be fired during execution");

                // input0 is linked to relationPort plus firstInputVariable, the relation that
                // addIOport writes for a boundary input of that name, so the actor receives that
                // input's tokens without any wire in the SDFctrl.
                sb.append("<link port=\"" + actor.getName() + ".input0" + "\" relation=\"" + "relationPort" + firstInputVariable + "\"/>" + "\n");

            
            } else {

                // Unseeded, so port positions vary between runs: 200 + nextInt(10) * 20 gives a y
                // between 200 and 380 in steps of 20, and the generated text differs run to run in
                // these values only.
                Random generator = new Random();

                for (int i = 0; i < numberOfInput; i++) {
                    // In this branch inputs are typed int, not boolean, because the guards below
                    // compare them with 0, 1 and values above 1.
                    sb.append("            <port name=\"input" + String.valueOf(i) + "\" class=\"ptolemy.actor.TypedIOPort\">\n"
                            + "                <property name=\"input\"/>\n"
                            + "                <property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"int\">\n"
                            + "                </property>\n"
                            + "                <property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\">\n"
                            + "                </property>\n"
                            + "                <property name=\"_location\" class=\"ptolemy.kernel.util.Location\" value=\"{20.0, "
                            + String.valueOf(200 + generator.nextInt(10) * 20) + "}\">\n"
                            + "                </property>\n"
                            + "            </port>");
                }

                // relation fires when all inputs are present and any equals 1, with output true;
                // for 2 inputs the guard reads input0_isPresent && input1_isPresent && (input0 ==
                // 1 || input1 == 1 ).
                sb.append("            <relation name=\"relation\" class=\"ptolemy.domains.modal.kernel.Transition\">\n"
                        + "                <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"input0_isPresent ");
                for (int i = 1; i < numberOfInput; i++) {
                    sb.append("&amp;&amp; input" + String.valueOf(i) + "_isPresent ");
                }

                sb.append("&amp;&amp; (input0 == 1 ");
                for (int i = 1; i < numberOfInput; i++) {
                    sb.append("|| input" + String.valueOf(i) + " == 1 ");
                }

                sb.append(")\">\n"
                        + "                </property>\n    " + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = true\">\n"
                        + "                </property>\n"
                        + "                <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.2633426922438384\">\n"
                        + "                </property>\n"
                        + "                <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-3.676320148481004\">\n"
                        + "                </property>\n"
                        + "            </relation>");

                // relation2 mirrors relation with any input equal to 0 and output false.
                sb.append("            <relation name=\"relation2\" class=\"ptolemy.domains.modal.kernel.Transition\">\n"
                        + "                <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"input0_isPresent ");
                for (int i = 1; i < numberOfInput; i++) {
                    sb.append("&amp;&amp; input" + String.valueOf(i) + "_isPresent ");
                }

                sb.append("&amp;&amp; (input0 == 0 ");
                for (int i = 1; i < numberOfInput; i++) {
                    sb.append("|| input" + String.valueOf(i) + " == 0 ");
                }

                sb.append(")\">\n"
                        + "                </property>\n  " + "<property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = false\">\n"
                        + "                </property>\n"
                        + "                <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.2633426922438384\">\n"
                        + "                </property>\n"
                        + "                <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-3.676320148481004\">\n"
                        + "                </property>" + "            </relation>");

                // relation3 requires every input to be above 1, joined with && instead of ||, and
                // outputs A.
                sb.append("       <relation name=\"relation3\" class=\"ptolemy.domains.modal.kernel.Transition\">\n"
                        + "                <property name=\"guardExpression\" class=\"ptolemy.kernel.util.StringAttribute\" value=\"input0_isPresent ");
                for (int i = 1; i < numberOfInput; i++) {
                    sb.append("&amp;&amp; input" + String.valueOf(i) + "_isPresent ");
                }

                sb.append("&amp;&amp; (input0 &gt; 1 ");
                for (int i = 1; i < numberOfInput; i++) {
                    sb.append("&amp;&amp;  input" + String.valueOf(i) + " &gt; 1 ");
                }

                sb.append(")");

                sb.append("\">\n"
                        + "                </property>\n    " + "            <property name=\"outputActions\" class=\"ptolemy.domains.modal.kernel.OutputActionsAttribute\" value=\"output = A\">\n"
                        + "                </property>\n"
                        + "                <property name=\"exitAngle\" class=\"ptolemy.data.expr.Parameter\" value=\"2.138626810299958\">\n"
                        + "                </property>\n"
                        + "                <property name=\"gamma\" class=\"ptolemy.data.expr.Parameter\" value=\"-1.5117651599407211\">\n"
                        + "                </property>\n"
                        + "            </relation>");
                // All three transitions are self-loops on state, so the actor stays in one state
                // and each firing chooses an output only through the guards.
                sb.append("            <link port=\"state.incomingPort\" relation=\"relation\"/>\n"
                        + "            <link port=\"state.incomingPort\" relation=\"relation2\"/>\n"
                        + "            <link port=\"state.incomingPort\" relation=\"relation3\"/>\n"
                        + "            <link port=\"state.outgoingPort\" relation=\"relation\"/>\n"
                        + "            <link port=\"state.outgoingPort\" relation=\"relation2\"/>\n"
                        + "            <link port=\"state.outgoingPort\" relation=\"relation3\"/>\n"
                        + "        </entity>");

                sb.append("\n");
            }

        



        // Unlike the template-only actors, no relation is created here; wires into the inputs and
        // out of output are joined through initiateWire.
        this.controllerDescription.append(sb);
    }

    /**
     * Add a controller icon
     * @return
     * @throws IOException 
     */
    String addControllerIcon() throws IOException {
        // Reads ControllerIcon.txt verbatim and returns it instead of appending, so
        // generateModelDescription can catch a read failure and skip the icon.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("resources/template/ptII/ControllerIcon.txt");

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
     * add an input or output port
     * @param var
     * @param isInput
     * @return 
     */
    String addIOport(String var, boolean isInput) {
        // Builds three pieces for one boundary variable: a boolean port marked input or output, a
        // relation relationPort plus the variable name with a vertex, and a link between them. For
        // variable a while startingIndex is 10 this gives relationPorta at [100,110].
        StringBuffer result = new StringBuffer("");
        result.append("<port name=\"" + var + "\" class=\"ptolemy.actor.TypedIOPort\">");

        if (isInput) {
            result.append("<property name=\"input\"/>");
        } else {
            result.append("<property name=\"output\"/>");
        }

        result.append("<property name=\"_type\" class=\"ptolemy.actor.TypeAttribute\" value=\"boolean\"></property><property name=\"_showName\" class=\"ptolemy.data.expr.SingletonParameter\" value=\"true\"></property></port>");

        result.append("\n");
        // This relation name is the one initiateWire builds for GI and GO ports and initiateRes
        // uses for its zero-input link, so renaming it here would break those links.
        result.append("<relation name=\"relationPort" + var + "\" class=\"ptolemy.actor.TypedIORelation\">"
                + "<vertex name=\"vertex1\" value=\"[" + String.valueOf(startingIndex++ * 10) + ","
                + String.valueOf(startingIndex++ * 10) + "]\">" + "</vertex>" + "</relation>");

        result.append("\n");

        // The link joins the port and its relation immediately, so later wires only have to link
        // to the relation.
        result.append("<link port=\"" + var + "\" relation=\"relationPort" + var + "\"/>" + "\n");

        return result.toString();
    }
}
