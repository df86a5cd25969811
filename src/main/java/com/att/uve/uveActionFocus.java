package com.att.uve;

public final class uveActionFocus extends uveAction {

  /**
   * Instantiates a new uve action to focus an adjacent control in the current scene.
   *
   * @param actionName Custom name for navigating to this scene: or even {@code null}
   * @param targetControlName the name of the control to send focus to.
   */
  public uveActionFocus(String actionName, String targetControlName) {
    super("Action");
    super.setName(actionName);
    this.setTargetControlName(targetControlName);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  final void prepareNode() {
    // name and target are written straight from getName() and the untrimmed single name.
    addAttribute("name", getName());
    addAttribute("target", getTargetControlName());
    addAttribute("type", "focus");
  }
}
