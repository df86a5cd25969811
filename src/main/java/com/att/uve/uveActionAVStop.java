package com.att.uve;

public final class uveActionAVStop extends uveAction {

  /**
   * Instantiates a new uve action to stop a video source.
   *
   * @param actionName Custom name for stopping the video: or even {@code null}
   * @param videoName the name of the video to stop.
   */
  public uveActionAVStop(String actionName, String videoName) {
    super("Action");
    super.setName(actionName);
    setTargetControlName(videoName);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  final void prepareNode() {
    // name and target are written here as well as by the base class, from getName() and the
    // untrimmed single name.
    addAttribute("name", getName());
    addAttribute("target", getTargetControlName());
    addAttribute("type", "stop");
    super.prepareNode();
  }
}
