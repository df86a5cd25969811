package com.att.uve;

import java.util.Set;

public class uveActionAddition extends uveAction {

  private int value;

  /**
   * @return the value to add.
   */
  public int getValue() {
    return value;
  }

  /**
   * Set the value to add
   *
   * @param value the value to add to the control
   */
  public void setValue(int value) {
    this.value = value;
  }

  /**
   * @param actionName Custom name for this action: (or {@code null})
   * @param targetControlName the name (id) of the control(s) to add to
   * @param value the actual value to add to the contro specified by targetControlName
   */
  public uveActionAddition(String actionName, String targetControlName, int value) {
    super("Action");
    super.setName(actionName);
    // The single-name form; the Set constructor below clears it in favour of the set.
    setTargetControlName(targetControlName);
    setValue(value);
  }

  /**
   * @param actionName Custom name for this action: (or {@code null})
   * @param targetControlNames One or more controls to add the action to
   * @param value the actual value to add to the contro(s) specified by targetControlName
   */
  public uveActionAddition(String actionName, Set<String> targetControlNames, int value) {
    super("Action");
    super.setName(actionName);
    setTargetControlNames(targetControlNames);
    setValue(value);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  void prepareNode() {
    addAttribute("type", "add");
    // Written in decimal; e.g. value -5 gives data "-5".
    addAttribute("data", value + "");
    // path is always "text" for an addition.
    addAttribute("path", "text");
    super.prepareNode();
  }
}
