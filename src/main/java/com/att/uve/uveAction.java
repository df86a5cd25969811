package com.att.uve;

import java.util.HashSet;
import java.util.Set;

/**
 * An action node holds either one target name or a set of them; each setter clears the other.
 */
public abstract class uveAction extends XmlNode {

  /** A single control to perform an action on. */
  protected String targetControlName;

  /**
   * A Hashset of Strings to specify additional controls to perform an action on.
   * Note: If this is set, the target value will supersede any alue set for targetControlName
   */
  private Set<String> targetControlNames;

  /**
   * Returns boolean for if the object is nested within a container or not.
   */
  private boolean withinContainer = false;

  @SuppressWarnings("unused")
  private uveAction() {
    super("quiet_compilier");
  }

  protected uveAction(String nodeType) {
    super(nodeType);
  }

  protected uveAction(String nodeType, String name) {
    super(nodeType, name);
  }

  protected uveAction(String nodeType, String name, String value) {
    super(nodeType, name, value);
  }

  /**
   * Gets the targetControlName for an action, based on the attribute name "target".
   * To retrieve un-trimmed target(s) see the getTargetControlNames() method.
   *
   * @return The control name this action is associated with.
   */
  public String getTargetControlName() {
    return targetControlName;
  }

  /**
   * Sets the single control this action is associated with, as defined by the attribute "target".
   *
   * @param targetControlName A single target control name to associate this action with.
   */
  public void setTargetControlName(String targetControlName) {
    // if more than one target needs to be associated with this action, instead of
    // this.targetControlName, use targetControlNames.
    this.targetControlNames = null;
    // Clearing the set here matters because prepareNode prefers a non-empty set over the single
    // name.
    this.targetControlName = targetControlName;
  }

  /**
   * Gets the full set of targetControlName values for an action, based on the attribute name "target".
   * If only 1 target is to be associated with an action, see the getTargetControlName.
   *
   * @return The set of control names this action is associated with.
   */
  public Set<String> getTargetControlNames() {
    return targetControlNames;
  }

  public void setTargetControlNames(Set<String> targetControlNames) {
    this.targetControlName = null;
    this.targetControlNames = targetControlNames;
  }

  void clearName() {
    super.setName(null);
  }

  @Override
  void prepareNode() {
    // A non-empty set wins; an empty set falls through to the single name, which its setter left
    // null, so no target is written.
    if (getTargetControlNames() != null && getTargetControlNames().size() > 0) {
      StringBuilder targets = new StringBuilder();

      String cleanTarget;
      HashSet<String> cleanedTrgs = new HashSet<String>();
      for (String target : targetControlNames) {
        // Names are trimmed before going into the HashSet, so " a" and "a " become one "a"; a null
        // element throws.
        cleanTarget = target.trim();
        cleanedTrgs.add(cleanTarget);
      }

      // HashSet order is not input order: {"a","b"} may give "a b" or "b a".
      for (String target : cleanedTrgs) {
        targets.append(target);
        targets.append(" ");
      }

      cleanTarget = targets.toString().trim();

      // Targets that are all whitespace add no target attribute.
      if (cleanTarget.length() > 0) {
        addAttribute("target", cleanTarget);
      }
    } else if (targetControlName != null) {
      String cleanTarget = targetControlName.trim();
      if (cleanTarget.length() > 0) {
        addAttribute("target", cleanTarget);
      }
    }

    // The base class runs last, after this node's attributes are added.
    super.prepareNode();
  }

  /**
   * Gets the IsWithinAContainer value.
   *
   * @return Retuns the current isWithinAContainer setting.
   */
  protected boolean getIsWithinAContainer() {
    return withinContainer;
  }

  /**
   * Set if the object is a part of a container.
   *
   * @param isWithinAContainer The status that the object is a part of a container or not.
   */
  protected void setIsWithinAContainer(boolean isWithinAContainer) {
    this.withinContainer = isWithinAContainer;
  }
}
