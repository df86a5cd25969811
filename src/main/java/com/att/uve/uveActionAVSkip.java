package com.att.uve;

public final class uveActionAVSkip extends uveAction {

  /**
   * Signed: negative skips back, positive skips forward, 0 is allowed.
   */
  private int seconds;

  /**
   * Instantiates a new uve action to skip video forward or backwards within the current media source, a v skip.
   *
   * @param actionName Custom name for navigating to this scene: or even {@code null}
   * @param targetVideoName the name of the video to act on.
   * @param seconds The seconds (<0 for back, 0 for zero and >0 for fwd)
   * to fwd or rewind by on the video source.
   */
  public uveActionAVSkip(String actionName, String targetVideoName, int seconds) {
    super("Action");
    super.setName(actionName);
    setTargetControlName(targetVideoName);
    this.seconds = seconds;
  }

  /**
   * Gets the number of seconds to skip.
   * 
   *
   * @return the number of seconds to skip
   */
  public final int getSeconds() {
    return seconds;
  }

  /**
   * Sets the number of seconds to skip.
   * 
   *
   * @param seconds The number of seconds the video will skip.
   */
  public final void setSeconds(int seconds) {
    this.seconds = seconds;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  final void prepareNode() {
    addAttribute("target", getTargetControlName());
    addAttribute("type", "skip");
    // Written as a decimal string, e.g. -30 → "-30".
    addAttribute("data", Integer.toString(getSeconds()));
    super.prepareNode();
  }
}
