package com.att.uve;

/**
 * Initialize a custom event. This should be used in place of pluginName - for the sake of XML schema predictability.
 */
public final class uveActionCustom extends uveAction {

  private String customEventName;

  private String data;

  /**
	 * @return the customEventName for this event.
	 */
  public final String getCustomEventName(){
    return customEventName;
  }

  /**
   * Sets the customEventName for this object.  This value is used to populate the 'event' attribute in the 'action' XML node.
   *
   * @param customEventName the urn of the event name to send out.
   */
  public final void setCustomEventName(String customEventName){
    this.customEventName = customEventName;
  }

  /**
	 * @return the data name for this event.
	 */
  public final String getData(){
    return data;
  }

  /**
   * Set the data to act on with this event. When undefined, this event acts like a remote button in that no data should be present.
   *
   * @param data The data to be passed along with the custom event
   */
  public final void setData(String data){
    this.data = data;
  }

  /**
   * Initialize a custom (customEventName) event.
   *
   * @param actionName The name for this action.
   * @param customEventName  The full URN of the custom event (ex: urn:uveEvent:someCustomEvent)
   * @param data The data that should be passed as part of this custom event.
   * @see #setCustomEventName(String)
   * @see #setData(String)
   */
  public uveActionCustom(String actionName, String customEventName, String data) {
    super("Action");
    super.setName(actionName);
    this.customEventName = customEventName;
    this.data = data;
  }

  @Override
  protected final void prepareNode() {

    addAttribute("type", "event");

    // Example: "foo#bar" → "urn:foo#bar" → "urn:foobar" → "#urn:foobar". The "urn:" check is
    // case-sensitive and does not trim.
    if (customEventName != null && customEventName.trim().length() > 0){
      if(!customEventName.startsWith("urn:")){
        customEventName = "urn:" + customEventName;
      }

      // strip unwanted #
      customEventName = customEventName.replaceAll("#", "");
      // prepend #
      customEventName = "#" + customEventName;

      // prepareNode rewrites the customEventName field itself, not a copy.
      addAttribute("event", customEventName);
    }
    
    // Data that is null or all whitespace is left out, so the event acts like a plain remote
    // button.
    if (data != null && data.trim().length() > 0) {
      addAttribute("data", data);
    }
        
    super.prepareNode();
  }
}
