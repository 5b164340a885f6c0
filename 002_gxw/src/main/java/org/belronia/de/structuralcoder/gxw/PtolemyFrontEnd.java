package org.belronia.de.structuralcoder.gxw;

import java.io.File;

/**
 * This is a frontend of StructuralCoder, which generates code for Ptolemy. 
 */
public class PtolemyFrontEnd {
	
	/**
	 * No traceability report. Progress messages still go to the console.
	 */
	public String synthesize(File file) throws Exception{
		GXWEngine engine = new GXWEngine(false);
		return engine.synthesize(file, GXWEngine.OutputFormat.PTOLEMY);
	}
}
