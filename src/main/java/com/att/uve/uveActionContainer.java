/*
 * Groups actions under one named Action node. addAction marks each added action as within a
 * container and appends it to actionsEvents, copying a nested container's children rather than the
 * container itself. clearName clears the children's names, not the container's own.
 */
package com.att.uve;

public final class uveActionContainer extends uveAction {

  @SuppressWarnings("unused")
  private uveActionContainer() {
    super("quiet_compilier");
    // don't allow this
  }

  public uveActionContainer(String containerName) {
    super("Action", containerName);
  }

  public final void addAction(uveAction uveAction) {
    // a nested container is flattened into this one
    if (uveAction instanceof uveActionContainer) {
      for (XmlNode event : uveAction.actionsEvents) {
        ((uveAction) event).setIsWithinAContainer(true);
      }
      actionsEvents.addAll(uveAction.actionsEvents);
    } else {
      uveAction.setIsWithinAContainer(true);
      actionsEvents.add(uveAction);
    }
  }

  @Override
  void clearName() {
    for (XmlNode event : actionsEvents) {
      event.setName(null);
    }
  }
    
}
