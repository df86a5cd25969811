/*
 * An action node whose type the caller supplies; the private constructor fixes a preset type.
 */
package com.att.uve;

final class QuietAction extends uveAction {

	private QuietAction() {
		super("quiet_compilier"); }

	QuietAction(final String nodeType) {
		super(nodeType); }
}
