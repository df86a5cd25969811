/*
 * Two-valued result marking whether an operation succeeded or failed.
 */
package com.att.uve;

enum Outcome {
	Success,
	Failure
}
