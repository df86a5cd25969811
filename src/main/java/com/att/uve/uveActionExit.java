package com.att.uve;

/**
 * The Class uveActionExit.
 */
public class uveActionExit extends uveAction {

	/** Exit to layer 0. */
	private boolean isOnLayerZero = true;

	/**
	 * Instantiates a new uve action exit.
	 *
	 * @param actionName Custom name for this exit action: (or {@code null})
	 */
	public uveActionExit(String actionName) {
		super("Action");
		super.setName(actionName);
	}

	/**
	 * Instantiates a new uve action exit.
	 *
	 * @param actionName Custom name for this exit action: (or {@code null})
	 * @param isOnLayerZero If true, exit from remote button, If false you are just moving back one layer.
	 */
	public uveActionExit(String actionName, boolean isOnLayerZero) {
		super("Action");
		super.setName(actionName);
		this.isOnLayerZero = isOnLayerZero;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.att.uve.XmlNode#prepareNode()
	 */
	@Override
	void prepareNode() {
      // Default true gives "tv"; false gives "page:exit", which moves back one layer. Both use
      // type "navigate".
      if (isOnLayerZero) {
        addAttribute("type", "navigate");
        addAttribute("data", "tv");
      } else {
        addAttribute("type", "navigate");
        addAttribute("data", "page:exit");
      }
      super.prepareNode();
	}
}
