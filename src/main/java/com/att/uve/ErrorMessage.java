/*
 * Collects the user-facing message texts handed, for example, into uveException, covering app
 * faults, login, home-network checks, receiver pairing with the 4-digit code, session expiry and
 * package limits.
 */
package com.att.uve;

/**
 * Error messages in App UX Vocabulary.
 */
public class ErrorMessage
{
	/**
	 * The fields are public, static and not final, so any code can replace a message at runtime
	 * and every later reader sees the new text.
	 */
	public static String appIssue				= "There appears to be an issue with the app. Please try again later.";
	public static String featureDisabaled		= "This feature has been disabled.";
	public static String tuneInstructions		= "To set up your U-verse receivers tune to channel 9301 on each receiver and  follow the instructions.";
	public static String nameAndPass			= "Be sure you've entered the correct username and password and try again.";
	public static String homeNetwork			= "This feature only works when you are connected to your home U-verse network. Make sure you are connected and try again.";
	public static String receiverIssue			= "There is an issue with one of your receivers. Try using the  Troubleshoot and Resolve application from the U-verse TV menu. ";
	public static String devPortal				= "Application password should be added to web admin go tyhrough dev portal to fix.";
	public static String tooManyDevices			= "Too many devices are connected to this receiver. Close one, wait a few minutes, and try again.";
	/**
	 * The pairing messages from enterCode to incorrectCode, and codeExpired, all send the user to
	 * the same channel menu for a fresh code.
	 */
	public static String enterCode				= "You must enter a 4-digit code to connect to this receiver. Tune to channel 9301/Add a Device to get the code.";
	/**
	 * expiredCode and codeExpired carry the same instruction in slightly different wording, so
	 * choose by field name rather than by text.
	 */
	public static String expiredCode			= "The 4-digit code has expired. Tune to channel 9301/Add a Device to get a new code.";
	public static String incorrectCode			= "The 4-digit code is incorrect. Please re-enter the code or tune to channel 9301/Add a Device to get a new code.";
	/**
	 * Same text as checkConnection, but the two are separate fields, so editing one leaves the
	 * other unchanged.
	 */
	public static String notConnected			= "Make sure you are connected to a U-verse network and try again.";
	public static String unavailibleContent		= "The content you are trying to access is not available on this app.";
	public static String unavailibleAction		= "This action is not available in this app.";
	public static String sessionExpired			= "Your session expired. Please restart the app to continue.";
	public static String codeExpired			= "Your 4-digit code has expired. Tune to channel 9301/Add a Device to get a new code.";
	public static String checkConnection		= "Make sure you are connected to a U-verse network and try again.";
	public static String verifyConnection		= "Verify that your U-verse Internet connection is working and try again.";
	public static String connectionChanged		= "You changed the connection mode on the receiver. Please restart the app.";
	public static String restartApp				= "Please restart the app and try again.";
	public static String upgradePackage			= "Your current package does not include access to this feature. Contact Customer Service to upgrade your package.";
	public static String tryAgain				= "Restart your U-verse receiver, then restart the app and try again.";
	public static String selectReceiver			= "Make sure you've selected the correct U-verse receiver and try again.";
	
}
