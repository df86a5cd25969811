/*
 * Builds an audio Action node: prepareNode writes type "audio" and a bracketed data keyword chosen
 * from the Volume value, then lets uveAction add the target. The Volume ordinal is first mapped to
 * a small code through a lazily built static table, and that code picks the string.
 */
package com.att.uve;

public class uveActionAudio extends uveAction {

  private Volume volume;

  public enum Volume {
    ENABLE, MUTE, UNMUTE, VOLUMEUP, VOLUMEDOWN
  }

  public uveActionAudio(String actionName, String targetControlName, Volume volume) {
    super("Action");
    super.setName(actionName);
    setTargetControlName(targetControlName);
    setVolume(volume);
  }

  /**
   * @return the volume level.
   */
  public Volume getVolume() {
    return volume;
  }

  /**
   * Set the volume level
   *
   * @param volume the level to set the volume to.
   */
  public void setVolume(Volume volume) {
    this.volume = volume;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.att.uve.XmlNode#prepareNode()
   */
  @Override
  void prepareNode() {
    addAttribute("type", "audio");
    // Example: VOLUMEUP has ordinal 3, which the table maps to code 4, giving "[volume-up]". A
    // code outside 1 to 5 adds no data attribute, and volume must be non-null here.
    switch (getVolumeCodeMap()[volume.ordinal()]) {
        case 1:
          addAttribute("data", "[enable]");
          break;
        case 2:
          addAttribute("data", "[mute]");
          break;
        case 3:
          addAttribute("data", "[unmute]");
          break;
        case 4:
          addAttribute("data", "[volume-up]");
          break;
        case 5:
          addAttribute("data", "[volume-down]");
          break;
    }
    super.prepareNode();
  }

  private static int[] volumeCodeMap;
  /**
   * The table is built on first use and cached in volumeCodeMap; entries left unfilled stay 0,
   * which matches no case.
   */
  static private int[] getVolumeCodeMap() {
    if (volumeCodeMap != null) {
      return volumeCodeMap;
    }
    int[] volumeCodes = new int[Volume.values().length];
    try {
      volumeCodes[Volume.ENABLE.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {}
    try {
      volumeCodes[Volume.MUTE.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {}
    try {
      volumeCodes[Volume.UNMUTE.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {}
    try {
      volumeCodes[Volume.VOLUMEDOWN.ordinal()] = 5;
    } catch (NoSuchFieldError ignored) {}
    try {
      volumeCodes[Volume.VOLUMEUP.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {}
    volumeCodeMap = volumeCodes;
    return volumeCodes;
  }
}
