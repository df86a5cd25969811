package com.att.uve;

public final class uveActionAnimation extends uveAction {

  /** Name of the animation resource. */
  private String animationName;

  /**
   * Instantiates a new action uve that displays an animation resource.
   *
   * @param actionName Custom name for navigating to this scene: or even {@code null}
   * @param targetControlName the name of the control to act on.
   * @param animationName The name of the Animation Resource.
   */
  public uveActionAnimation(String actionName, String targetControlName, String animationName) {
    super("Action");
    super.setName(actionName);
    setTargetControlName(targetControlName);
    this.animationName = animationName;
  }

  /**
   * Gets the animation name.
   * 
   *
   * @return the animation name
   */
  public final String getAnimationName() {
    return animationName;
  }

  /**
   * Sets the animation name.
   * 
   *
   * @param animationName The name of the animation.
   */
  public final void setAnimationName(String animationName) {
    this.animationName = animationName;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  final void prepareNode() {
    // The untrimmed single name is written; the base class then adds its trimmed form.
    addAttribute("target", getTargetControlName());
    // The animation resource name goes out as data, so a null name is passed to addAttribute as it
    // is.
    addAttribute("data", getAnimationName());
    addAttribute("type", "animation");
    super.prepareNode();
  }
}
