package com.att.uve;

import java.net.URI;
import java.util.HashMap;

/**
 * Template gadget of node type "ListItemTemplate"; its actions, href, template name and value path
 * go through the translate methods in prepareNode.
 */
public class uveListItemTemplate extends uveGadget {
	
	private String templateName;
	
	private String valuePath;
	
	private uveAction onBlur;
	
	private uveAction onClick;
	
	private uveAction onFocus;
	
	private HashMap<String, uveAction> onKey;
	
	private URI href;
	
	public uveListItemTemplate(){
		super("ListItemTemplate");
	}
	
	public uveListItemTemplate(String name) {
		super("ListItemTemplate",name);
	}
	
	public uveAction getOnBlur() {
		return onBlur;
	}
	
	public void setOnBlur(uveAction onBlur) {
		this.onBlur = onBlur;
	}
	
	public uveAction getOnClick() {
		return onClick;
	}
	
	public void setOnClick(uveAction onClick) {
		this.onClick = onClick;
	}
	
	public uveAction getOnFocus() {
		return onFocus;
	}
	
	public void setOnFocus(uveAction onFocus) {
		this.onFocus = onFocus;
	}
	
	public HashMap<String, uveAction> getOnKey() {
		return onKey;
	}
	
	/**
	 * Keeps the caller's map itself, so later changes to it show up here.
	 */
	public void setOnKey(HashMap<String, uveAction> onKey) {
		this.onKey = onKey;
	}
	
	public URI getHref() {
		return href;
	}
	
	public void setHref(URI href) {
		this.href = href;
	}
	
	public String getTemplateName() {
		return templateName;
	}
	
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	
	public String getValuePath() {
		return valuePath;
	}
	
	public void setValuePath(String valuePath) {
		this.valuePath = valuePath;
	}
	
	@Override
	void prepareNode() {
		// Every field is passed on, including ones left null.
		this.translateOnBlur(onBlur);
		this.translateOnClick(onClick);
		this.translateOnFocus(onFocus);
		this.translateOnKey(onKey);
		this.translateHREF(href);
		this.translateTemplateName(templateName);
		this.translateValuePath(valuePath);
		
		super.prepareNode();
	}
	
	/**
	 * If a Gadget with name equal to the gadget passed in exists, this gadget will not be added as a child.
	 * Otherwise, the uveGadget passed in will be added to the Super Nodes gadgetChildNodes
	 * 
	 * @param gadget
	 */
	@Override
	public void addGadget(uveGadget gadget){
		// A null gadget is ignored, and so is one whose name matches an existing child: the first
		// gadget added under a name is kept.
		if(gadget == null){
			return;
		}
		
		// Do not add child if a node with the same name exists
		if(findChildNamed(gadget.getName()) != null){
			return;
		}
		
		// Unlike uveList, the child is not flagged.
		gadgetChildNodes.add(gadget);
	}
	
	/**
	 * Removes node from this node's gadgetChildNodes Collection. It is important for names of each Gadget
	 * added to this container to be unique or they won't be available to remove!
	 * 
	 * @param gadgetName
	 */
	@Override
	public void removeGadget(String gadgetName){
		gadgetChildNodes.remove(findChildNamed(gadgetName));
	}
	
	@Override
	public void addAnimationContainer(uveAnimationContainer animationContainer) {
		super.addAnimationContainer(animationContainer);
	};

	/**
	 * Removes by name through uveGadget.removeAnimation.
	 */
	public void removeAnimationContainer(String name) {
		super.removeAnimation(name);
	}
	
}
