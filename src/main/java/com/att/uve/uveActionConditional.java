package com.att.uve;

public class uveActionConditional extends uveAction {

  /**
   * Written out as the "source" attribute.
   */
  private String sourceGadgetName;

  private String greaterThan; // >
  private String lessThan; // <
  private String equalTo; // =
  private String stringMatch; // $
  private String stringNoMatch; // !$
  private String data;

  /**
   * This form leaves every comparison null, so only type, path, data and source are written.
   */
  public uveActionConditional(String actionName, String data, String sourceGadgetName) {
    super("Action");
    super.setName(actionName);
    setData(data);
    setSourceGadgetName(sourceGadgetName);
  }

  /**
   * Argument order is gt, lt, eq, match, nomatch; any left null is omitted from the node.
   */
  public uveActionConditional(String actionName, String data, String sourceGadgetName,
          String gt, String lt, String eq, String match, String nomatch) {
    super("Action");
    super.setName(actionName);
    setData(data);
    setSourceGadgetName(sourceGadgetName);
    setGreaterThan(gt);
    setLessThan(lt);
    setEqualTo(eq);
    setStringMatch(match);
    setStringNoMatch(nomatch);
  }

  /**
   * @return the name of the source takegadget.
   */
  public String getSourceGadgetName() {
    return sourceGadgetName;
  }

  /**
   * Sets the name of the source for the take gadget.
   *
   * @param sourceGadgetName the name of the source for the take gadget.
   */
  public void setSourceGadgetName(String sourceGadgetName) {
    this.sourceGadgetName = sourceGadgetName;
  }

  /**
   * @return the value we should check against.
   */
  public String getGreaterThan() {
    return greaterThan;
  }

  /**
   * Always check the variable stated in the path attribute to see if it is > the value of the checked variable.
   * If it is > the value of the checked variable, this event will fire
   *
   * @param greaterThan the value to check against.
   */
  public void setGreaterThan(String greaterThan) {
    this.greaterThan = greaterThan;
  }

  /**
   * @return the value we should check against.
   */
  public String getLessThan() {
    return lessThan;
  }

  /**
   * Always check the variable stated in the path attribute to see if it is < the value of the checked variable.
   * If it is < the value of the checked variable, this event will fire
   *
   * @param lessThan the value to check against.
   */
  public void setLessThan(String lessThan) {
    this.lessThan = lessThan;
  }

  /**
   * @return the value we should check against.
   */
  public String getEqualTo() {
    return equalTo;
  }

  /**
   * Always check the variable stated in the path attribute to see if it is = the value of the attribute.
   * If it is = the value of the checked variable, this event will fire
   *
   * @param equalTo the value to check against.
   */
  public void setEqualTo(String equalTo) {
    this.equalTo = equalTo;
  }

  /**
   * @return the value we should check against.
   */
  public String getStringMatch() {
    return stringMatch;
  }

  /**
   * Check if the path value contains the string string specified.
   * If it contains the string specified, this event will fire
   *
   * @param stringMatch What string to do a stingMatch on
   */
  public void setStringMatch(String stringMatch) {
    this.stringMatch = stringMatch;
  }

  /**
   * @return the value we should check against.
   */
  public String getStringNoMatch() {
    return stringNoMatch;
  }

  /**
   * Check if the path value does NOT contain the string string specified.
   * If it DOES NOT contain the string specified, this event will fire
   *
   * @param stringNoMatch What string to do a DOES NOT contain to match on.
   */
  public void setStringNoMatch(String stringNoMatch) {
    this.stringNoMatch = stringNoMatch;
  }

  /**
   * @return the value we should check against.
   */
  public String getData() {
    return data;
  }

  /**
   * The data string to check against. This can be data or a path node.
   *
   * @param data value to check against.
   */
  public void setData(String data) {
    this.data = data;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  void prepareNode() {
    // path is fixed to "text". data and source are always passed to addAttribute, even when null.
    addAttribute("type", "conditional");
    addAttribute("path", "text");
    addAttribute("data", data);
    // Each comparison goes out only when set, in the fixed order eq, gt, lt, match, nomatch.
    if (equalTo != null) {
      addAttribute("eq", equalTo);
    }
    if (greaterThan != null) {
      addAttribute("gt", greaterThan);
    }
    if (lessThan != null) {
      addAttribute("lt", lessThan);
    }
    if (stringMatch != null) {
      addAttribute("match", stringMatch);
    }
    if (stringNoMatch != null) {
      addAttribute("nomatch", stringNoMatch);
    }
    addAttribute("source", sourceGadgetName);
    super.prepareNode();
  }
}
