/*
 * Tracks the set-top boxes found on one home network, merging results from SSDP, DCS and a JSON
 * cache file, and records which source supplied each box, keyed by device id. addBox, addBoxes,
 * editBox and removeBox change the shared discoveredBoxes list and sourceOfBoxes map while holding
 * a lock on discoveredBoxes, and they set the dirty and pendingNotify flags. saveCache then
 * dispatches the box list when pendingNotify is set, and writes the cache file when the data is
 * dirty or the write is forced. loadCache calls clear() first, then reads the file named from the
 * BSSID and the server environment name, and deletes the file if it has expired.
 */
package com.att.uve;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeEnvironment {

	private final static String logTag = "uveManager.HomeEnvironment";	

	/**
	 * Serves as the lock for sourceOfBoxes as well as itself; being copy-on-write, it can also be
	 * iterated without the lock, as resetBoxes does, because each iterator sees a snapshot.
	 */
	final CopyOnWriteArrayList<SetTopBox> discoveredBoxes = new CopyOnWriteArrayList<SetTopBox>();
	/**
	 * Set true only by loadCache, and only when the unexpired cache held at least one box with a
	 * non-empty IP address and port.
	 */
	boolean cacheUsable = false;
	/**
	 * Index in the cached JSON array of the last entry with both IP and port; for example, entries
	 * 0 (with address), 1 (without) and 2 (with) give 2. Stays -1 when there is none.
	 */
	int primaryIndex = -1;
	/**
	 * Means changes have not yet been written; only a successful write in saveCache or a call to
	 * clear() resets it.
	 */
	private boolean dirty = false;
	/**
	 * Means listeners have not yet been sent the current box list; saveCache sends it and resets
	 * the flag.
	 */
	private boolean pendingNotify = false;
	private File cacheFile = null;
	private String name = null;
	private String discoveryBssId = "";

	/**
	 * Holds the boxes read from the cache file so that clear() can disengage them later.
	 */
	private ArrayList<SetTopBox> cachedBoxes = new ArrayList <SetTopBox>();	
	private HashMap <String, BoxSource> sourceOfBoxes = new HashMap <String, BoxSource>();
	
	enum BoxSource {
		SSDP(0), //SSDP is always right
		DCS(1), //DCS is also a source of STBS, but SSDP always trumps.
		CACHE(2), //cache is where we cache discovery results, should not trump others
		UNKNOWN(3);

		/**
		 * The argument is discarded, so constants are only ever compared by identity.
		 */
		BoxSource(int value) {}
	}	
	
	HomeEnvironment(String name) {
		this.name = name;
	}
	
	/**
	 * Duplicates are detected with the list's contains, so SetTopBox equality decides them. The
	 * source is recorded only the first time a device id is seen; an existing entry is kept and a
	 * warning is logged.
	 */
	final void addBox(BoxSource source, SetTopBox stb) {
		
		if (stb != null) {
			UveLog.logDebug(logTag, source.toString()+" is doing addToDiscoveredBoxes for "+ stb.getDeviceId());
			synchronized (discoveredBoxes) {
				if (!discoveredBoxes.contains(stb)) {
	
					discoveredBoxes.add(stb);
					// record where this stb came from
					BoxSource boxSource = sourceOfBoxes.get(stb.getDeviceId());
					if (boxSource == null) {
						sourceOfBoxes.put(stb.getDeviceId(), source);
					} else {
						UveLog.logWarn(logTag, "Found "+stb.getDeviceId()+" in sourceOfCachedStbs, unexpected.");
					}
										
					dirty = true;
					pendingNotify = true;
				}
			}
		}
	}

	/**
	 * Applies the same rules as addBox to each element under a single lock; loadCache is the only
	 * caller and always passes CACHE.
	 */
	private void addBoxes(BoxSource source, ArrayList<SetTopBox> stbs) {
		
		UveLog.logVerbose(logTag, source.toString()+" is doing addToDiscoveredBoxes with list");
		if (stbs != null) {			
			synchronized (discoveredBoxes) {
				// add these to the overall discoveredBoxes
				for (SetTopBox stb : stbs) {
					if (!discoveredBoxes.contains(stb)) {
		
						discoveredBoxes.add(stb);
						// add this stb to the list of STBs sourced from source
						BoxSource boxSource = sourceOfBoxes.get(stb.getDeviceId());
						if (boxSource == null) {
							sourceOfBoxes.put(stb.getDeviceId(), source);
						} else {
							UveLog.logWarn(logTag, "Found "+stb.getDeviceId()+" in sourceOfCachedStbs, unexpected.");
						}
														
						dirty = true;
						pendingNotify = true;
					}
				}
			}
		}
	}

	// returns true if existing box is edited, false if not found
	final boolean editBox(BoxSource source, SetTopBox stb) {

		BoxSource boxSource = BoxSource.UNKNOWN; // initialization to shut up the compiler
		// Shadows the field; it records whether this one edit changed any box fields, and is
		// copied into the field at the end.
		boolean dirty = false;
		boolean success = false;

		if (stb != null) {
			synchronized (discoveredBoxes) {
				if (discoveredBoxes.contains(stb)) {
					success = true;
					// get the one from the list of discovered boxes
					SetTopBox aStb = discoveredBoxes.get (
										discoveredBoxes.indexOf (stb));
					
					// indexOf finds the stored element equal to stb, so edits are applied to that
					// instance and not to the incoming one.
					boxSource = sourceOfBoxes.get (aStb.getDeviceId());		
										
					// boxSource shouldn't typically ever be null.
					
					UveLog.logDebug (logTag, "editDiscoveredBoxesStb "+aStb.getDeviceId()+
						" source of edits = "+source.toString()+" source of cache = "+
						boxSource.toString());
	
					// An SSDP edit always overwrites fields and re-tags the box as SSDP, even when
					// the box came from the cache or from DCS.
					if (source == BoxSource.SSDP) {
						
						// SSDP always trumps, so update the fields from recent SSDP discovery
						dirty = aStb.updateFromSsdp (stb);
						sourceOfBoxes.put(stb.getDeviceId(), source);
							
					} else if (source == BoxSource.DCS) {
						
						// DCS data only supplements a box that SSDP found, and its source stays
						// SSDP. A supplement sets pendingNotify but not dirty, so it reaches the
						// cache file only on a forced or later write.
						if (boxSource == BoxSource.SSDP) {
							if (aStb.supplementFromDcs(stb)) {						
								this.pendingNotify = true;
							}
						} else {
							
						// When SSDP did not find the box, DCS overwrites its fields and becomes
						// its recorded source.
						dirty = aStb.updateFromDcs (stb);
						sourceOfBoxes.put(stb.getDeviceId(), source);
						}						
					} else if (source	== BoxSource.CACHE) {
						// shouldn't get here, shouldn't be going from CACHE to anything else
						UveLog.logDebug(logTag, "Should never be going from CACHED to anything else");
					}			
					
					if (dirty) {
						this.dirty = true;
						this.pendingNotify = true;
					}
				}
			}
		} else {
			success = false;
		}
		
		return success;
	}

	/**
	 * Boxes tagged SSDP are left in place; removing any other box also drops its source entry, so
	 * adding the box again records a fresh source.
	 */
	final void removeBox (SetTopBox stb) {

		UveLog.logDebug (logTag, "removeMethod called");
		synchronized (discoveredBoxes) {
			int index = discoveredBoxes.indexOf (stb);
			if (index >= 0) {
				SetTopBox stbInList = discoveredBoxes.get(index);
				BoxSource stbSource = sourceOfBoxes.get(stbInList.getDeviceId());
				// boxes discovered by SSDP are never removed here
				if (!stbSource.equals(BoxSource.SSDP)) {
					UveLog.logVerbose(logTag, "removeFromDiscoveredBoxes "+
						discoveredBoxes.get(index).getDeviceId());
					sourceOfBoxes.remove(discoveredBoxes.get(index).getDeviceId());
					discoveredBoxes.remove(index);
					dirty = true;
					this.pendingNotify = true;
				}
			}
		}				
	}

	final boolean hasSsdpBoxes() {
		synchronized (discoveredBoxes) {
			return sourceOfBoxes.containsValue (HomeEnvironment.BoxSource.SSDP);
		}
	}
	
	/**
	 * Disengages any engaged cached boxes, then empties the cache list, the discovered list and
	 * the source map, and resets every flag, primaryIndex and the BSSID. loadCache relies on this
	 * to start from nothing.
	 */
	final void clear() {
		UveLog.logDebug (logTag, "HomeEnvironment clear " + name);
		if (cachedBoxes != null) {
			for (SetTopBox b : cachedBoxes) {
				if (b.isEngaged()) {				
					b.disengage();
				}
			}
		}
		cachedBoxes.clear();

		UveLog.logVerbose(logTag, "initializeDiscoveredBoxes");
		synchronized (discoveredBoxes) {
			discoveredBoxes.clear();
			sourceOfBoxes.clear();
		}
		cacheUsable = false;
		dirty = false;
		this.pendingNotify = false;
		
		primaryIndex = -1;
		discoveryBssId = "";
	}

	/**
	 * Removes ':' and '-' from the BSSID and appends "_" and the server environment name; for
	 * example, "aa:bb-cc" with "prod" gives "aabbcc_prod". A null value throws, and both callers
	 * treat that as having no cache.
	 */
	private String cacheName() throws IllegalArgumentException {
		if (discoveryBssId == null) throw new IllegalArgumentException ("Cannot create cache name without discoveryBssId");
		if (uveManager.serverEnvName == null) throw new IllegalArgumentException ("Cannot create cache name without serverEnvName");
		return discoveryBssId.replaceAll(":", "").replaceAll("-", "") + "_" + uveManager.serverEnvName;
	}
	
	final void loadCache(String bssid) {
		long expiration;
		UveLog.logDebug(logTag, "Retrieving discovery cache into "+name);
		int i;

		JSONArray tmpAry = null;

		clear();
		
		this.discoveryBssId = bssid;
		cacheFile = null;
		try {
			cacheFile = new File(uveManager.instance.context.getCacheDir(), cacheName());
			BufferedReader inStr = new BufferedReader(
											new FileReader(cacheFile));		
			String inLine = null;
			StringBuilder content = new StringBuilder();
	
			try {
				while ((inLine = inStr.readLine()) != null) {
					// Lines are joined again with newlines, and the whole text is parsed as a
					// single JSON object.
					content.append(inLine + "\n");
				}
			} finally {
				inStr.close();
			}
			
			JSONObject objCache = new JSONObject(content.toString());					
			expiration = objCache.getLong ("cacheExpiration");

			UveLog.logDebug(logTag, "Cache "+cacheFile.getAbsolutePath()+" with expiration "+new Date (expiration));
			UveLog.logDebug (logTag, "Cache contains "+content.toString());
			
			// The stored expiration is an absolute time in epoch milliseconds; an expired file is
			// deleted and no boxes are loaded.
			if (expiration < System.currentTimeMillis()) {
				boolean deleted = deleteCache();
				UveLog.logDebug (logTag, "Cache is expired, deleted successfully?  " + deleted);
			} else {
				tmpAry = objCache.getJSONArray("DiscoveredBoxes");
				
				primaryIndex = -1;
		
				SetTopBox tmpBox = null;
				UveLog.logVerbose(logTag, "Size of cached STB list = "+tmpAry.length());
				for (i = 0; i < tmpAry.length(); i++) {
					JSONObject objDevice = tmpAry.getJSONObject (i);
					tmpBox = new SetTopBox(objDevice);
					cachedBoxes.add(tmpBox);
					if (tmpBox.getIpAddress() != null &&
							tmpBox.getIpAddress().length() != 0 &&
							tmpBox.getPort() != null &&
							tmpBox.getPort().length() != 0) {
						primaryIndex = i;
					}									
				}
				
				// If no entry had an address, the boxes stay only in cachedBoxes, discoveredBoxes
				// stays empty and cacheUsable stays false.
				if (cachedBoxes.size() > 0 && primaryIndex != -1) {
					addBoxes(BoxSource.CACHE, cachedBoxes);
					cacheUsable = true;
				}
				UveLog.logVerbose (logTag, "isCacheUsable = "+cacheUsable);
				
			}

		} catch (IllegalArgumentException e) {
			// Raised by cacheName when the BSSID or the server environment name is null.
			UveLog.logDebug(logTag, "No discovery cache found");
		} catch (FileNotFoundException e) {
			UveLog.logDebug(logTag, "No discovery cache found");
		} catch (UnsupportedEncodingException e) {
			UveLog.logWarnWithTrace(logTag, "UnsupportedEncodingException while reading discovery cache", e);
		} catch (IOException e) {
			UveLog.logWarnWithTrace(logTag, "IOException while reading discovery cache", e);
		} catch (JSONException e) {
			UveLog.logWarnWithTrace(logTag, "JSONException while parsing discovery cache", e);
		} 
	}
	
	/**
	 * Dispatches the box list before deciding whether to write, so a notification goes out even
	 * when no file is written.
	 */
	final void saveCache(boolean force, CallbackDispatcher callbackDispatcher) {
		
		if (this.pendingNotify) {
			callbackDispatcher.dispatchStbList(uveManager.instance.getSetTopBoxes());			
			this.pendingNotify = false;														
		}		

		// The file is written only while discovery is in the LibraryReady state; otherwise dirty
		// stays set and a later call writes it.
		if ((force || this.dirty) && (uveManager.instance.getDiscoveryState() == uveManager.DiscoveryState.LibraryReady)) {
			// cache is dirty or we're being forced to do it
			// cache will expire after a period of time
			long expiration;
			// The expiration is now plus the session's cache lifetime; for example, a lifetime of
			// 3600000 ms expires one hour after the save.
			expiration = System.currentTimeMillis() + uveManager.instance.sessionState.getCacheLifetimeMs();
			UveLog.logVerbose (logTag, "Cache expiration is "+ new Date(expiration));
			FileOutputStream fs = null;
			try {
				cacheFile = new File(uveManager.instance.context.getCacheDir(), cacheName());
				fs = new FileOutputStream(cacheFile);
				JSONObject objCache;
				synchronized (discoveredBoxes) {
					objCache = new JSONObject();
					objCache.put("cacheExpiration", expiration);
					JSONArray tmpAry = new JSONArray();
					if (discoveredBoxes.size() > 0) {			    	
				    	SetTopBox tmpBox = null;
				    	Iterator<SetTopBox> i = discoveredBoxes.iterator();
						while (i.hasNext()) {
				    		tmpBox = i.next();						// don't save incomplete discoveries in cache
				    		// An entry is saved when its mode is known or when it has both an IP
				    		// address and a port; for example, an unknown-mode box with an IP but
				    		// an empty port is skipped.
				    		boolean  isCompleteEntry = tmpBox != null && (tmpBox.getMode() != SetTopBox.UverseMode.UverseModeUnknown ||
				    				 !(tmpBox.getIpAddress() == null || "".equals(tmpBox.getIpAddress()) || 
				    						 tmpBox.getPort() == null || "".equals(tmpBox.getPort())));
				    		if (isCompleteEntry) {
				    			tmpAry.put(tmpBox.toJson());
				    		}			    		
				    	}		    	
					} 
					objCache.put("DiscoveredBoxes", tmpAry);
	
					// Written inside the lock so that the list cannot change between building the
					// JSON and writing it.
					fs.write(objCache.toString().getBytes());
					fs.close();
				}
				UveLog.logDebug(logTag, "Wrote discovery cache with content="+objCache.toString());
				// Reached only after a successful write; on any caught failure dirty stays set, so
				// the next call tries again.
				this.dirty = false;					

			} catch (IllegalArgumentException e) {
				UveLog.logDebug (logTag, "Cannot save cache, likely unknown BSSID");
			} catch (JSONException e) {
				UveLog.logWarnWithTrace (logTag, "Caught JSONException, could not cache discovery info", e);
				// JSONExceptions while saving cache are not considered fatal
			} catch (FileNotFoundException e) {
				UveLog.logWarnWithTrace(logTag, "Caught FileNotFoundException, could not cache discovery info", e);
				// IOErrors while saving cache are not considered fatal
			} catch (IOException e) {
				UveLog.logWarnWithTrace(logTag, "Caught IOException, could not cache discovery info", e);
				// IOErrors while saving cache are not considered fatal
			} finally {
				// closing again after a successful write does nothing
				try {
					if (fs != null) fs.close();
				} catch (IOException e) {
				}
			}
		} 
	}
	
	/**
	 * Returns true when no cache file has been named yet; loadCache and saveCache set cacheFile.
	 */
	final boolean deleteCache() {		
		UveLog.logDebug (logTag, "Deleting discovery cache");		
		boolean deleted;
		if (cacheFile == null) {
			deleted = true;
		} else {
			deleted = cacheFile.delete();
		}			
		return deleted;
	}	

	/**
	 * Marks every discovered box inactive without taking the lock, relying on the copy-on-write
	 * snapshot for iteration.
	 */
	final void resetBoxes() {
		SetTopBox tmpBox = null;
		if (discoveredBoxes != null) {
			Iterator<SetTopBox> i = discoveredBoxes.iterator();
			while(i.hasNext()) {
				tmpBox = i.next();
				tmpBox.setActive(false);				
			}
		}
	}

}
