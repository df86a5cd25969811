package com.att.uve;

import java.util.Set;

/**
 * Purge an object or objects.  This action removes the object/objects from the logical view.
 * These are views that the application may had added that are no longer needed.  This would
 * be like removing a view from the window. The object after a purge action is completed will
 * not exist and thus the target control will no longer exist for the UVE.
 */
public final class uveActionPurge extends uveAction {
	
	/**
	 * Purge an object or objects.  This action removes the object/objects from the logical view.
	 * These are views that the application may had added that are no longer needed.  This would
	 * be like removing a view from the window. The object after a purge action is completed will
	 * not exist and thus the target control will no longer exist for the UVE. 
	 * @param actionName - The name of the action.
	 * @param targetControlName- The name of the control to purge. 
	 */	
	public uveActionPurge(String actionName, String targetControlName) {
		// Targets a single control; the set constructor below targets several with one action.
		super("Action");
		
		setName(actionName);
		setTargetControlName(targetControlName);
	}
	
	/**
	 * Purge an object or objects.  This action removes the object/objects from the logical view.
	 * These are views that the application may had added that are no longer needed.  This would
	 * be like removing a view from the window. The object after a purge action is completed will
	 * not exist and thus the target control will no longer exist for the UVE. 
	 * @param actionName - The name of the action.
	 * @param targetControlNames - The names of the controls to purge. 
	 */	
	public uveActionPurge(String actionName, Set<String> targetControlNames) {
		super("Action");
		
		setName(actionName);
		setTargetControlNames(targetControlNames);
	}

	/* (non-Javadoc)
	 * @see com.att.uve.uveAction#prepareNode()
	 */
	@Override
	final void prepareNode() { 
		// Only the type is added here; the control names given to the constructor are stored
		// through setTargetControlName or setTargetControlNames and are not written by this
		// method.
		addAttribute("type", "purge");
		super.prepareNode();
	}
}
