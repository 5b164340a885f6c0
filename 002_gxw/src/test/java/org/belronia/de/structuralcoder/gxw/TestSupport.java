/*
 * These are shared test helpers. printed redirects both console streams into one buffer while a
 * job runs, and run applies it to GXWEngine.main. example, spec and resource produce input files.
 * assertWellLinked parses generated MoML and walks it recursively, checking that every link points
 * to something declared above it. printed restores the previous streams in a finally block, so a
 * job that throws still leaves later tests printing to the real console.
 */
package org.belronia.de.structuralcoder.gxw;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Helpers shared by the tests of both modules.
 */
public class TestSupport {

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas that call main or a
	 * generator can be passed to printed.
	 */
	public interface Job {
		void run() throws Exception;
	}

	// what the job prints on System.out and System.err
	public static String printed(Job job) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos, true);
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		System.setOut(ps);
		// Out and err share one stream, so error messages and normal output keep their relative
		// order in the returned text.
		System.setErr(ps);
		try {
			job.run();
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		// Decodes with the platform default charset.
		return baos.toString();
	}

	public static String run(String... args) throws Exception {
		return printed(() -> GXWEngine.main(args));
	}

	public static String example(String name) {
		return new File("../examples/" + name).getPath();
	}

	// a spec file of the given lines
	public static File spec(File folder, String... lines) throws Exception {
		// createTempFile picks a fresh name inside folder, so one test can write several specs
		// without clashes.
		File file = File.createTempFile("spec", ".gxw", folder);
		// Each line is written as UTF-8 with a line separator after it.
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	// a test resource as a file (the resources may sit in a jar)
	public static File resource(String name, File folder) throws Exception {
		File file = new File(folder, name);
		InputStream is = TestSupport.class.getClassLoader().getResourceAsStream(name);
		// REPLACE_EXISTING lets the same resource be copied into the folder again. The resource
		// must be on the classpath.
		Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		is.close();
		return file;
	}

	/**
	 * The MoML is well-formed, and every link names a relation and a port that the text declares
	 * before it, in the same entity.
	 */
	public static void assertWellLinked(String moml) throws Exception {
		// Wrapping the text in a model element lets several top-level elements parse as one
		// document. Malformed XML makes parse throw, which fails the test.
		Element model = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<model>" + moml + "</model>"))).getDocumentElement();
		assertLinks(model);
	}

	/**
	 * Scans children in document order, so a link passes only if its relation and port were
	 * declared above it. Each nested entity is checked by the recursive call with fresh sets of
	 * its own.
	 */
	static void assertLinks(Element entity) {
		HashSet<String> relations = new HashSet<String>();
		HashSet<String> ports = new HashSet<String>();
		HashMap<String, HashSet<String>> portsOf = new HashMap<String, HashSet<String>>();
		for (Node node = entity.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element e = (Element) node;
			if (e.getTagName().equals("port")) {
				ports.add(e.getAttribute("name"));
			} else if (e.getTagName().equals("relation")) {
				relations.add(e.getAttribute("name"));
			} else if (e.getTagName().equals("entity")) {
				HashSet<String> own = new HashSet<String>();
				String type = e.getAttribute("class");
				// The MoML does not write out the ports of these library actor classes, so they
				// are added by class name.
				if (type.endsWith("LogicGate") || type.endsWith("LogicalNot") || type.endsWith("BooleanToAnything"))
					own.addAll(Arrays.asList("input", "output"));
				if (type.endsWith("kernel.State"))
					own.addAll(Arrays.asList("incomingPort", "outgoingPort"));
				for (Node p = e.getFirstChild(); p != null; p = p.getNextSibling())
					if (p instanceof Element && ((Element) p).getTagName().equals("port"))
						own.add(((Element) p).getAttribute("name"));
				portsOf.put(e.getAttribute("name"), own);
				assertLinks(e);
			} else if (e.getTagName().equals("link")) {
				String port = e.getAttribute("port");
				// A link with no port attribute joins two relations.
				if (port.isEmpty()) {
					assertTrue(e.getAttribute("relation1"), relations.contains(e.getAttribute("relation1")));
					assertTrue(e.getAttribute("relation2"), relations.contains(e.getAttribute("relation2")));
					continue;
				}
				assertTrue("relation of " + port, relations.contains(e.getAttribute("relation")));
				// A dotted port such as Ress.input0 is split at the first dot and looked up among
				// the ports of the earlier sibling entity Ress.
				if (port.contains(".")) {
					String name = port.substring(0, port.indexOf("."));
					assertTrue(port, portsOf.containsKey(name) && portsOf.get(name).contains(port.substring(name.length() + 1)));
				} else {
					// A plain name must be a port of the enclosing entity.
					assertTrue(port, ports.contains(port));
				}
			}
		}
	}
}
