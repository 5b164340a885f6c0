package org.belronia.de.structuralcoder.gxw.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import org.belronia.de.structuralcoder.gxw.Utility;
import org.belronia.de.structuralcoder.gxw.exception.UnsupportedSpecException;
import org.belronia.de.structuralcoder.gxw.sdf.Actor;
import org.belronia.de.structuralcoder.gxw.sdf.HighLevelCtrlActor;
import org.belronia.de.structuralcoder.gxw.sdf.HighLevelCtrlActor.CtrlType;
import org.belronia.de.structuralcoder.gxw.sdf.LogicGateActor;
import org.belronia.de.structuralcoder.gxw.sdf.ResActor;
import org.belronia.de.structuralcoder.gxw.sdf.Wire;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.belronia.de.structuralcoder.gxw.spec.SubSpecification;
import org.belronia.de.structuralcoder.gxw.twoqbf.TwoQBFConstraint;

/**
 * Builds the controller of a spec out of actors (through ctrlBuilder), then the 2QBF that asks
 * for a value of every resolution block's unknown parameter A under which no Res block ever sees
 * a 1 and a 0 at once.
 */
public class ConstraintBuilder {
	/**
	 * Prefix of the phase adjustor names. It starts with a letter, since postProcess renames ports
	 * that start with a digit.
	 */
	public static String PHASE_ADJUST = "PhaseAdj_";

	public SdfBuilder ctrlBuilder = new SdfBuilder();
	public TwoQBFConstraint qbfCstr = new TwoQBFConstraint();
	// for every output, the ports that drive its Res block
	public HashMap<String, TreeSet<String>> resolutionBlockPin = new HashMap<String, TreeSet<String>>();

	GXWspec prob;

	// numbering of the event and release actors
	int eventIndex = 0;
	// a condition at a delay ("h:condition") and the signal built for it, with the actors it uses
	HashMap<String, String> signalOfCondition = new HashMap<String, String>();
	/**
	 * For each key, the actors built for it, including those of its nested sub-signals.
	 */
	HashMap<String, LinkedHashSet<String>> actorsOfCondition = new HashMap<String, LinkedHashSet<String>>();
	/**
	 * The actors used by the condition being built; on reuse they are tagged with the current
	 * formula.
	 */
	LinkedHashSet<String> usedActors = new LinkedHashSet<String>();

	// CNF under construction: the literal of each signal, the clauses and their count
	HashMap<String, Integer> literalOf = new HashMap<String, Integer>();
	StringBuilder clauses = new StringBuilder();
	int numberOfClauses = 0;
	HashMap<String, List<String>> sourcesOf = new HashMap<String, List<String>>();
	HashMap<String, Actor> actorNamed = new HashMap<String, Actor>();
	HashMap<String, int[]> levels = new HashMap<String, int[]>();

	public ConstraintBuilder(GXWspec prob) {
		this.prob = prob;
	}

	/**
	 * Builds the controller, formula by formula, then the 2QBF.
	 */
	public void produceConstraint() throws Exception {
		// Every output needs its pin set before any formula adds pins, since initiateSpec looks
		// the set up by output name.
		for (String output : prob.outputVars) {
			resolutionBlockPin.put(output, new TreeSet<String>());
		}
		for (int i = 0; i < prob.subSpecs.size(); i++) {
			// Must be set before initiateSpec, because actor reuse and the error messages read it.
			ctrlBuilder.currentSpecIndex = i;
			initiateSpec(i, prob.subSpecs.get(i));
		}
		for (String output : prob.outputVars) {
			TreeSet<String> pins = resolutionBlockPin.get(output);
			// The TreeSet numbers the Res inputs in sorted pin order; a Res may get 0 inputs, and
			// produceQBF then uses its A directly.
			ctrlBuilder.initiateRes(output, pins.size(), "false", prob.inputVars[0], prob);
			int j = 0;
			for (String pin : pins) {
				ctrlBuilder.initiateWire(pin, "Res" + output + ".input" + j++);
			}
			ctrlBuilder.initiateWire("Res" + output + ".output", "GO" + output);
		}
		// postProcess may rename ports, so produceQBF reads names from sdfCtrl and uses
		// resolutionBlockPin only to test for emptiness.
		ctrlBuilder.postProcess();
		produceQBF();
	}

	// the control actor of formula i, its trigger, release and output pins
	void initiateSpec(int i, SubSpecification spec) throws Exception {
		String trigger = null;
		// InUB has no trigger; trigger stays null and no input wire is made.
		if (spec.type != CtrlType.InUB) {
			// The trigger is built at delay k, the number of X before the outputs.
			trigger = produceSignal(spec.trigger, spec.numberOfX, "event");
		}
		if (spec.type == CtrlType.IfTB) {
			ctrlBuilder.initiateIfTB(i);
		} else if (spec.type == CtrlType.Iff) {
			ctrlBuilder.initiateIff(i);
		} else if (spec.type == CtrlType.TrUB) {
			ctrlBuilder.initiateTrUB(i);
		} else {
			ctrlBuilder.initiateInUB(i);
		}
		if (trigger != null) {
			ctrlBuilder.initiateWire(trigger, i + ".input");
		}
		if (!spec.release.isEmpty()) {
			int depth = GXWspec.depth(spec.release);
			String release = produceSignal(spec.release, depth, "release");
			// the release is seen depth steps late: mask what it reports from before the trigger
			if (spec.type == CtrlType.TrUB && depth >= 1) {
				ctrlBuilder.initiateInVaAdj(String.valueOf(i), depth);
				ctrlBuilder.initiateWire(release, PHASE_ADJUST + i + ".in");
				ctrlBuilder.initiateWire(trigger, PHASE_ADJUST + i + ".set");
				release = PHASE_ADJUST + i + ".output";
			}
			ctrlBuilder.initiateWire(release, i + ".release");
		}
		for (String literal : spec.outputVars) {
			String pin = i + ".output";
			String output = literal;
			// A negated literal goes through a TernaryNot per formula and output, whose output
			// then drives the Res block.
			if (literal.startsWith("!")) {
				output = literal.substring(1);
				ctrlBuilder.initiateTernaryNot(i, output);
				ctrlBuilder.initiateWire(i + ".output", "Not_" + i + output + ".input");
				pin = "Not_" + i + output + ".output";
			}
			resolutionBlockPin.get(output).add(pin);
		}
	}

	/**
	 * The signal (a source port) of a condition seen at delay h. The same condition at the same
	 * delay is built once; a later formula reuses its actors and is added to their specs.
	 */
	String produceSignal(ArrayList<ArrayList<String>> condition, int h, String prefix) throws Exception {
		// The delay is part of the key because the same condition at another delay needs another
		// monitor, e.g. "1:[[!a, X a]]".
		String key = h + ":" + condition;
		if (signalOfCondition.containsKey(key)) {
			// Each reused actor gets the current formula added once, so an actor shared by
			// formulas 0 and 2 lists both.
			for (Actor actor : ctrlBuilder.sdfCtrl.getActors()) {
				if (actorsOfCondition.get(key).contains(actor.getName())
						&& !actor.getAssociatedSpec().contains(ctrlBuilder.currentSpecIndex)) {
					ctrlBuilder.annotateReusedActorWithSpec(actor.getName());
				}
			}
			// Reused actors are still reported to the enclosing condition, so its cache entry
			// covers them as well.
			usedActors.addAll(actorsOfCondition.get(key));
			return signalOfCondition.get(key);
		}
		// Nested conditions collect their actors in a fresh set, which is cached under their own
		// key and then merged into the enclosing set.
		LinkedHashSet<String> outer = usedActors;
		usedActors = new LinkedHashSet<String>();
		String signal = initiateSignal(condition, h, prefix);
		signalOfCondition.put(key, signal);
		actorsOfCondition.put(key, usedActors);
		outer.addAll(usedActors);
		usedActors = outer;
		return signal;
	}

	String initiateSignal(ArrayList<ArrayList<String>> condition, int h, String prefix) throws Exception {
		// Every disjunct is built at the same delay and with the same prefix, and each goes
		// through the cache.
		if (condition.size() > 1) {
			// each disjunct is its own signal, joined by an Or gate
			String gate = prefix + eventIndex++;
			ctrlBuilder.initiateOr(gate);
			usedActors.add(gate);
			for (ArrayList<String> disjunct : condition) {
				ctrlBuilder.initiateWire(produceSignal(asCondition(disjunct), h, prefix), gate + ".input");
			}
			return gate + ".output";
		}
		ArrayList<String> items = condition.get(0);
		// A plain variable at delay 0 needs no actor; its controller port is the signal.
		if (h == 0 && items.size() == 1) {
			String item = items.get(0);
			if (!item.startsWith("!")) {
				return portOf(item);
			}
			// one Not gate per variable
			String var = item.substring(1);
			ctrlBuilder.initiateLogicalNot(var);
			usedActors.add(var);
			ctrlBuilder.initiateWire(portOf(var), "LogicalNot_" + var + ".input");
			// The Not signal has no ".output" suffix; signalOf relies on the "LogicalNot_" prefix
			// to read it as a negation.
			return "LogicalNot_" + var;
		}
		// The name is drawn only here, so bare literals use up no index.
		String name = prefix + eventIndex++;
		usedActors.add(name);
		if (h == 0) {
			ctrlBuilder.initiateAnd(name);
			for (String item : items) {
				// Each conjunct goes through produceSignal, so a literal or Not shared with
				// another condition is reused.
				ctrlBuilder.initiateWire(produceSignal(asCondition(new ArrayList<String>(Arrays.asList(item))), 0, prefix), name + ".input");
			}
			return name + ".output";
		}
		// At delay 1, "!v && X v" is a rising edge and "v && X !v" a falling edge; items are
		// compared as sets, so their order does not matter.
		if (h == 1 && items.size() == 2) {
			String var = items.get(0).replace("X ", "").replace("!", "");
			if (new TreeSet<String>(items).equals(new TreeSet<String>(Arrays.asList("!" + var, "X " + var)))) {
				ctrlBuilder.initiateRisingEdgeMonitor(name);
				ctrlBuilder.initiateWire(portOf(var), name + ".input");
				return name + ".out";
			}
			if (new TreeSet<String>(items).equals(new TreeSet<String>(Arrays.asList(var, "X !" + var)))) {
				ctrlBuilder.initiateFallingEdgeMonitor(name);
				ctrlBuilder.initiateWire(portOf(var), name + ".input");
				return name + ".out";
			}
		}
		// a generic monitor over in0, in1, ... in order of first appearance
		ArrayList<String> vars = new ArrayList<String>();
		ArrayList<String> property = new ArrayList<String>();
		for (String item : items) {
			String literal = item.replace("X ", "");
			String var = literal.replace("!", "");
			if (!vars.contains(var)) {
				vars.add(var);
			}
			// The check comes after adding, so the 17th distinct variable fails.
			if (vars.size() > Utility.variableReplacement.length) {
				throw new UnsupportedSpecException(prob.LTLspecs.get(ctrlBuilder.currentSpecIndex) + " (a monitor over more than "
						+ Utility.variableReplacement.length + " variables)");
			}
			property.add(item.substring(0, item.length() - var.length()) + Utility.variableReplacement[vars.indexOf(var)]);
		}
		ctrlBuilder.initiateCustomEventMonitor(name, String.join(" && ", property), vars.size(), h);
		for (int j = 0; j < vars.size(); j++) {
			ctrlBuilder.initiateWire(portOf(vars.get(j)), name + ".in" + j);
		}
		return name + ".out";
	}

	static ArrayList<ArrayList<String>> asCondition(ArrayList<String> items) {
		ArrayList<ArrayList<String>> condition = new ArrayList<ArrayList<String>>();
		condition.add(items);
		return condition;
	}

	// the controller port of a variable
	String portOf(String var) {
		// Any name that is not an input is read as an output; parseItem accepts only declared
		// names.
		return (Arrays.asList(prob.inputVars).contains(var) ? "GI" : "GO") + var;
	}

	/**
	 * One instant of the built controller as a 2QBF: for all Res<o>.A, is there an instant where
	 * some Res block sees a 1 and a 0? Monitor, phase adjustor and lock values are free, so the
	 * check over-approximates what the sequential parts can do.
	 */
	void produceQBF() throws Exception {
		// The placeholder at index 0 makes variables start at 1, so 0 can stand for false and end
		// a clause.
		qbfCstr.cnfVarList.add("");
		// Sources are kept in wire order; readers below use the first source of each port.
		for (Wire wire : ctrlBuilder.sdfCtrl.getWires()) {
			if (!sourcesOf.containsKey(wire.getDestPort())) {
				sourcesOf.put(wire.getDestPort(), new ArrayList<String>());
			}
			sourcesOf.get(wire.getDestPort()).add(wire.getSourcePort());
		}
		for (Actor actor : ctrlBuilder.sdfCtrl.getActors()) {
			actorNamed.put(actor.getName(), actor);
		}
		ArrayList<Integer> universal = new ArrayList<Integer>();
		for (String output : prob.outputVars) {
			// These are the first variables made, so the parameters are 1..n in output order.
			universal.add(variable("Res" + output + ".A"));
			// a Res block without pins always outputs its A
			if (resolutionBlockPin.get(output).isEmpty()) {
				// GO<o> is then the parameter itself, and no defining clauses are needed for it.
				literalOf.put("GO" + output, universal.get(universal.size() - 1));
			}
		}
		int[] any1 = new int[universal.size()];
		int[] any0 = new int[universal.size()];
		for (int i = 0; i < universal.size(); i++) {
			String res = "Res" + prob.outputVars[i];
			ArrayList<Integer> ones = new ArrayList<Integer>();
			ArrayList<Integer> zeros = new ArrayList<Integer>();
			for (int j = 0; j < ((ResActor) actorNamed.get(res)).getNumberOfInputPorts(); j++) {
				int[] level = levelOf(sourcesOf.get(res + ".input" + j).get(0));
				ones.add(level[0]);
				zeros.add(level[1]);
			}
			// An empty list gives 0, meaning never.
			any1[i] = or(res + ".any1", ones);
			any0[i] = or(res + ".any0", zeros);
		}
		// now that every condition is read: GO<o> = any1 or (not any0 and A) where one reads it,
		// and a conflict needs a 1 and a 0 at the same Res block
		ArrayList<Integer> conflicts = new ArrayList<Integer>();
		for (int i = 0; i < universal.size(); i++) {
			int a = universal.get(i);
			Integer go = literalOf.get("GO" + prob.outputVars[i]);
			// go is null when no condition reads GO<o>; go equals a for a Res without pins.
			if (go != null && go != a) {
				// addClause drops a 0 literal, which is right only where it stands for a false
				// disjunct; a clause where 0 would stand negated holds anyway and is skipped.
				if (any0[i] != 0)
					addClause(Arrays.asList(-go, any1[i], -any0[i]));
				addClause(Arrays.asList(-go, any1[i], a));
				if (any1[i] != 0)
					addClause(Arrays.asList(-any1[i], go));
				addClause(Arrays.asList(any0[i], -a, go));
			}
			// and gives 0 when either side is never, so such a Res cannot conflict and adds
			// nothing.
			int conflict = and("Res" + prob.outputVars[i] + ".conflict", Arrays.asList(any1[i], any0[i]));
			if (conflict != 0)
				conflicts.add(conflict);
		}
		// With no possible conflict this is the empty clause, so every value of the parameters is
		// a solution.
		addClause(conflicts);

		// The universal line lists the parameters; every other variable is existential.
		StringBuffer prefix = new StringBuffer("a");
		for (int a : universal) {
			prefix.append(" " + a);
		}
		prefix.append(" 0\ne");
		for (int v = 1; v < qbfCstr.cnfVarList.size(); v++) {
			if (!universal.contains(v)) {
				prefix.append(" " + v);
			}
		}
		prefix.append(" 0\n");
		// The placeholder is not counted, e.g. 2 parameters and 5 other variables give "p cnf 7
		// ...".
		qbfCstr.constraint.append("p cnf " + (qbfCstr.cnfVarList.size() - 1) + " " + numberOfClauses + "\n");
		qbfCstr.constraint.append(prefix);
		qbfCstr.constraint.append(clauses);
	}

	// the literal of a Boolean signal
	int signalOf(String source) throws Exception {
		// A Not gets no variable of its own; its literal is the negated literal of its input.
		if (source.startsWith("LogicalNot_")) {
			return -signalOf(sourcesOf.get(source + ".input").get(0));
		}
		if (!literalOf.containsKey(source)) {
			// A source without "." is a controller port with no actor; unless it was preset, it
			// becomes a free variable.
			Actor actor = source.contains(".") ? actorNamed.get(source.substring(0, source.indexOf("."))) : null;
			if (actor instanceof LogicGateActor) {
				ArrayList<Integer> inputs = new ArrayList<Integer>();
				for (String input : sourcesOf.get(actor.getName() + ".input")) {
					inputs.add(signalOf(input));
				}
				// The literal is cached per source, so a gate shared by several readers is encoded
				// once.
				literalOf.put(source, ((LogicGateActor) actor).getgType() == LogicGateActor.GateType.And ? and(source, inputs)
						: or(source, inputs));
			} else {
				// inputs, outputs, monitors and phase adjustors are free
				literalOf.put(source, variable(source));
			}
		}
		return literalOf.get(source);
	}

	/**
	 * The literals "output is 1" and "output is 0" of a control actor or a TernaryNot; 0 stands
	 * for never.
	 */
	int[] levelOf(String source) throws Exception {
		// Cached by actor name, so an actor read by several Res inputs is encoded once.
		String name = source.substring(0, source.indexOf("."));
		if (!levels.containsKey(name)) {
			levels.put(name, initiateLevel(name));
		}
		return levels.get(name);
	}

	int[] initiateLevel(String name) throws Exception {
		Actor actor = actorNamed.get(name);
		if (actor instanceof LogicGateActor) {
			// A TernaryNot swaps "is 1" and "is 0" of its input.
			int[] level = levelOf(sourcesOf.get(name + ".input").get(0));
			return new int[] { level[1], level[0] };
		}
		CtrlType type = ((HighLevelCtrlActor) actor).getcType();
		// InUB has no input; 0 means its input never fires.
		int input = type == CtrlType.InUB ? 0 : signalOf(sourcesOf.get(name + ".input").get(0));
		if (type == CtrlType.IfTB) {
			// IfTB drives 1 when triggered and never drives 0; Iff drives its input as 1 or 0.
			return new int[] { input, 0 };
		}
		if (type == CtrlType.Iff) {
			return new int[] { input, -input };
		}
		// The W forms drive 1 while not released and locked, never 0; the lock is free, and TrUB
		// is also locked by its input.
		int release = signalOf(sourcesOf.get(name + ".release").get(0));
		int lock = variable(name + ".lock");
		if (type == CtrlType.TrUB) {
			lock = or(name + ".inputOrLock", Arrays.asList(input, lock));
		}
		return new int[] { and(name + ".one", Arrays.asList(-release, lock)), 0 };
	}

	int variable(String name) {
		qbfCstr.cnfVarList.add(name);
		return qbfCstr.cnfVarList.size() - 1;
	}

	// 0 stands for false and is left out
	void addClause(List<Integer> literals) {
		for (int literal : literals) {
			if (literal != 0) {
				clauses.append(literal + " ");
			}
		}
		clauses.append("0\n");
		numberOfClauses++;
	}

	/**
	 * The literal of the and of the literals (0 stands for false): a new variable, unless one
	 * literal decides it. No variable merely copies another, since a copy of a parameter would tie
	 * every refutation of the 2QBF to that parameter.
	 */
	int and(String name, List<Integer> literals) {
		// One false operand makes the and false.
		if (literals.contains(0)) {
			return 0;
		}
		// A single literal is returned as is, so no copy is made.
		if (literals.size() == 1) {
			return literals.get(0);
		}
		// Tseitin form, e.g. v=7 over 3 and -4 gives the clauses (-7 3), (-7 -4) and (7 -3 4).
		int v = variable(name);
		ArrayList<Integer> all = new ArrayList<Integer>(Arrays.asList(v));
		for (int literal : literals) {
			addClause(Arrays.asList(-v, literal));
			all.add(-literal);
		}
		addClause(all);
		return v;
	}

	// the literal of the or of the literals, as for and
	int or(String name, List<Integer> literals) {
		// De Morgan: or is the negated and of the negated literals; false operands drop out, and
		// when all are false the result is 0.
		ArrayList<Integer> negated = new ArrayList<Integer>();
		for (int literal : literals) {
			if (literal != 0) {
				negated.add(-literal);
			}
		}
		return negated.isEmpty() ? 0 : -and(name, negated);
	}
}
