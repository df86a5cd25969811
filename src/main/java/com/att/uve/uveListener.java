package com.att.uve;

import java.util.Iterator;

/**
 * Callbacks an app implements to learn of connection errors, discovered set-top boxes and
 * discovery progress.
 */
public interface uveListener {
	/**
	 * Raised when the SDK no longer has a functioning connection to the web server.
	 * 
	 * @param errorValues
	 * 			Data about what went wrong
	 */
	public void onLibraryError(uveException errorValues);
	
	/**
	 * Raised when devices are discovered on the local network.
	 * @param setTopBoxes
	 * 			An Iterator containing all of the STBs that have been discovered.
	 */
	public void onSTBListReady(Iterator<SetTopBox> setTopBoxes);
	
	/**
	 * Raised when the state of device discovery changes for some measure of progress.
	 * @param discoveryState
	 */
	public void onDiscoveryStateChanged(uveManager.DiscoveryState discoveryState);
}
