package com.att.uve;

class SaslMechanismFramework {

	private String mechanismName = "UNKNOWN";
	
	protected SaslMechanismFramework(String mechanismName) {
		this.mechanismName = mechanismName;
	}

	public String getMechanismName() {
		return mechanismName;
	}
	
	/**
	 * Root of every exception here, so callers can catch this type alone.
	 */
	public static class SaslMechanismException extends Exception {
		private static final long serialVersionUID = -631507921864870577L;

		SaslMechanismException() {}
		SaslMechanismException(String message) {
			super(message);
		}
		SaslMechanismException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Covers local failures such as a missing algorithm. Inside these classes and their
	 * subclasses, the simple name means this type, not java.lang.InternalError.
	 */
	public static class InternalError extends SaslMechanismException {
		private static final long serialVersionUID = 7465031912063512071L;

		InternalError() {}
		InternalError(Throwable cause) {
			super(cause);
		}
	}

	public static class InvalidMechanismName extends SaslMechanismException {
		private static final long serialVersionUID = 6227043835871281380L;

		InvalidMechanismName() {}
	}

	/**
	 * Occurs when state machine gets into an invalid state. For example, if it already did the final step of the exchange.
	 */
	public static class InvalidState extends SaslMechanismException {
		private static final long serialVersionUID = 2567144268184397603L;

		InvalidState() {}
		InvalidState(String s) {
			super(s);
		}

		InvalidState(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Occurs when the remote server's verifier does not match the expected server signature
	 */
	public static class ServerNotValidated extends SaslMechanismException {
		private static final long serialVersionUID = 2567144268184397603L;

		ServerNotValidated() {}
	}

}
