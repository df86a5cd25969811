package com.att.uve;

import java.util.Set;

/**
 * Show the specified object(s).  This action will make the object(s) visible and cancel
 * any timeout that was hiding the object and any delay to show the object.
 *
 */
public final class uveActionShow extends uveAction {
	/**
	 * Show the specified objects
	 * @param actionName - The name of the action
	 * @param targetControlName -  The name of the control to show. 
	 */
	public uveActionShow(String actionName, String targetControlName) {
		super("Action");
		
		setName(actionName);
		setTargetControlName(targetControlName);
	}

	/**
	 * Show the specified objects
	 * @param actionName - The name of the action
	 * @param targetControlNames -  The names of the controls to show. 
	 */
	public uveActionShow(String actionName, Set<String> targetControlNames) {
		// Shows several controls with a single action.
		super("Action");
		
		setName(actionName);
		setTargetControlNames(targetControlNames);
	}
	
	/* (non-Javadoc)
	 * @see com.att.uve.uveAction#prepareNode()
	 */
	@Override
	final void prepareNode() { 
		// Only the type is added here; targets come from the name or names given to the
		// constructor.
		addAttribute("type", "show");
		super.prepareNode();
	}
}
