package com.att.uve;

import android.graphics.Rect;

import java.net.URI;
import java.util.HashSet;

/**
 * Corresponds to the TVE DataSource and provides the right uve build information from the framework
 * 
 */
public class uveDataSource extends uveGadget {

	public uveDataSource() {
		super("DataSource");
	}

	public uveDataSource(String gadgetId) {
		super("DataSource", gadgetId);
	}
	
	public uveDataSource(String gadgetId, URI uri) {
		super("DataSource", gadgetId);
		// The constructor goes through setURI, so it behaves the same as setting the URI later.
		setURI(uri);
	}
	
	/*
	 * all setters that are nullified or don't apply to DataSource
	 */	
	@Override
	public void setAlpha(float alpha) {}
	/**
	 * These overrides ignore their argument, so visual, animation, margin and data settings never
	 * reach a DataSource.
	 */
	@Override
	public void setBackgroundColor(int value) {}
	@Override
	public void setBackgroundImage(URI value) {}
	@Override
	public void setVisible(boolean visible) {}
	@Override
	public void setInAnimations(String inAnimations) {}
	@Override
	public void setShowAnimations(String showAnimations) {}
	@Override
	public void setHideAnimations(String hideAnimations) {}
	@Override
	public void setMargin(Rect margin) {}
	public void setDatasource(String datasource) {}
	@Override
	public void setDatapath(String path){}
	
	/**
	 * Whether the DataSource should issue its request automatically or not.
	 */
	private boolean autoLoad = true;
	
	/**
	 * Whether the DataSource should issue its request automatically or not.
	 */
	public boolean getAutoLoad() {
		// Reports true by default even though nothing is emitted for autoLoad until setAutoLoad is
		// called.
		return autoLoad;
	}
	
	/**
	 * Whether the DataSource should issue its request automatically or not.
	 */
	private boolean autoLoadSet = false;
	
	/**
	 * Whether the DataSource should issue its request automatically or not.
	 */
	public void setAutoLoad(boolean value) {
		autoLoadSet = true;
		autoLoad = value;
	}
	
	/**
	 * URI to be requested by the DataSource
	 */
	private URI uri;
	
	/**
	 * URI to be requested by the DataSource
	 */
	public URI getURI() {
		return uri;
	}
	
	/**
	 * URI to be requested by the DataSource
	 */
	public void setURI(URI value) {
		uri = value;
	}
	
	/**
	 * Action to fire on error
	 */
	private uveAction onError;
	
	/**
	 * Action to fire on error
	 */
	public uveAction getOnError() {
		return onError;
	}
	
	/**
	 * Action to fire on error
	 */
	public void setOnError(uveAction value) {
		onError = value;
	}
	
	/**
	 * Action to fire on ready
	 */
	private uveAction onReady;
	
	/**
	 * Action to fire on ready
	 */
	public uveAction getOnReady() {
		return onReady;
	}
	
	/**
	 * Action to fire on ready
	 */
	public void setOnReady(uveAction value) {
		onReady = value;
	}
	
	/**
	 * Flag for auto-purging of buffer after each fetch
	 */
	private boolean autoPurge = true;
	
	/**
	 * Flag for auto-purging of buffer after each fetch
	 */
	public boolean getAutoPurge() {
		// Reports true by default even though nothing is emitted for autoPurge until setAutoPurge
		// is called.
		return autoPurge;
	}
	
	/**
	 * Flag for auto-purging of buffer after each fetch
	 */
	private boolean autoPurgeSet = false;
	
	/**
	 * Flag for auto-purging of buffer after each fetch
	 */
	public void setAutoPurge(boolean value) {
		autoPurgeSet = true;
		autoPurge = value;
	}
	
	/**
	 * Set of data to write as a JSON object in body of REST request
	 */
	private HashSet<String> requestData;
	
	/**
	 * Set of data to write as a JSON object in body of REST request
	 */
	public HashSet<String> getRequestData() {
		return requestData;
	}
	
	/**
	 * Set of data to write as a JSON object in body of REST request
	 */
	public void setRequestData(HashSet<String> value) {
		// The set is stored as passed, so later changes by the caller show up at translation.
		requestData = value;
	}
	
	/**
	 * Request method flag of the DataSource
	 */
	private boolean requestMethod = true;
	
	/**
	 * Request method flag of the DataSource
	 */
	public boolean getRequestMethod() {
		// Defaults to true; like the other flags, it is emitted only after setRequestMethod has
		// been called.
		return requestMethod;
	}
	
	/**
	 * Request method flag of the DataSource
	 */
	private boolean requestMethodSet = false;
	
	/**
	 * Request method flag of the DataSource
	 */
	public void setRequestMethod(boolean value) {
		requestMethodSet = true;
		requestMethod = value;
	}

	/**
	 * prep node. data source builds these here instead of with their
	 * actual setter methods
	 * 
	 */
	@Override
	void prepareNode() {
		// Boolean flags are emitted only when their setter was called, so an unset flag never
		// overrides the engine's default. The URI, the actions and the request data are always
		// passed, even when null.
		if (autoLoadSet) {
			translateAutoLoad(autoLoad);
		}
		translateURI(uri);
		translateOnError(onError);
		translateOnReady(onReady);
		if (autoPurgeSet) {
			translateAutoPurge(autoPurge);
		}
		translateRequestData(requestData);
		if (requestMethodSet) {
			translateRequestMethod(requestMethod);
		}
		super.prepareNode();
	}	
}
