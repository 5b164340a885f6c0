package org.belronia.de.structuralcoder.gxw.exception;

public class UnsupportedSpecException extends Exception {
	public UnsupportedSpecException(String message) {
		super(message);
	}

	// prefix the message with the spec structure error
	public String getMessage() {
		return "ERROR [StructuralCoder]: The structure of the spec is not supported under GXW framework.\n"
				+ super.getMessage();
	}
}
