package com.att.uve;

/**
 * Fixes for the output of the platform's default PRNG.
 */
final class PRNGFixes {

	private PRNGFixes() {
	}

	static void apply() {
		// The seeding fault this fixes is only in Android versions before 4.4, older than any this library builds for.
	}
}
