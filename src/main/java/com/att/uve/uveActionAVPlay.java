package com.att.uve;

public final class uveActionAVPlay extends uveAction {

  /** Speed at which the video plays. */
  private AVPlayActionSpeedType playSpeed;

  /**
   * The data value comes from the code table, not from declaration order, so reordering these
   * constants does not change the output.
   */
  public enum AVPlayActionSpeedType {
    REWIND4, REWIND3, REWIND2, REWIND1, PAUSE, FORWARD1, FORWARD2, FORWARD3, FORWARD4
  }

  /**
   * Instantiates a new uve action a v play.
   *
   * @param actionName Custom name for navigating to this scene: or even {@code null}
   * @param targetVideoName the name of the video to act on.
   * @param playSpeed The speed at which the video will play.
   */
  public uveActionAVPlay(String actionName, String targetVideoName,
          AVPlayActionSpeedType playSpeed) {
    super("Action");
    super.setName(actionName);
    setTargetControlName(targetVideoName);
    this.playSpeed = playSpeed;
  }

  /**
   * Gets the speed at which the video plays.
   * 
   *
   * @return the speed at which the video will play.
   */
  public final AVPlayActionSpeedType getPlaySpeed() {
    return playSpeed;
  }

  /**
   * Sets the speed at which the video plays.
   * 
   *
   * @param playSpeed The speed at which the video will play.
   */
  public final void setPlaySpeed(AVPlayActionSpeedType playSpeed) {
    this.playSpeed = playSpeed;
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  final void prepareNode() {
    String playSpeedAttrValue;
    // playSpeed must be non-null. Codes 1..9 map to "-4".."4"; e.g. REWIND2 → 3 → "-2", FORWARD1 →
    // 6 → "1".
    switch (getSpeedCodeMap()[playSpeed.ordinal()]) {
        case 1:
          playSpeedAttrValue = "-4";
          break;
        case 2:
          playSpeedAttrValue = "-3";
          break;
        case 3:
          playSpeedAttrValue = "-2";
          break;
        case 4:
          playSpeedAttrValue = "-1";
          break;
        case 5:
          playSpeedAttrValue = "0";
          break;
        case 6:
          playSpeedAttrValue = "1";
          break;
        case 7:
          playSpeedAttrValue = "2";
          break;
        case 8:
          playSpeedAttrValue = "3";
          break;
        case 9:
          playSpeedAttrValue = "4";
          break;
        // This is reached only for code 0, a constant that getSpeedCodeMap gave no entry.
        default:
          playSpeedAttrValue = "!!!ERROR!!!";
          break;
    }
    
    // The untrimmed single name is written here, before the base class adds its trimmed target.
    addAttribute("target", getTargetControlName());
    addAttribute("type", "play");
    addAttribute("data", playSpeedAttrValue);
    super.prepareNode();
  }

  /**
   * The table is built on first use without a lock; threads racing on it each build the same
   * table, and the last assignment stays.
   */
  private static int[] speedCodeMap;
  static private int[] getSpeedCodeMap() {
    if (speedCodeMap != null) {
      return speedCodeMap;
    }
    // Entries not assigned below stay 0 and fall to the default case.
    int[] speedCodes = new int[AVPlayActionSpeedType.values().length];
    try {
      // Each entry has its own try, so a missing constant leaves only its own entry at 0.
      speedCodes[AVPlayActionSpeedType.FORWARD1.ordinal()] = 6;
    } catch (NoSuchFieldError ignored) {}
    try {
      speedCodes[AVPlayActionSpeedType.FORWARD2.ordinal()] = 7;
    } catch (NoSuchFieldError ignored) {}
    try {
      speedCodes[AVPlayActionSpeedType.FORWARD3.ordinal()] = 8;
    } catch (NoSuchFieldError ignored) {}
    try {
      speedCodes[AVPlayActionSpeedType.FORWARD4.ordinal()] = 9;
    } catch (NoSuchFieldError ignored) {}
    try {
      speedCodes[AVPlayActionSpeedType.PAUSE.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      speedCodes[AVPlayActionSpeedType.REWIND1.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    try {
      speedCodes[AVPlayActionSpeedType.REWIND2.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      speedCodes[AVPlayActionSpeedType.REWIND3.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      speedCodes[AVPlayActionSpeedType.REWIND4.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    speedCodeMap = speedCodes;
    return speedCodes;
  }
}
