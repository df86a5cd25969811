package com.att.uve;

import java.util.Set;

public final class uveActionHide extends uveAction {

  /**
   * Initialize a hideTemplate uve action.
   *
   * @param actionName Custom name for this action: (or {@code null})
   * @param targetControlName the name (id) of the control to hide
   */
  public uveActionHide(String actionName, String targetControlName) {
    super("Action");
    super.setName(actionName);
    setTargetControlName(targetControlName);
  }

  /**
   * Initialize a hideTemplate uve action.
   *
   * @param actionName Custom name for this action: (or {@code null})
   * @param targetControlNames One or more controls to hide
   */
  public uveActionHide(String actionName, Set<String> targetControlNames) {
    super("Action");
    super.setName(actionName);
    setTargetControlNames(targetControlNames);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  final void prepareNode() {
    // Only type is set here; target comes from the base class, which prefers the trimmed set over
    // the single name.
    addAttribute("type", "hide");
    super.prepareNode();
  }
}
