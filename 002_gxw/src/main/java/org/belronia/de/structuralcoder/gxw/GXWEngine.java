/*
 * Command-line driver that turns a spec file into generated code. main reads options with Apache
 * Commons CLI and then does one of three things: it builds a synthetic benchmark, synthesizes one
 * file, or synthesizes each regular file of a folder. For each spec, synthesize builds a 2QBF
 * constraint, writes it to tmp.qdimacs and runs the TwoQBF solver with its console output
 * captured. It reads the universal variable assignment from that text, annotates the controller
 * with it and passes the controller to the Lustre, Ptolemy or pseudo-code generator. The
 * resolutionBlockPin map is the engine's shared state, replaced from the constraint builder on
 * each synthesis.
 */
package org.belronia.de.structuralcoder.gxw;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.belronia.de.structuralcoder.gxw.codegen.LustreCodeGenerator;
import org.belronia.de.structuralcoder.gxw.codegen.PseudoCodeGenerator;
import org.belronia.de.structuralcoder.gxw.codegen.PtolemyModelGenerator;
import org.belronia.de.structuralcoder.gxw.engine.ConstraintBuilder;
import org.belronia.de.structuralcoder.gxw.engine.ReportGenerator;
import org.belronia.de.structuralcoder.gxw.engine.UnknownVariableAssignment;
import org.belronia.de.structuralcoder.gxw.exception.UnsupportedSpecException;
import org.belronia.de.structuralcoder.gxw.spec.GXWspec;
import org.belronia.de.structuralcoder.gxw.twoqbf.TwoQBF;

public class GXWEngine{
	
		public static boolean STANDARDALONE_DEPLOYMENT = true;
		
		public static enum OutputFormat {
			PSEUDO_CODE,
			PTOLEMY,
			SIMULINK,
			LUSTRE
		}
				
		/**
		 * Read only inside synthesize, and only after a solver answer containing UNSAT, to decide
		 * whether a traceability report is printed.
		 */
		boolean isCreateTraceabilityReport = false; 
		/**
		 * Starts empty and is replaced by the constraint builder's map on every synthesize call,
		 * so it reflects only the most recently analysed spec.
		 */
		public HashMap<String , TreeSet<String>> resolutionBlockPin = new HashMap<String , TreeSet<String>>();
		
		public GXWEngine (boolean isCreateTraceabilityReport){
			this.isCreateTraceabilityReport = isCreateTraceabilityReport;
		}
		
		/**
		 * This is the main procedure in the execution of the tool.
		 * A spec file or a folder of spec files is given and the program
		 * result is written to the console or to an output file.
		 */
		public static void main(String[] args) throws Exception {
			
			try {
				
				Options options = new Options();        
				// basic input / output options
				Option input = new Option("i", "input", true, "input file path");
				input.setRequired(true);
				options.addOption(input);

				Option format = new Option("f", "format", true, "output format (default: Lustre)");
				format.setRequired(false);
				options.addOption(format);

				Option output = new Option("o", "output", true, "output file path (default: Output to console)");
				output.setRequired(false);
				options.addOption(output);
				
				// for possible solver selection
				Option solver = new Option("sol", "solver", true, "underlying QBF solver (default: 2QBF based on SAT4J)");
				solver.setRequired(false);
				options.addOption(solver);
				
				// for synthetic benchmark generation
				Option benchmarkGen = new Option("bg", "benchgen", true, "benchmark generation");
				benchmarkGen.setRequired(false);
				options.addOption(benchmarkGen);
				
				Option benchmarkSize = new Option("s", "size", true, "size of the benchmark");
				benchmarkSize.setRequired(false);
				options.addOption(benchmarkSize);
				
				//  traceability report
				Option traceabilityOpt = new Option("t", "traceability", true, "generate traceability document");
				traceabilityOpt.setRequired(false);
				options.addOption(traceabilityOpt);
				
				// help
				CommandLineParser parser = new DefaultParser();
				HelpFormatter formatter = new HelpFormatter();
				// The help check runs before parsing, so a missing required -i option is not
				// reported when there are no arguments. Any first argument containing "help", such
				// as "--help", prints the usage and exits.
				if (args.length == 0 || args[0].contains("help")) {
					String header = "";
			        String footer = "\nPlease report issues to maintainer(at)mail(fot)example";
			        formatter.printHelp( "java -jar StructuralCoder.jar", header, options, footer, true );
			        return;
				}
				
				CommandLine cmd = parser.parse(options, args);
		        String inputFilePath = cmd.getOptionValue("input");
				String outputFilePath = cmd.getOptionValue("output");		
				String outputFormat = cmd.getOptionValue("format");
				// A non-empty -bg value selects benchmark generation; its actual text is not
				// otherwise used.
				String generateBenchmark = cmd.getOptionValue("benchgen");		
				String sizeOfBenchmark = cmd.getOptionValue("size");	


		        // (1) For synthetic benchmark
		        if (generateBenchmark!=null && !generateBenchmark.equals("")){
		        	File inputFile = new File(inputFilePath);
		        	if (inputFile.isFile()){
			        	// Without -s the size stays 0. A non-numeric value makes parseInt throw
			        	// NumberFormatException, which is not caught below and leaves main.
			        	int size = 0;
			        	if (sizeOfBenchmark!=null && !sizeOfBenchmark.equalsIgnoreCase(""))
			        		size = Integer.parseInt(sizeOfBenchmark);
			        	Utility.createSyntheticBenchmark(inputFilePath, outputFilePath, size);
			        	System.out.println("StructuralCoder: Synthetic benchmark " + outputFilePath + " generated from (file="+inputFilePath+", size="+size+") ");
		        	} else{
		        		System.err.println("ERROR [StructuralCoder]: The specified file does not exist");
		        	}
		        } else {		        	
			        // (2) For a single file
		        	File inputFile = new File(inputFilePath);
		        	if(inputFile.isFile()) {	
		        		// The report is on whenever -t is given with any value other than "false",
		        		// ignoring case; for example "-t yes" enables it, while "-t FALSE" or no
		        		// -t disables it.
		        		boolean produceTraceabilityReport = cmd.getOptionValue("traceability")!=null && !cmd.getOptionValue("traceability").equalsIgnoreCase("false");
		        		GXWEngine engine = new GXWEngine(produceTraceabilityReport);
		  	        	if (outputFilePath != null && !outputFilePath.equals("")){
		  	        		// input file path, output file path, output format are all there
		  		        	if (outputFormat!=null && !outputFormat.equalsIgnoreCase("") && !outputFormat.equalsIgnoreCase("lustre")){
		  		        		if (outputFormat.equalsIgnoreCase("pseudocode")){
		  		        			System.err.println("Only output to console");
		  		        			engine.synthesize(inputFile, OutputFormat.PSEUDO_CODE);
		  		        		} else if (outputFormat.equalsIgnoreCase("ptolemy")){
		  		        			writeToOutputFile(outputFilePath, engine.synthesize(inputFile, OutputFormat.PTOLEMY));
		  		        		} else{
		  		        			writeToOutputFile(outputFilePath, engine.synthesize(inputFile, OutputFormat.PTOLEMY));
		  		        		}
		  		        	} else {
		  		        		writeToOutputFile(outputFilePath, engine.synthesize(inputFile, OutputFormat.LUSTRE));
		  		        	}	 
		  		        } else {
		  		        	// output file path is not there, output to console
		  		        	if (outputFormat!=null && !outputFormat.equalsIgnoreCase("") && !outputFormat.equalsIgnoreCase("lustre")){
		  		        		if (outputFormat.equalsIgnoreCase("pseudocode")){
		  		        			engine.synthesize(inputFile, OutputFormat.PSEUDO_CODE);
		  		        		} else if (outputFormat.equalsIgnoreCase("ptolemy")){
		  		        			System.out.println("\n\n" + engine.synthesize(inputFile, OutputFormat.PTOLEMY));
		  		        		} else{
		  		        			System.out.println("\n\n" + engine.synthesize(inputFile, OutputFormat.PTOLEMY));
		  		        		}
		  		        	} else{
		  		        		System.out.println("\n\n" + engine.synthesize(inputFile, OutputFormat.LUSTRE));
		  		        	}
		  		        }	        		
		        	} else if (inputFile.isDirectory()){
		        		// (3) For a path
		        		
		        		File folder = new File(inputFilePath);
		        		// Only the folder's direct entries are visited; subdirectories are skipped
		        		// by the isFile test, so the search is not recursive.
		        		File[] listOfFiles = folder.listFiles(); 
		        		for (File file : listOfFiles) {
		        		    if (file.isFile()) {
		        		    	// A fresh engine per file keeps resolutionBlockPin from one spec
		        		    	// apart from the next, and folder mode never produces traceability
		        		    	// reports.
		        		    	GXWEngine engine = new GXWEngine(false);
		        		    	// no output format defaults to Lustre on System.out
		        		    	if (outputFormat!=null && !outputFormat.equalsIgnoreCase("") && !outputFormat.equalsIgnoreCase("lustre")){
			  		        		if (outputFormat.equalsIgnoreCase("pseudocode")){
			  		        			engine.synthesize(file, OutputFormat.PSEUDO_CODE);
			  		        		} else if (outputFormat.equalsIgnoreCase("ptolemy")){
			  		        			System.out.println("\n\n" + engine.synthesize(file, OutputFormat.PTOLEMY));
			  		        		} else{
			  		        			System.out.println("\n\n" + engine.synthesize(file, OutputFormat.PTOLEMY));
			  		        		}
			  		        	} else{
			  		        		System.out.println("\n\n" + engine.synthesize(file, OutputFormat.LUSTRE));
			  		        	}
		        		    }
		        		}    	
		        	} else{
		        		System.err.println("ERROR [StructuralCoder]: The specified file / folder does not exist");
		        	}
		        }
				
			} catch (UnsupportedSpecException ex) {

				ex.printStackTrace();
				
			}
		}

		/**
		 * The file is created or overwritten with the full content. IO failures are printed rather
		 * than rethrown, so the caller cannot tell whether the write succeeded.
		 */
		static void writeToOutputFile(String outputFileName, String outputContent){
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(outputFileName));
				writer.write(outputContent);
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				// The writer is null when FileWriter could not open the file, so close is skipped
				// in that case.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		
		/**
		 * Synthesizes the specification from a file.
		 */
		String synthesize(File file, OutputFormat outFormat) throws Exception{
				
				System.out.println("\n\n\n------------------------------------------");
				System.out.println("Analyze spec in file: " + file.getPath());	
		        GXWspec prob = new GXWspec(file);
		        
		        // construct 2Q-QBF constraint
		        ConstraintBuilder builder = new ConstraintBuilder(prob);
		        // after this the CNF variable list should be initialized
				builder.produceConstraint();
				// The constraint goes to tmp.qdimacs in the working directory, the same fixed name
				// the solver is given below. Concurrent runs in one directory would therefore
				// share the file.
				PrintWriter writer = new PrintWriter("tmp.qdimacs", "UTF-8");
				writer.write(builder.qbfCstr.constraint.toString());	
				writer.close();
				ArrayList<String> variableList = builder.qbfCstr.cnfVarList;
				resolutionBlockPin = builder.resolutionBlockPin;
							
				System.out.println("\n\n");	
				System.out.println("Use native Java 2QBF solver");
								
				// capture the solver's console output
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				// System.out is swapped for an in-memory stream so the solver's printed verdict
				// can be parsed as text. The original stream is restored right after the run, so
				// later prints reach the console again.
				PrintStream old = System.out;
				System.setOut(ps);
				
				TwoQBF solver = new TwoQBF();
				solver.run(new String[]{"tmp.qdimacs"});
				System.out.flush();
				System.setOut(old);

				UnknownVariableAssignment uVA = new UnknownVariableAssignment();
				String result = baos.toString();
				// UNSAT here means the spec is realizable. The solver reports a universal
				// assignment under which the negated problem has no solution, and those values
				// become the resolution-block parameters.
				if (result.contains("UNSAT")){
					
					// The solver's verdict is checked against the realizability flag stored in the
					// spec. A mismatch is returned as an error string, not thrown.
					if(prob.realizable == GXWspec.NO_SOLUTION_2QBF){
						System.err.println("Inconsistent result between synthesis and spec (the spec should be not realizable): "+ file.getName());
						return "ERROR [StructuralCoder]: Inconsistent result between synthesis and spec (the spec should be not realizable): "+ file.getName();
					}
					System.out.println("Parameter assignment for resolution blocks found!");					
					String[] lines = result.split("[\\r\\n]+");
					for (String line:lines){
						if (line.trim().startsWith("UNSAT for the following universal variable assignment:")){
							// Everything after the fixed prefix is a comma-separated list of CNF
							// variable indices, negative for false; for example, "3,-4" sets index
							// 3 to true and index 4 to false.
							String assignments = line.trim().substring("UNSAT for the following universal variable assignment:".length()).trim();
							System.out.println(assignments);
							if (!assignments.trim().equals("")){
								String[] assigns = assignments.split(",");
								for (String assign:assigns){
									boolean isSetToFalse = false;
									if (assign.trim().startsWith("-")){
										isSetToFalse=  true;
										assign = assign.trim().substring(1);
									}									
									// The name is cut from the CNF variable entry between the
									// leading "Res" and the first dot; an entry "ResB1.p" gives
									// "B1". The index must be a valid position in variableList.
									String varName = variableList.get(Integer.parseInt(assign)).substring("Res".length(), variableList.get(Integer.parseInt(assign)).indexOf("."));
									if (isSetToFalse){
										uVA.variableAssignment.put(varName, "false");
									}else {
										uVA.variableAssignment.put(varName, "true");
									}
								}
							}
							// Only the first line carrying the prefix is used. If the list after
							// it is empty, no variable is assigned.
							break;
						}
					}
					System.out.println("\nUnknown variable assignment after resolution:");
			        // annotateSDF writes the collected assignments into the controller, which the
			        // report and the code generators below then read.
			        uVA.annotateSDF(builder.ctrlBuilder.sdfCtrl, prob);
			        
			        if (isCreateTraceabilityReport){
			        	ReportGenerator.printTraceabilityReport(prob,builder.ctrlBuilder.sdfCtrl);
					}
			        
			        // code generation
					if (outFormat == OutputFormat.PSEUDO_CODE) {
						PseudoCodeGenerator pcGen = new PseudoCodeGenerator(prob);
						return pcGen.generateModelDescription(builder.ctrlBuilder.sdfCtrl);
					} else if (outFormat == OutputFormat.PTOLEMY){
						PtolemyModelGenerator ptGen = new PtolemyModelGenerator(prob);
						return ptGen.generateModelDescription(builder.ctrlBuilder.sdfCtrl);
					} else if (outFormat == OutputFormat.LUSTRE){
						LustreCodeGenerator lGen = new LustreCodeGenerator(prob);
						return lGen.generateModelDescription(builder.ctrlBuilder.sdfCtrl);
					} else{
						System.err.println("ERROR [StructuralCoder]: Output format not supported");
						return "";
					}			
					
				} else{
					// Without UNSAT the spec is treated as unrealizable; a spec flagged REALIZABLE
					// then yields an inconsistency message.
					if (prob.realizable == GXWspec.REALIZABLE){
						return "ERROR [StructuralCoder]: Inconsistent result between synthesis and spec (the spec should be realizable): "+ file.getName();
					}else{
						System.out.println("Parameter assignment for resolution blocks unavailable");
					}
				}
				// An empty string is returned for an unrealizable spec, and callers print or write
				// it unchanged.
				return "";
		}
}
