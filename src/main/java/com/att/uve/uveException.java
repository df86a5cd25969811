package com.att.uve;

/**
 * uveException is the exception thrown when there is a problem introspecting or messaging
 * with an object in the TVE framework. It includes an int "errorCode" that represents one of
 * the states that can occur with the framework.  
 * 
 *
 */
public final class uveException extends Exception {
	
	/**
	 * The list of all of the possible error codes from the uve Engine that are thrown
	 * when there is an exception encountered with the framework.
	 *
	 */
	public enum uveErrorCodes {
			/**
			 * Default request timeout error code
			 */
			uvcRequestTimedOut(-1001, Metrics.Outcome.failure),
			
			/** An internal error occurred within the library */
			uveInternalError(3000, Metrics.Outcome.failure),

			/** network cannot be reached */
			uveNetworkError(3001, Metrics.Outcome.failure),

			/**
			 * Access has been blocked for this application on either the client
			 * or server side
			 */
			uveApplicationBlocked(3002, Metrics.Outcome.other),

			/**
			 * Either no registration information provided or supplied
			 * registration information is expired
			 */
			uveDeviceRegistrationError(3003, Metrics.Outcome.other),

			/**
			 * AuthToken is required to be set, it has not been set by the
			 * application.
			 */
			uveAuthTokenRequired(3004, Metrics.Outcome.other),

			/** AuthToken is invalid */
			uveAuthTokenInvalid(3005, Metrics.Outcome.other),

			/** We're not on subscriber network */
			uveNotOnSubscriberNetwork(3006, Metrics.Outcome.other),

			/**
			 * device registration does not have any set-top boxes available to
			 * select from
			 */
			uveNoSetTopBoxesAvailableForDeviceRegistration(3007, Metrics.Outcome.other),

			/**
			 * Device does not meet minimum requirements and is not allowed to
			 * run the application
			 */
			uveDeviceNotAllowedToRun(3008, Metrics.Outcome.other),

			/**
			 * An AuthToken was unexpectedly passed along with the request
			 */
			uveAuthTokenUnexpected(3009, Metrics.Outcome.other),

			/** Unable to parse resource file */
			uveUnableToParseResourceFile(3010, Metrics.Outcome.failure),

			/** The provided set-top box Id is not recognized */
			uveInvalidSetTopBoxId(3011, Metrics.Outcome.other),

			/** The version of the set-top box is not supported */
			uveSetTopBoxVersionUnrecognized(3012, Metrics.Outcome.other),

			/**
			 * More specific failure occurred when library attempted to
			 * authenticate to server such as "not on uverse network","not on
			 * subscriber network", "nonce required"
			 */
			uveFailedToAuthenticateToServer(3013, Metrics.Outcome.failure),

			/**
			 * Selected set-top box cannot be used as all are having a
			 * registration session already or are in use.
			 */
			uveAllSetTopBoxInUse(4000, Metrics.Outcome.other),

			/** The selected set-top box is not registered for this device */
			uveSetTopBoxNotRegistered(4001, Metrics.Outcome.other),

			/**
			 * Selected set-top box is not allowed to be used by this
			 * application. Server side blacklisted this particular set-top box
			 * combination.
			 */
			uveSetTopBoxNotAllowed(4002, Metrics.Outcome.other),

			/**
			 * Sending nonce for authentication is required. Set-top box may or
			 * may not be displaying the nonce.
			 */
			uveNonceRequired(4003, Metrics.Outcome.success),

			/** Nonce has expired */
			uveNonceExpired(4004, Metrics.Outcome.other),

			/** Nonce is invalid */
			uveNonceInvalid(4005, Metrics.Outcome.other),

			/** Device is not on a u-verse network */
			uveNotOnAUverseNetwork(4006, Metrics.Outcome.other),

			/** URL is not allowed on this network */
			uveURLNotAllowed(4007, Metrics.Outcome.other),

			/** The attempted operation is not allowed */
			uveOperationNotAllowed(4008, Metrics.Outcome.other),

			/** The library has not been initialized */
			uveLibraryNotReady(4009),

			/** Library session has expired, reinitialize library */
			uveLibrarySessionExpired(4010, Metrics.Outcome.other),

			/** Cannot perform set-top box discovery at this time */
			uveDiscoveryInProgress(4012, Metrics.Outcome.other),

			/**
			 * Nonce operation has been attempted too many times within a
			 * certain duration for this particular combination of set-top box
			 * and application
			 */
			uveNonceAttemptedTooManyTimes(4013, Metrics.Outcome.other),

			/** Host device is not on a known WiFi network */
			uveNotOnWiFiNetwork(4014, Metrics.Outcome.other),

			/** Network has changed making the operation invalid */
			uveNetworkHasChanged(4015, Metrics.Outcome.other),

			/**
			 * Host device's mode has changed between MEDIA_PLAY_MODE and
			 * USER_REMOTE_MODE while UveMediaPresentation is in use
			 */
			uveModeChanged(4016, Metrics.Outcome.other),

			/**
			 * Operations around set-top box discovery are not permitted when
			 * Application Host visibility is "false".
			 */
			uveDiscoveryNotPermittedWhileNotVisible(4017, Metrics.Outcome.other),

			/**
			 * The host device javascript has not been allowed to interact with
			 * the discovery process.  Blacklisted.
			 */
			uveHostModeJavaScriptBlacklisted(4018, Metrics.Outcome.other),

			/** Embedded server failed to start */
			uveAppServerFailedToStart(5000, Metrics.Outcome.failure),

			/** Failed to request a certificate for application server to use */
			uveAppServerCertificateRequestFailure(5001, Metrics.Outcome.failure),

			/** Certificate provided to embedded web server was unavailable */
			uveAppServerCertificateUnavailable(5002, Metrics.Outcome.failure),

			/** Running an application server is not allowed on this device */
			uveAppServerNotAllowed(5003, Metrics.Outcome.other),

			/** Device is not entitled to running local application */
			uveAppNotEntitled(5004, Metrics.Outcome.other),

			/** Network error communicating with setTopBox */
			uveSetTopBoxUnreachable(6000, Metrics.Outcome.failure),

			/** Protocol error communicating between with setTopBox */
			uveSetTopBoxProtocolError(6001, Metrics.Outcome.failure),

			/**
			 * setTopBoxPlatform has not been engaged.
			 * engageSetTopBoxPlatform() will need to be called before performing this operation
			 */
			uveSetTopBoxNotEngaged(6003, Metrics.Outcome.failure);

	/**
	 * Every constant overwrites this in its constructor, so -1 is never kept. Codes must be
	 * matched by value: they are not contiguous (4010 is followed by 4012), and uvcRequestTimedOut
	 * is the only negative one.
	 */
	private int errorCode = -1;
	/**
	 * Stays null only for a constant built with the one-argument constructor, which here is
	 * uveLibraryNotReady alone.
	 */
	private Metrics.Outcome metricResultDefault = null;
	uveErrorCodes(int errorCode)
	{
		this.errorCode = errorCode;
	}
	/**
	 * The two-argument form delegates to the one-argument form for the code, then adds the metric
	 * result.
	 */
	uveErrorCodes(int errorCode, Metrics.Outcome metricResultDefault)
	{
		this(errorCode);
		this.metricResultDefault = metricResultDefault;
	}
	public int getErrorCode() { return errorCode; }
	/**
	 * May return null (for uveLibraryNotReady), so callers must handle a missing metric result.
	 */
	protected Metrics.Outcome getMetricResultDefault() { return metricResultDefault; }
	}
	
	/**
	 * Fixed so that serialized exceptions stay compatible as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Internal error, code 3000. It is used by the no-argument constructor and as the fallback in
	 * getErrorCode.
	 */
	private static final uveErrorCodes defaultErrorCode = uveErrorCodes.uveInternalError;

	private uveErrorCodes errorCode;

	/**
	 * uveException constructor. errorCode will be set to the default error code.
	 */
	protected uveException() {
		super();
		errorCode = defaultErrorCode;
	}
	
	/**
	 * uveException constructor. errorCode will be set to the error code supplied.
	 */
	protected uveException(String message, uveErrorCodes error) {
		// error may be null. getErrorCodeObj then returns null, while getErrorCode falls back to
		// the default.
		super(message);
		errorCode = error;
	}
	
	/**
	 * uveException constructor. errorCode will be set to the error code supplied.
	 */
	protected uveException(String message, Throwable t, uveErrorCodes error) {
		super(message, t);
		errorCode = error;
	}
	
	/**
	 * uveException constructor. errorCode will be set to the error code supplied.
	 */
	protected uveException(Throwable t, uveErrorCodes error) {
		super(t);
		errorCode = error;
	}
	
	/**
	 * @return the error code defined for this exception.
	 */
	public uveErrorCodes getErrorCodeObj() {
		// Can be null when a null code was given to a constructor; getErrorCode handles that case.
		return errorCode;
	}
	
	/**
	 * @return an int validating a specific error code defined for this exception.
	 */
	public int getErrorCode() {
		// A null code gives 3000 from the default rather than failing; otherwise the enum's own
		// value is returned, for example 4004 for uveNonceExpired.
		if(errorCode != null) {
			return errorCode.getErrorCode();
		}
		return defaultErrorCode.getErrorCode();
	}
}
