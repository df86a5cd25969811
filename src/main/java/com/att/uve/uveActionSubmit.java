package com.att.uve;

import java.net.URI;
import java.util.List;

/**
 * Submit a web form using POST or GET http methods.
 * <p/>
 * The way data is posted or gothreds is based on the "uri" setting in the gadget with data added to the submit being
 * applied to it. Also, a set of key value pairs gathered from form element values may be supplied as input for the
 * action.
 * <p/>
 * The browser or browser like client should use the UH cache settings for the operation. The cache or caches in
 * use would be automatically updated with the response from the post/get operation.
 *
 */
public final class uveActionSubmit extends uveAction {

	/**
	 * Create a new submit action form
	 * @param actionName - Thne name of the action
	 * @param sourceGadgetName -  The gadget or gadgets to use as the data source to populate the post or get query string with. Data could include user entered input values or other state attributes such as search strings etc. 
	 * @param uri - The URI which the form is submitted to. The populated strings collected from the source gadgets will be added to the uri. 
	 * @param methodGet -  if false, POST used; if true, GET used
	 */
	public uveActionSubmit(String actionName, String sourceGadgetName, URI uri, boolean methodGet)
	{
		// Each constructor sets either sourceGadgetName or sourceGadgetNames, never both;
		// prepareNode decides which to send by checking the single name for null.
		super("Action");
		setName(actionName);
		this.sourceGadgetName = sourceGadgetName;
		this.uri = uri;
		this.methodGet = methodGet; 	
	}	
	
	/**
	 * Create a new submit action form
	 * @param actionName - Thne name of the action
	 * @param sourceGadgetNames -  The gadgets to use as the data source to populate the post or get query string with. Data could include user entered input values or other state attributes such as search strings etc. 
	 * @param uri - The URI which the form is submitted to. The populated strings collected from the source gadgets will be added to the uri. 
	 * @param methodGet -  if false, POST used; if true, GET used
	 */
	public uveActionSubmit(String actionName, List<String> sourceGadgetNames, URI uri, boolean methodGet)
	{
		super("Action");
		setName(actionName);
		this.sourceGadgetNames = sourceGadgetNames;
		this.uri = uri;
		this.methodGet = methodGet; 	
	}
	
	/**
	 * Create a new submit action form
	 * @param actionName - Thne name of the action
	 * @param sourceGadgetName -  The gadget or gadgets to use as the data source to populate the post or get query string with. Data could include user entered input values or other state attributes such as search strings etc. 
	 * @param targetControlName - The name of the target control associated with the submit action. All controls now support targeted controls.
	 * @param methodGet -  if false, POST used; if true, GET used
	 * @param uri - The URI which the form is submitted to. The populated strings collected from the source gadgets will be added to the uri. 
	 */
	public uveActionSubmit(String actionName, String sourceGadgetName, String targetControlName, boolean methodGet, URI uri)
	{
		// This overload takes methodGet before uri, unlike the other three constructors.
		super("Action");
		setName(actionName);
		this.sourceGadgetName = sourceGadgetName;
		setTargetControlName(targetControlName);
		this.methodGet = methodGet;
		this.uri = uri; 	
	}
	
	/**
	 * Create a new submit action form
	 * @param actionName - Thne name of the action
	 * @param sourceGadgetNames -  The gadgets to use as the data source to populate the post or get query string with. Data could include user entered input values or other state attributes such as search strings etc. 
	 * @param targetControlName - The name of the target control associated with the submit action. All controls now support targeted controls.
	 * @param methodGet -  if false, POST used; if true, GET used
	 * @param uri - The URI which the form is submitted to. The populated strings collected from the source gadgets will be added to the uri. 
	 */
	public uveActionSubmit(String actionName, List<String> sourceGadgetNames, String targetControlName, URI uri, boolean methodGet)
	{
		// Same as the first list constructor plus a target control.
		super("Action");
		setName(actionName);
		this.sourceGadgetNames = sourceGadgetNames;
		setTargetControlName(targetControlName);
		this.methodGet = methodGet;
		this.uri = uri; 	
	}
	
	private String sourceGadgetName;

	/**
	 * The gadget or gadgets used as the data source to populate the post or get query string with. Data could include user entered input values or other state attributes such as search strings etc. 
	 * @return the sourceGadgetName
	 */
	public final String getSourceGadgetName() {
		return sourceGadgetName;
	}

	/**
	 * The gadget or gadgets used as the data source to populate the post or get query string with. Data could include user entered input values or other state attributes such as search strings etc. 
	 * @param sourceGadgetName the sourceGadgetName to set
	 */
	public final void setSourceGadgetName(String sourceGadgetName) {
		// Setting a non-null name makes prepareNode ignore sourceGadgetNames, since the list is
		// not cleared.
		this.sourceGadgetName = sourceGadgetName;
	}
	
	private List<String> sourceGadgetNames;

	/**
	 * The gadgets used as the data source to populate the post or get query string with. Data could include user entered input values or other state attributes such as search strings etc. 
	 * @return the sourceGadgetNames
	 */
	public final List<String> getSourceGadgetNames() {
		return sourceGadgetNames;
	}

	/**
	 * The gadgets used as the data source to populate the post or get query string with. Data could include user entered input values or other state attributes such as search strings etc. 
	 * @param sourceGadgetNames the sourceGadgetNames to set
	 */
	public final void setSourceGadgetNames(List<String> sourceGadgetNames) {
		// The list is used only while sourceGadgetName is null; it is stored by reference, so
		// later changes to it are sent.
		this.sourceGadgetNames = sourceGadgetNames;
	}
	
	private URI uri;

	/**
	 *The URI which the form is submitted to. The populated strings collected from the source gadgets will be added to the uri
	 * @return the uri
	 */
	public final URI getURI() {
		return uri;
	}

	/**
	 *The URI which the form is submitted to. The populated strings collected from the source gadgets will be added to the uri
	 * @param uri the uri to set
	 */
	public final void setURI(URI uri) {
		this.uri = uri;
	}
	
	private boolean methodGet;

	/**
	 * If false, POST used; if true, GET used.
	 * @return the methodGet
	 */
	public final boolean getMethodGet() {
		return methodGet;
	}

	/**
	 * If false, POST used; if true, GET used.
	 * @param methodGet the methodGet to set
	 */
	public final void setMethodGet(boolean methodGet) {
		this.methodGet = methodGet;
	}

	@Override
	final void prepareNode() {
		addAttribute("type", "submit");
		
		// uri must be non-null when this runs; it is written unchanged through toString.
		addAttribute("url", this.uri.toString());
		
		// methodGet true sends GET, false sends POST.
		addAttribute("method", this.methodGet ? "GET" : "POST");
		
		// With no single name, the list is joined in list order with single spaces: ["a", "b"]
		// gives "a b". The list must be non-null then; an empty list gives an empty data value.
		if (this.sourceGadgetName == null) {
			StringBuilder sb = new StringBuilder();
			
			for (String gadgetName : this.sourceGadgetNames) {
				sb.append(gadgetName).append(" ");
			}
			
			addAttribute("data", sb.toString().trim());
		}
		else {
			// A single name is sent as is, without trimming.
			addAttribute("data", this.sourceGadgetName);
		}

		super.prepareNode();
	}
}
