package com.att.uve;

import java.util.HashSet;
import java.util.Set;

/**
 * An invoke action is the core action command. It calls the named function script.
 * It should only invoke an action name if the function script needs to run on the client. It does not
 * need to be used if the script is on the server as all server scripts are automatically invoked
 * when the gadget/control they are attached to are invalidated, refreshed, navigated to, or loaded up.
 */

public class uveActionInvoke extends uveAction {

	/**
	 * The function name that will be executed. This property should be included only if the script to run is on the client.
	 * Only the actionName or actionNames should be set. If both are set then the actionNames will be used.
	 * 
	 * @param name - The name of the invoke action
	 * @param actionName - The name of the script function to invoke. 
	 */
	
	public uveActionInvoke(String name, String actionName) {
		super("Action");
		setName(name);
		setActionName(actionName);
	}

	/**
	 * The names of multiple function scripts that will be executed. This property should be included only if the scripts to run are on the client.
	 * Only the actionName or actionNames should be set. If both are set then the actionNames will be used.
	 * 
	 * @param name - The name of the invoke action
	 * @param actionNames - The names of multiple script functions to invoke. 
	 */
	public uveActionInvoke(String name, Set<String> actionNames) {
		super("Action");
		setName(name);
		setActionNames(actionNames);
	}
	
    private String actionName;

    public String getActionName()
    {
        return actionName;
    }

    /**
	 * Sets the function name that will be executed. This property should be included only if the script to run is on the client.
	 * Only the actionName or actionNames should be set. If both are set then the actionNames will be used.
	 */
    public void setActionName(String value)
    {
        actionName = value;
    }

    private Set<String> actionNames;

    public Set<String> getActionNames()
    {
        return actionNames;
    }

    /**
     * Sets the names of multiple function scripts that will be executed. This property should be included only if the scripts to run are on the client.
     * Only the actionName or actionNames should be set. If both are set then the actionNames will be used.
     */
    public void setActionNames(Set<String> value)
    {
        actionNames = value;
    }


    /**
     * Only one data source is written: a non-null actionNames wins over actionName even when the
     * set is empty, so a set of names replaces a single name rather than adding to it.
     */
    @Override
    void prepareNode() {
        addAttribute("type", "invoke");

        String data = "";

        if (actionNames != null)
        {
            // Trimming before insertion also merges names that differ only in surrounding spaces,
            // so {"a", " a "} becomes one name. Every element must be non-null.
            Set<String> strippedOfWhitespaceSet = new HashSet<String>();

            for (String scriptName : actionNames)
            {
            	strippedOfWhitespaceSet.add(scriptName.trim());
            }

            StringBuilder sb = new StringBuilder();

            // HashSet order is unspecified, so the space-separated names need not follow the
            // caller's order.
            for (String trimmedScriptName : strippedOfWhitespaceSet)
            {
                sb.append(trimmedScriptName).append(" ");
            }

            data = sb.toString().trim();

            // An empty or all-blank set adds no data attribute at all.
            if (data.length() > 0) {
                addAttribute("data", data);
            }
        }
        else if (actionName != null) {
            data = actionName.trim();

            if (data.length() > 0) {
                addAttribute("data", data);
            }

        }
        super.prepareNode();
    }
}
