/*
 * Builds the client side of SASL authentication exchanges. A factory picks PLAIN, SCRAM-SHA-256 or
 * SCRAM-SHA-1 by mechanism name, and the caller then drives the chosen object with
 * getInitialString followed by one getNextString call per server reply. Each mechanism keeps
 * boolean flags that record how far the exchange has gone, and couldBeLastString and isDone read
 * those flags, so calls must come in protocol order. The SCRAM path carries the gs2 header, client
 * nonce and bare first message into the final message, and carries the salted password and auth
 * message from there into server validation. Salted passwords are memoized in a static map shared
 * by all instances, and client nonces are random letters drawn from the system random device.
 */
package com.att.uve;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;

/**
 * Subclasses supply the four exchange methods; this base adds only the default validation answer,
 * the factory and the random-letter helpers.
 */
abstract class SaslClientMechanismFramework extends SaslMechanismFramework {

	/**
	 * Static and shared by every SCRAM instance in the JVM: it maps a key built from iteration
	 * count, Base64 salt and Base64 password bytes to the Base64 of the derived key. Entries are
	 * only ever added, never removed.
	 */
	private static HashMap<String, String> saltCache = new HashMap<String, String>();

	/**
	 * Result type of isRemoteServerValidated; the base implementation returns only NOT_CHECKED or
	 * INSUFFICIENT_DATA.
	 */
	enum ValidationState {
		INSUFFICIENT_DATA,		// isDone() returned false
		NOT_CHECKED,			// if done, we did not check, probably PLAIN authentication
		NOT_VALIDATED,			// the server did not validate
		VALIDATED				// server was validated
	};

	/**
	 * Tells getInitialString whether the client speaks first; with SERVER_FIRST the mechanisms
	 * return an empty array and build their first real message on the next getNextString call.
	 */
	public enum WhoIsFirst {
		CLIENT_FIRST,
		SERVER_FIRST
	};

	protected SaslClientMechanismFramework(String name) {
		super(name);
	};

	/**
	 * getInitialString starts the exchange, getNextString answers each server message,
	 * couldBeLastString reports whether the next reply may finish it, and isDone reports whether
	 * it has finished.
	 */
	public abstract byte[] getInitialString(WhoIsFirst whoFirst) throws SaslMechanismException;
	public abstract byte[] getNextString(byte[] serverString) throws SaslMechanismException;
	public abstract boolean couldBeLastString();
	public abstract boolean isDone();
	
	/**
	 * Answers NOT_CHECKED once isDone is true and INSUFFICIENT_DATA before that; SaslScram reports
	 * its actual signature check through serverHasBeenValidated rather than through this method.
	 */
	public ValidationState isRemoteServerValidated() {
		if (isDone()) {
			return ValidationState.NOT_CHECKED;		// the only way to know is to check for a subclass
		}
		
		return ValidationState.INSUFFICIENT_DATA;
	}
	
	/**
	 * factory method to return SaslClientMechanism subclasses
	 * @param mechanismName mechanism name, such as PLAIN
	 * @param username
	 * @param password
	 * @return SaslClientMechanism subclass: SaslPlain, SaslScramSha256 or SaslScramSha1
	 */ 
	public static SaslClientMechanismFramework getSaslMechanism(String mechanismName, String username, String password) throws SaslMechanismException {
		// Names are matched exactly and case-sensitively; a null name or any other name, EXTERNAL
		// included, ends in InvalidMechanismName.
		if ("PLAIN".equals(mechanismName)) {
			return new SaslPlain(username, password);
		}
		else if ("SCRAM-SHA-256".equals(mechanismName)) {
			return new  SaslScramSha256(username, password); 
		}
		else if ("SCRAM-SHA-1".equals(mechanismName)) {
			return new  SaslScramSha1(username, password); 
		}
		else {
			throw new InvalidMechanismName();
		}
	}

	/**
	 * utility method to generate random letters of mixed case
	 * @param numberOfLetters
	 * @return string with random letters
	 * @throws Exception
	 */
	public static String getRandomLetters(int numberOfLetters) throws Exception {
		// Any value other than "upper" or "lower" gives mixed case, so "alpha" selects mixed case.
		return getRandomLetters(numberOfLetters, "alpha");
	}
	
	/**
	 * Reads four bytes as a big-endian unsigned 32-bit value, e.g. bytes 0x00 0x00 0x03 0xE8 give
	 * 1000; the mask after widening keeps values with the top bit set positive instead of
	 * sign-extended.
	 */
	public static long readNonce(FileInputStream in) throws Exception {
		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		int value = ((b0 << 24) | (b1 << 16) | (b2 << 8) | b3);
		long widened = value;
		return widened & 0xffffffffL;
	}
	
	/**
	 *   utility method to generate random upper case or lower case letters
	 * @param numLetters
	 * @param letterCase : "upper" or "lower" to generate strings with all upper case or lower case letters, anything else for mixed case
	 * @return string with random letters
	 * @throws Exception
	 */
	public static String getRandomLetters(int numLetters, String letterCase) throws Exception {
		
		// Declared outside the try so that the finally block can close the stream on both the
		// success path and the failure path.
		FileInputStream urandom = null;
		try {
			StringBuilder   s = new StringBuilder();

			urandom = new FileInputStream("/dev/urandom");
			long pool = 0;
			long last = 0; // lower byte of pool from last read round(nonce) in order to carry over portion not used

			boolean upperCaseRequest = false;
			boolean lowerCaseRequest = false;

			// A null letterCase throws here and, like any other failure in this try, is turned
			// into uveException by the catch below.
			if (letterCase.equals("lower")) {
				lowerCaseRequest = true;
			} else if (letterCase.equals("upper")) {
				upperCaseRequest = true;
			}

			for (int i = 0; i < numLetters; i++) {
				// A leftover of 53 or more is reused for the next letter instead of reading four
				// new bytes, so one read can yield several letters.
				if (last < 53) { // need more entropy
					pool = readNonce(urandom);
				} else {
					pool = last;
				}

				// Example: pool = 1000 gives letter 1000 % 26 = 12 ('m' or 'M') and last = 38. The
				// case bit is 0, which means upper in mixed mode. Then last = 19, so the next
				// letter reads fresh bytes.
				int letter = (int) (pool % 26L);
				// The quotient keeps the unused part of the pool for the case bit and for later
				// letters.
				last = pool / 26;

				// re-use 1 least significant bit
				boolean lower = upperCaseRequest ? false : lowerCaseRequest ? true : (last % 2) != 0;
				last = last / 2;

				if (lower) {
					s.append((char) ('a' + letter));
				} else {
					s.append((char) ('A' + letter));
				}
			}

			return s.toString();
		} catch (Exception e) {
			// Any failure, such as an unreadable random device or a null letterCase, is logged and
			// rethrown as uveException, so callers never see the underlying exception type.
			UveLog.logDebug("SaslClientMechanismFramework", "uveFailedToAuthenticateToServer - failed to get random characters (SC1): " + e);
			throw new uveException("Failed to authenticate to server (SC1)", uveException.uveErrorCodes.uveFailedToAuthenticateToServer);
		} finally {
			if (urandom != null) {
				urandom.close();
			}
		}
	}
	
	/**
	 * Not returned by getSaslMechanism; its constructor ignores both arguments.
	 */
	public static class SaslExternal extends SaslClientMechanismFramework {

		public SaslExternal(String unused2, String unused1) {
			super("EXTERNAL");
		}

		@Override
		public byte[] getInitialString(WhoIsFirst whoFirst) throws SaslMechanismException {
			return new byte[0];		// no data to send with EXTERNAL method
		}

		@Override
		public byte[] getNextString(byte[] serverString) throws SaslMechanismException {
			// TODO: should we be sending empty data, or a null array?
			return null;		// EXTERNAL method stops in one interaction
		}

		@Override
		public boolean couldBeLastString() {
			return false;		// EXTERNAL does not need a client last string
		}

		@Override
		public boolean isDone() {
			// Always false, so isRemoteServerValidated on this class always answers
			// INSUFFICIENT_DATA.
			return false;
		}
	}

	// --------------------------------------------------------------------------------------------
	//
	// PLAIN
	//
	// --------------------------------------------------------------------------------------------

	public static class SaslPlain extends SaslClientMechanismFramework {

		/**
		 * Never assigned, so every PLAIN message starts with a zero byte.
		 */
		private String	authorizationId	= "";
		private String	username		= "";
		private String	password		= "";

		/**
		 * initialSent is set by buildPlainMessage and finalSent by the following getNextString;
		 * together they drive couldBeLastString and isDone.
		 */
		private boolean initialSent = false;
		private boolean finalSent = false;

		public SaslPlain(String username, String password) {
			super("PLAIN");
			this.username = username;
			this.password = password;
		}

		@Override
		public byte[] getInitialString(WhoIsFirst whoFirst) throws SaslMechanismException {
			// With SERVER_FIRST nothing is sent yet and initialSent stays false, so the next
			// getNextString sends the credentials instead.
			if (whoFirst == WhoIsFirst.CLIENT_FIRST) {
				return buildPlainMessage();
			}

			return new byte[0];
		}

		@Override
		public byte[] getNextString(byte[] serverString) throws SaslMechanismException {
			// The server string is ignored throughout PLAIN; only the flags select the step.
			if (!initialSent) {
				return buildPlainMessage();
			}
			// Once the credentials are out, the next call ends the exchange with null, and any
			// call after that throws InvalidState.
			if (!finalSent) {
				finalSent = true;
				
				// TODO: should we be sending empty data, or a null array?
				return null;
			}

			throw new InvalidState();
		}

		@Override
		public boolean couldBeLastString() {
			return (initialSent && !finalSent);
		}

		@Override
		public boolean isDone() {
			return initialSent && finalSent;
		}

		// --------------------------------------------------------------------------------------------
		//
		// private
		//
		// --------------------------------------------------------------------------------------------

		private byte[] buildPlainMessage() throws SaslMechanismException {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// The layout is authzid, zero, username, zero, password; e.g. user "bob" with
				// password "pw" gives 0x00 'b' 'o' 'b' 0x00 'p' 'w'. getBytes uses the platform
				// default charset.
				baos.write(authorizationId.getBytes());
				baos.write(0);
				baos.write(username.getBytes());
				baos.write(0);
				baos.write(password.getBytes());

				// Set only after every part is written, so a failed build leaves the state
				// unchanged.
				initialSent = true;

				return baos.toByteArray();
			}
			catch (Exception e) {
				// Any failure, such as a null username or password, surfaces as InternalError
				// wrapping the cause.
				throw new InternalError(e);
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	//
	// SCRAM Shared Subclass
	//
	// --------------------------------------------------------------------------------------------
	
	public static class SaslScram extends SaslClientMechanismFramework {
		
		/**
		 * Never assigned, so buildClientFirstMessage always takes the header branch without an
		 * authorization identity.
		 */
		private String	authzid			= "";
		private String	username		= "";
		private String	password		= "";
		
		// the firstMessage is sent without encryption, so set this flag if you need to see all the
		// details and data items for debugging and development.
		//
		// NOTE: turn this off for PRODUCTION!
		//
		private boolean	debug			= false;

		/**
		 * The flags advance in order inside buildClientFirstMessage and getNextString; isDone
		 * needs the first three, and serverValidated is read only through serverHasBeenValidated.
		 */
		private boolean	clientFirstSent		= false;		// true when we've sent the first client message
		private boolean	serverFirstReceived	= false;		// true when we've received first reply from server
		private boolean	serverFinalReceived		= false;		// true when we've sent second client message
		private boolean	serverValidated			= false;		// true when we've validated the server
		
		private byte[]	gs2Header		= null;			// the concatenated header string
		private byte[]	cbindInput		= null;			// same as gs2Header above
		private String	clientNonce		= "";			// the clientNonce generated
		private byte[]	clientFirstBare	= null;			// client first message without the gs2Header above
		/**
		 * Filled by buildClientFinalMessage and read again by validateServer, so validation
		 * depends on the final message having been built by the same instance.
		 */
		private byte[]	saltedPassword	= null;			// password salted using values from the server
		private byte[]	authMessage		= null;			// auth messages for validating server
		/**
		 * Supplied by the subclass constructors: hashName goes to MessageDigest, and both names go
		 * to the CertificateHandler helpers.
		 */
		private final String hashName, hmacName;
		
		public SaslScram(String scramName, String hashName, String hmac, String username, String password) {
			super(scramName);
			this.hashName = hashName;
			this.hmacName = hmac;
			this.username = username;
			this.password = password;
		}
		
		@Override
		public byte[] getInitialString(WhoIsFirst whoFirst) throws SaslMechanismException {
			// With SERVER_FIRST nothing is sent yet and clientFirstSent stays false, so the next
			// getNextString builds the first message instead.
			if (whoFirst == WhoIsFirst.CLIENT_FIRST) {
				return buildClientFirstMessage();
			}

			return new byte[0];
		}

		@Override
		public byte[] getNextString(byte[] serverString) throws SaslMechanismException {
			// Each call runs one step and then returns or throws: first message if not yet sent,
			// then the final message from the server's first reply, then the check of the server's
			// final reply.
			if (!clientFirstSent) {
				return buildClientFirstMessage();
			}
			if (!serverFirstReceived) {
				// The flag is set before building, so if building throws, the instance has already
				// moved past this step and the next call goes to validation.
				serverFirstReceived = true;
				return buildClientFinalMessage(serverString);
			}
			if (!serverFinalReceived) {
				serverFinalReceived = true;
				if (validateServer(serverString)) {
					serverValidated = true;
				}
				else {
					// serverFinalReceived is already set, so isDone is true even though the server
					// failed the check. serverHasBeenValidated stays false.
					throw new ServerNotValidated();
				}

				// TODO: should we be sending empty data, or a null array?
				return null;
			}

			throw new InvalidState();
		}

		@Override
		public boolean couldBeLastString() {
			// True only between sending the final client message and receiving the server's final
			// reply.
			return (clientFirstSent && serverFirstReceived && !serverFinalReceived);
		}

		@Override
		public boolean isDone() {
			return clientFirstSent && serverFirstReceived && serverFinalReceived;
		}
		
		/**
		 * True only after the third getNextString step has run and the server signature matched.
		 */
		public boolean serverHasBeenValidated() {
			return isDone() && serverValidated;
		}

		// --------------------------------------------------------------------------------------------
		//
		// private
		//
		// --------------------------------------------------------------------------------------------

		private byte[] buildClientFirstMessage() throws SaslMechanismException {
			try {
				// With an empty authzid the header is "n,,"; otherwise it is "n,a=" followed by
				// the authzid and a comma.
				if (authzid.length() != 0) {
					gs2Header		= CertificateHandler.concatBytes("n,", "a=", this.authzid, ",");
				}
				else {
					gs2Header		= CertificateHandler.concatBytes("n,", ",");
				}
				
				// Refers to the same array as gs2Header; it is later Base64-encoded into the c=
				// attribute of the final message.
				cbindInput		= gs2Header;

				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "cbindInput='" + new String(cbindInput) + "'");
				}

				// Create a clientNonce
				clientNonce			= getRandomLetters(20);
				// Twenty mixed-case letters form the nonce, and the server must echo them at the
				// start of its r= value. The bare part "n=<normalized username>,r=<nonce>" is kept
				// because it opens the auth message that is signed later.
				clientFirstBare 	= CertificateHandler.concatBytes("n=", CertificateHandler.normalize(this.username, NormalizationType.NORMALIZE_WITH_REPLACEMENTS), ",r=", clientNonce);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				baos.write(gs2Header);
				baos.write(clientFirstBare);

				byte[] clientFirstMessage 	= baos.toByteArray();
				
				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "clientFirstMessage=\n" + HexDump.dump(clientFirstMessage));
				}

				// Set only on success; an exception leaves it false, so the next call goes through
				// this method again.
				clientFirstSent			= true;
				return clientFirstMessage;
			}
			catch (Exception e) {
				// Failures from the random source arrive here as uveException and are wrapped as
				// well.
				throw new InternalError(e);
			}
		}

		/**
		 * Derives the salted password with PBKDF2 through CertificateHandler; a null salt or
		 * string and a negative count are rejected, while zero passes.
		 */
		private byte[] scramHi(byte[] str, byte[] salt, int iterations) throws NoSuchAlgorithmException, InvalidKeyException {
			if (salt == null)
			{
				throw new IllegalArgumentException("salt cannot be null");
			}
			if (iterations < 0)
			{
				throw new IllegalArgumentException("i cannot be less than 0");
			}
			if (str == null)
			{
				throw new IllegalArgumentException("str cannot be null");
			}

			// For count 4096, salt S and password P the key is "4096_" + Base64(S) + "_" +
			// Base64(P), so a cached entry matches only the same password bytes, salt and count.
			String cacheKey = iterations + "_" + Base64.encode(salt) + "_" + Base64.encode(str);
			if (debug) {
				UveLog.logDebug("SaslClientMechanismFramework", "scramHi: cacheKey=" + cacheKey);
			}

			byte[] r = null;
			// A cached value that fails to decode is logged and recomputed below, and the put then
			// overwrites the bad entry.
			if (saltCache.get(cacheKey) != null) {
				try {
					r = Base64.decode(saltCache.get(cacheKey));
				} catch (IOException e) {
					UveLog.logDebug("SaslClientMechanismFramework", "Could not decode contents of saltCache");
				}
			}
			if (r == null) {
				UveLog.logDebug("SaslClientMechanismFramework", "CWTS - Run scramHi");
				r = CertificateHandler.pbkdf2(hmacName, hashName, str, salt, iterations);
				saltCache.put(cacheKey, Base64.encode(r));
			} else {
				UveLog.logDebug("SaslClientMechanismFramework", "CWTS - use cached value for scramHi");
			}

			return r;
		}
		
		/**
		 * Builds a new Mac on each call, so every HMAC is independent of earlier ones.
		 */
		private byte[]  hmac(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
			Mac mac = CertificateHandler.createMac(hmacName, key, hashName);
			return mac.doFinal(data);
		}

		private byte[] buildClientFinalMessage(byte[] serverFirstMessage) throws SaslMechanismException {
			HashMap<String, String> firstMessageMap = null;

			if (debug) {
				UveLog.logDebug("SaslClientMechanismFramework", "genSecondPass():\n" + HexDump.dump(serverFirstMessage));
			}

			// server-first-message =
			//    [reserved-mext ","] nonce "," salt ","
			//		    iteration-count ["," extensions]
			//
			try {
				// Parses comma-separated key=value pairs from the start of the reply; parse errors
				// become InvalidState.
				firstMessageMap = CertificateHandler.parseKeyValues(serverFirstMessage, 0, ',', '=');
			}
			catch (Exception e) {
				throw new InvalidState(e);
			}
			String serverNonce = firstMessageMap.get("r");
			if (serverNonce == null) {
				throw new InvalidState("missing r= value");
			}
			// A prefix check: with client nonce "abc", a server r= of "abcXYZ" passes and "xyzabc"
			// fails. The full server nonce is what goes into the final message.
			if (!serverNonce.startsWith(clientNonce)) {
				throw new InvalidState("server r= value must start with client nonce");
			}
			String salt = firstMessageMap.get("s");
			if (salt == null) {
				throw new InvalidState("missing s= value");
			}
			String iterationStr = firstMessageMap.get("i");
			if (iterationStr == null) {
				throw new InvalidState("missing i= value");
			}

			int iterationCount = 0;
			try {
				// Non-numeric text fails here; a negative number passes and is rejected later by
				// scramHi.
				iterationCount = Integer.parseInt(iterationStr);
			}
			catch (Exception e) {
				throw new InvalidState("i= value is not an integer");
			}

			if (debug) {
				UveLog.logDebug("SaslClientMechanismFramework", "received r='" + serverNonce + "'");
				UveLog.logDebug("SaslClientMechanismFramework", "received s='" + salt + "'");
				UveLog.logDebug("SaslClientMechanismFramework", "received i='" + iterationStr + "'");
				UveLog.logDebug("SaslClientMechanismFramework", "password=" + (password == null ? "null" : "***"));
			}

			// start building second message

			String clientFinalMessageWithoutProof = new StringBuilder()
					.append("c=").append(Base64.encode(cbindInput))
					.append(",r=").append(serverNonce)
					.toString();

			if (debug) {
				UveLog.logDebug("SaslClientMechanismFramework", "clientFinalMessageWithoutProof='" + clientFinalMessageWithoutProof + "'");
			}

			byte[] clientProofBytes = null;

			try {
				// The password is normalized without replacements, unlike the username, and then
				// salted with the Base64-decoded s= value.
				byte[] passwordBytes = CertificateHandler.normalize(password, NormalizationType.NORMALIZE_WITHOUT_REPLACEMENTS).getBytes();
				saltedPassword = scramHi(passwordBytes, Base64.decode(salt), iterationCount);

				final byte[] clientKeyMsg = "Client Key".getBytes();
				// ClientKey is the HMAC of the fixed text "Client Key" under the salted password;
				// StoredKey is its plain hash below.
				byte[] clientKey = hmac(this.saltedPassword, clientKeyMsg);

				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: clientKey=\n" + HexDump.dump(clientKey));
				}

				MessageDigest digest = MessageDigest.getInstance(this.hashName);
				digest.update(clientKey);
				byte[] storedKey = digest.digest();

				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: storedKey=\n" + HexDump.dump(storedKey));
				}

				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: clientFirstMessageBare=\n" + HexDump.dump(clientFirstBare));
				}

				// The auth message is clientFirstBare, a comma, the raw server first message, a
				// comma, and the final message without proof. validateServer signs the same bytes,
				// so this order must not change.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(clientFirstBare);

				CertificateHandler.writeString(baos, ",");
				baos.write(serverFirstMessage);
				CertificateHandler.writeString(baos, ",");
				CertificateHandler.writeString(baos, clientFinalMessageWithoutProof);

				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: clientFinalMessageWithoutProof=\n" + HexDump.dump(clientFinalMessageWithoutProof));
				}

				authMessage = baos.toByteArray();
				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: authMessage=\n" + HexDump.dump(authMessage));
				}

				// The signature is keyed by StoredKey, and the proof XORs it with ClientKey, so
				// the server can recover ClientKey and hash it to compare against its own stored
				// value.
				byte[] clientSignature = hmac(storedKey, authMessage);

				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: clientSignature=\n" + HexDump.dump(clientSignature));
				}

				// NOTE: The outcome of client-proof is:
				//    client-key XOR client-signature
				// NOT
				//    server-key XOR server-signature

				if (clientKey.length != clientSignature.length) {
					// Both values are HMAC outputs of the same algorithm, so the lengths normally
					// match; the XOR below needs equal lengths.
					throw new InvalidState("clientKey length != clientSignature length");
				}

				clientProofBytes = CertificateHandler.xorBytes(clientKey, clientSignature);

				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: clientProof=\n" + HexDump.dump(clientProofBytes));
				}

				// The result reads "c=" + Base64 of the header + ",r=" + server nonce + ",p=" +
				// Base64 of the proof.
				String clientProof = new StringBuilder().append("p=").append(Base64.encode(clientProofBytes)).toString();

				byte[] clientFinalMessageBytes = CertificateHandler.concatBytes(clientFinalMessageWithoutProof, ",", clientProof);

				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: clientSignature=\n" + HexDump.dump(clientSignature));
				}
				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: clientProof=\n" + HexDump.dump(clientProofBytes));
					UveLog.logDebug("SaslClientMechanismFramework", "client side: storedKey=\n" + HexDump.dump(storedKey));
					UveLog.logDebug("SaslClientMechanismFramework", "client side: clientKey=\n" + HexDump.dump(clientKey));
				}

				return clientFinalMessageBytes;
			}
			catch (NoSuchAlgorithmException e) {
				throw new InternalError(e);
			}
			catch (InvalidKeyException e) {
				throw new InternalError(e);
			}
			catch (Exception e) {
				// Everything else, including the InvalidState thrown for unequal lengths, a
				// malformed Base64 salt and the IllegalArgumentException for a negative count, is
				// wrapped in a plain SaslMechanismException.
				throw new SaslMechanismException(e);
			}
		}
		
		/**
		 * Compares the server's v= value with the HMAC of authMessage under the key
		 * HMAC(saltedPassword, "Server Key"). A mismatch returns false, which getNextString turns
		 * into ServerNotValidated; a missing v= or an unparsable reply throws InvalidState.
		 */
		private boolean validateServer(byte[] lastServerMessage) throws SaslMechanismException {
			HashMap<String, String> finalMessageMap = null;

			if (debug) {
				UveLog.logDebug("SaslClientMechanismFramework", "validateServer():\n" + HexDump.dump(lastServerMessage));
			}

			try {
				finalMessageMap = CertificateHandler.parseKeyValues(lastServerMessage, 0, ',', '=');
			}
			catch (Exception e) {
				throw new InvalidState(e);
			}
			String serverVerifier = finalMessageMap.get("v");
			if (serverVerifier == null) {
				throw new InvalidState("missing v= value");
			}
			
			try {
				final byte[] keyMsg = "Server Key".getBytes();
				byte[] serverKey = hmac(this.saltedPassword, keyMsg);
				byte[] serverSignature = hmac(serverKey, authMessage);
				
				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: serverKey=\n" + HexDump.dump(serverKey));
				}
				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: authMessage=\n" + HexDump.dump(authMessage));
				}
				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: serverSignature=\n" + HexDump.dump(serverSignature));
				}
				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "client side: serverVerifier=\n" + HexDump.dump(serverVerifier));
				}

				// A v= value that is not valid Base64 throws inside this try and becomes
				// SaslMechanismException instead of a false result.
				boolean verified = CertificateHandler.bytesEqual(serverSignature, Base64.decode(serverVerifier));
				if (debug) {
					UveLog.logDebug("SaslClientMechanismFramework", "server verification result=" + verified);
				}
				
				return verified;
			}
			catch (NoSuchAlgorithmException e) {
				throw new InternalError(e);
			}
			catch (InvalidKeyException e) {
				throw new InternalError(e);
			}
			catch (Exception e) {
				throw new SaslMechanismException(e);
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	//
	// SCRAM-SHA-1
	//
	// --------------------------------------------------------------------------------------------

	public static class SaslScramSha1 extends SaslScram {

		/**
		 * HASH_NAME must be a name that MessageDigest.getInstance accepts, because
		 * buildClientFinalMessage hashes ClientKey with it.
		 */
		private static final String HASH_NAME	= "SHA-1";
		private static final String HMAC_NAME	= "HMACSHA1";

		public SaslScramSha1(String username, String password) {
			super("SCRAM-SHA-1", HASH_NAME, HMAC_NAME, username, password);
		}
	}
	
	// --------------------------------------------------------------------------------------------
	//
	// SCRAM-SHA-256
	//
	// --------------------------------------------------------------------------------------------

	public static class SaslScramSha256 extends SaslScram {

		/**
		 * Same pairing as SHA-1: the hash name feeds MessageDigest, and both names feed the PBKDF2
		 * and HMAC helpers.
		 */
		private static final String HASH_NAME	= "SHA-256";
		private static final String HMAC_NAME	= "HMACSHA256";

		public SaslScramSha256(String username, String password) {
			super("SCRAM-SHA-256", HASH_NAME, HMAC_NAME, username, password);
		}
	}
}
