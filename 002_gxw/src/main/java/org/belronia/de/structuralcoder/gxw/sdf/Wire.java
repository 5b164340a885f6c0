/*
 * Directed connection from a source port name to a destination port name. The names are mutable so
 * SdfBuilder.postProcess can prefix them in place.
 */
package org.belronia.de.structuralcoder.gxw.sdf;

public class Wire {
	private String sourcePort;
	private String destPort;

	public Wire(String sourcePort, String destPort) {
		this.sourcePort = sourcePort;
		this.destPort = destPort;
	}

	public String getDestPort() {
		return destPort;
	}

	public void setDestPort(String destPort) {
		this.destPort = destPort;
	}

	public String getSourcePort() {
		return sourcePort;
	}

	public void setSourcePort(String sourcePort) {
		this.sourcePort = sourcePort;
	}
}
