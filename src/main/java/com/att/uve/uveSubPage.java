package com.att.uve;

public class uveSubPage extends uveGadget {

	private uveAction onError;
	private uveAction onReady;
	private uveLocalDataSource localDataSource;
	private boolean autoPurge = true;
	/**
	 * autoPurgeSet records whether setAutoPurge ran. Only then is autoPurge translated, so the
	 * default true is not emitted.
	 */
	private boolean autoPurgeSet = false;
	
	public uveAction getOnError() {
		return onError;
	}

	public void setOnError(uveAction onError) {
		this.onError = onError;
	}

	public uveAction getOnReady() {
		return onReady;
	}

	public void setOnReady(uveAction onReady) {
		this.onReady = onReady;
	}

	public uveLocalDataSource getLocalDataSource() {
		return localDataSource;
	}

	public void setLocalDataSource(uveLocalDataSource localDataSource) {
		this.localDataSource = localDataSource;
	}

	public boolean getAutoPurge() {
		return autoPurge;
	}

	public void setAutoPurge(boolean autoPurge) {
		this.autoPurge = autoPurge;
		autoPurgeSet = true;
	}

	/**
	 * Constructors
	 */
	public uveSubPage(String name) {
		super("Subpage", name);
	}

	public uveSubPage() {
		super("Subpage");
	}
	
	/**
	 * Ignored, this is not allowed for uveSubPage
	 */
	@Override
	public void setDatasource(uveDataSource datasource) {
	}
	
	/**
	 * Ignored, this is not allowed for uveSubPage
	 */
	@Override
	public void setDatapath(String datapath) {
	}
	
	/**
	 * Generate conversion out to string for query args on page open command
	 * Deal with Datasource and Datapath
	 */
	@Override
	void prepareNode() {
		if(localDataSource != null) {
			// A subpage gets its data only through setLocalDataSource, since the setters above
			// ignore their input. It is translated with "*" as the datapath.
			translateDatasourceAndDatapath(localDataSource, "*");
		}
		
        translateOnError(onError);
        translateOnReady(onReady);
        if(autoPurgeSet) {
        	translateAutoPurge(autoPurge);
        }
        
		super.prepareNode();
	}
}
