package com.att.uve;

import android.graphics.Rect;

import java.net.URI;
import java.util.ArrayList;

/**
 * A list description that buildBoundList expands into a uveBoundList backed by a new
 * uveLocalDataSource and a single uveListItemTemplate.
 */
public class uveSimpleBoundList extends uveGadget  {
	
	private URI resourceName;
	private String dataSourceName;
	private String nodeName;
	private uveAction onError;
	private uveAction onReady;
	private uveAction onClick;
	private uveAction onFocus;
	private int visibleItemCount;
	
	private uveLocalDataSource localDataSource = null;
	private uveListItemTemplate listItemTemplate = null;
	
	/**
	 * Constructor for uveSimpleBoundList
	 * @param name - metaname
	 * @param frame - frame(rectangle) of this list on the screen
	 * @param itemCount - number of items to show
	 * @param boundDataSrc - name of the uveLocalDataSource this list creates
	 * @param boundSourceRef - main url in the data to pull
	 * @param boundNode - name for each node in the data source that we want to render 
	 */
    public uveSimpleBoundList (String name, Rect frame, int itemCount,  String boundDataSrc, URI boundSourceRef, String boundNode)
    {
    	super("SimpleBoundList", name);
       	// The Rect is stored as passed, so later changes the caller makes to it show here.
       	this.frame = frame;
       	this.visibleItemCount = itemCount;
       	this.dataSourceName = boundDataSrc;
       	this.resourceName = boundSourceRef;
       	this.nodeName = boundNode;
    }

	public URI getResourceName() {
		return resourceName;
	}

	public void setResourceName(URI resourceName) {
		this.resourceName = resourceName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceId) {
		this.dataSourceName = dataSourceId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String templateName) {
		this.nodeName = templateName;
	}

	public uveAction getOnError() {
		return onError;
	}

	public void setOnError(uveAction action) {
		this.onError = action;
	}

	public uveAction getOnReady() {
		return onReady;
	}

	public void setOnReady(uveAction action) {
		this.onReady = action;
	}

	public uveAction getOnClick() {
		return onClick;
	}

	public void setOnClick(uveAction action) {
		this.onClick = action;
	}

	public uveAction getOnFocus() {
		return onFocus;
	}

	public void setOnFocus(uveAction onFocus) {
		this.onFocus = onFocus;
	}

	public int getVisibleItemCount() {
		return visibleItemCount;
	}

	public void setVisibleItemCount(int visibleItemCount) {
		this.visibleItemCount = visibleItemCount;
	}
	
	/**
	 * Build a uveBoundList with a local datasource and a list item template
	 * holding the children of this gadget
	 * 
	 * @return the created uveBoundList
	 */
    final uveGadget buildBoundList() {
	    // get the name
	    String dataSourceName = this.getDataSourceName();
	    
	    // create a local datasource
	    localDataSource = new uveLocalDataSource(dataSourceName);
	    
	    // set url on the local datasource
	    localDataSource.setURI(this.getResourceName());
	    
	    // set actions
	    localDataSource.setOnError(this.getOnError());
	    // Each call creates a new datasource and replaces localDataSource, so
	    // getLocalDataSource returns the one from the latest call.
	    localDataSource.setOnReady(this.getOnReady());
	    
	    // create a uveListItemTemplate and copy the content of this gadget into it
	    String templateTextLabel = this.getName() + "_ListItemTemplate_" + System.currentTimeMillis();
	    // The time suffix keeps template names apart between calls. Two calls in the same
	    // millisecond would get the same name.
	    listItemTemplate = new uveListItemTemplate(templateTextLabel);
	    
	    // copy stuff into the list template
	    listItemTemplate.animations.addAll(this.animations);
	    // References are added, not cloned: the template holds the same child gadgets, animations
	    // and actions as this gadget.
	    listItemTemplate.gadgetChildNodes.addAll(this.gadgetChildNodes);
	    listItemTemplate.actionsEvents.addAll(this.actionsEvents);
	    
	    // add other properties
	    String templateName = this.nodeName;
	    listItemTemplate.setTemplateName(templateName);
	    listItemTemplate.setOnClick(this.getOnClick());
	    listItemTemplate.setOnFocus(this.getOnFocus());
	    
	    // now create a uveBoundList
	    String boundListLabel = this.getName();
	    // The bound list takes this gadget's name, while the template gets the suffixed one.
	    uveBoundList boundList = new uveBoundList(boundListLabel);
	    
	    // set some properties
	    boundList.setFrame(this.getFrame());
	    boundList.setVisibleItemCount(this.getVisibleItemCount());
	    // This is the same datasource object that getLocalDataSource returns.
	    boundList.setDatasource(localDataSource);
	    
	    // create a list and add listItem template
	    ArrayList<uveListItemTemplate> templateList = new ArrayList<uveListItemTemplate>();
	    templateList.add(listItemTemplate);
	    
	    // set list on the boundList
	    boundList.setListItemTemplates(templateList);
	    
	    return boundList;
	}

	@Override
	void prepareNode() {
		// nothing to do
	}

	/**
	 * Return the local datasource we created
	 * @return the local datasource, or null if not created yet
	 */
	final uveDataSource getLocalDataSource() {
		// Returns null until buildBoundList has run.
		return localDataSource;
	}
	
	@Override
	public void addAnimationContainer(uveAnimationContainer anim) {
		super.addAnimationContainer(anim);
	}

	/**
	 * Add a new action to the gadget
	 * 
	 * @param action to be added
	 */
	@Override
	public void addAction(uveAction action) {
		super.addAction(action);
	}
		
	@Override
	public void addGadget(uveGadget gadget) {
		// add only supported gadgets
		if((gadget instanceof uveLabel) || 
				(gadget instanceof uveButton) || 
				(gadget instanceof uveImage) ) {
			// Gadgets other than labels, buttons and images are dropped without notice.
			super.addGadget(gadget);
		}
	}
}
