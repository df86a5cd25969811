package com.att.uve;

import java.util.Set;

/**
 * A refresh force the gadget to update from the origin.
 *Use cases
 * After performing a remote action for purchasing something, the response is
 * not well formed for Universal Experience. To get more information about the item being
 * purchased a refresh action is sent. The response from the refresh will rebuild the
 * data so that the experience has all the intended updates to informing the user of what
 * they have done.
 * To support polling.
 */
public class uveActionRefresh extends uveAction {
	
	/**
	 * Defaults to true, so a refresh forces an update unless setForce(false) is called.
	 */
	private boolean force = true;

	public boolean getForce()
	{
		return force;
	}

	/**
	 * The refresh and reload actions forces the gadget to update from the origin.
	 * Normally refresh only runs if stale data is found. Refresh also runs on
	 * startup of the experience even if data is not stale.
	 *  Use cases:
	 * 	> After performing a remote action for purchasing something, the response is
	 *     not well formed for Universal Experience. To get more information about the item being
	 *     purchased a refresh action is sent. The response from the refresh will rebuild the
	 *     data so that the experience has all the intended updates to informing the user of what
	 *     they have done.
	 * 	>To support polling.
	 * @param value
	 */
	public void setForce(boolean value)
	{
		force = value;
	}

	/**
	 * Create a Refresh action object
	 * @param name - The name of the action.
	 * @param targetControlName - The name of the target control/gadget to refresh. This only needs to be set if the gadget should be refreshed. 
	 */
	public uveActionRefresh(String name, String targetControlName) {
		super("Action");
		
		setName(name);
		setTargetControlName(targetControlName);
	}

	/**
	 * Create a Refresh action object
	 * @param targetControlNames - The names of multiple target controls/gadgets to refresh. This only needs to be set if the gadget should be refreshed. 
	 */
	public uveActionRefresh(String name, Set<String> targetControlNames) {
		// Same as the single-target constructor but names several controls in one action.
		super("Action");
		
		setName(name);
		setTargetControlNames(targetControlNames);
	}

	/* (non-Javadoc)
	 * @see com.att.uve.uveAction#prepareNode()
	 */
	@Override
	void prepareNode() {
		addAttribute("type", "refresh");
		
		// The force attribute is written only when false; its absence means a forced refresh, so a
		// true value is never sent.
		if (!force)
		{
			addAttribute("force", "false");
		}
		
		super.prepareNode();
	}
}
