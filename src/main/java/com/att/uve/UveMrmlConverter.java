/*
 * Converts a UVE element tree, given as Gson JSON objects, into MRML markup appended to a
 * StringBuilder. writeElement is the entry point. It opens the tag chosen by the element's "type",
 * then appends attributes from a fixed sequence of JSON keys, some inline and some through the
 * write* helpers. After that it writes child content (media profiles, events, actions, animations,
 * gadgets, templates) by calling itself recursively, and finally the close tag. Entries under
 * "events" are dispatched by reflection through a static table to the translateOn* methods, which
 * emit Event elements through writeEvent and writeEventWithTarget. Instance flags carry
 * handled-event state between those writers and writeElement, so calls on one instance share that
 * state.
 */
package com.att.uve;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Package-private converter. The static maps are filled once in the static initializer and shared
 * by every instance. The boolean fields belong to each instance, and writeElement resets three of
 * them for every element it writes.
 */
class UveMrmlConverter
{
	/**
	 * Set by translateOnReady or writeReadyEvent once an onready Event exists for the element
	 * being written. writeElement and writeEventHandlers check it so that the default keep-alive
	 * onready is added only when none was written.
	 */
	private boolean readyHandled = false;
	/**
	 * Counterpart of readyHandled for onerror, set by translateOnError and writeErrorEvent. It is
	 * checked before the default keep-alive onerror Event is added.
	 */
	private boolean errorHandled = false;
	/**
	 * Set by translateOnEnter and writeScreensaverEnterEvent, even when those methods end up
	 * writing nothing. Once set, the default onenter Event is not added for the element.
	 */
	private boolean enterHandled = false;
	/**
	 * Only writeEventHandlers assigns this, before it dispatches any translator, so
	 * translateOnReady and translateOnError see the value for the element currently being written.
	 */
	private boolean keepAlivePage = false;  // the element whose events are written is a page with the timeout on
	
	/**
	 * Keys are the "type" strings found in JSON event entries; values are the private translator
	 * methods looked up by reflection below.
	 */
	static private Map<String, Method> eventTranslators;  // type, method to process event
	/**
	 * Only the keys are consulted. Membership decides whether an element's name is written as an
	 * id or a name attribute, and whether its events and actions are wrapped in an Actions
	 * element.
	 */
	static private Map<String, String> idElementTags; // UVE elements using id attribute.
	/**
	 * Each value ends with a space so attributes can be appended directly after it. Some values
	 * carry fixed attributes, for example UVEList opens as AnimatedList styleclass="list". A type
	 * with no entry gets a bare "<" with no tag name.
	 */
	static private Map<String, String> elementOpenTags;
	/**
	 * Read by writeCloseTag only when an element has child content. Several UVE types share one
	 * MRML tag, for example UVELabel closes as Text and every action type closes as Action.
	 */
	static private Map<String, String> elementCloseTags;
	/**
	 * Lookup table for the "font" key; a font name missing from it produces no fontstyle attribute
	 * at all.
	 */
	static private Map<String, String> fontStyles;  // UVE, MRML font styles
	/**
	 * Unmodifiable table used by escapeXml to replace the five markup-significant characters with
	 * hexadecimal character references.
	 */
	static private final Map<Character,String> xmlEscapes;
	
	static
	{
		// XML escape characters
		Map<Character,String> tempMap = new HashMap<Character,String>();
		tempMap.put('&', "&#x26;");		
		tempMap.put('"', "&#x22;");	
		tempMap.put('\'', "&#x27;");		
		tempMap.put('<', "&#x3C;");	
		tempMap.put('>', "&#x3E;");	
		xmlEscapes = Collections.unmodifiableMap(tempMap); 
		
		//  event translators
	    try {
	    	// Double-brace initialization: the anonymous HashMap subclass does the
	    	// getDeclaredMethod lookups in its instance initializer. A single
	    	// NoSuchMethodException therefore aborts construction and leaves eventTranslators
	    	// unassigned, that is null.
	    	eventTranslators = new HashMap<String, Method>()
	    	{{
	    		put("onBlur", UveMrmlConverter.class.getDeclaredMethod("translateOnBlur", JsonObject.class, StringBuilder.class));
				put("onClick", UveMrmlConverter.class.getDeclaredMethod("translateOnClick", JsonObject.class, StringBuilder.class));
				put("onFocus", UveMrmlConverter.class.getDeclaredMethod("translateOnFocus", JsonObject.class, StringBuilder.class));
				put("onKey", UveMrmlConverter.class.getDeclaredMethod("translateOnKey", JsonObject.class, StringBuilder.class));
				// onEnter is the only translator registered with two extra boolean parameters.
				// writeEventHandlers special-cases it so it can pass disableScreensaver and
				// useTimeout.
				put("onEnter", UveMrmlConverter.class.getDeclaredMethod("translateOnEnter", JsonObject.class, boolean.class, boolean.class, StringBuilder.class));
				put("onReady", UveMrmlConverter.class.getDeclaredMethod("translateOnReady", JsonObject.class, StringBuilder.class));
				put("onError", UveMrmlConverter.class.getDeclaredMethod("translateOnError", JsonObject.class, StringBuilder.class));
				put("onLeave", UveMrmlConverter.class.getDeclaredMethod("translateOnLeave", JsonObject.class, StringBuilder.class));
				put("onSleep", UveMrmlConverter.class.getDeclaredMethod("translateOnSleep", JsonObject.class, StringBuilder.class));
				put("onReturn", UveMrmlConverter.class.getDeclaredMethod("translateOnReturn", JsonObject.class, StringBuilder.class));
				put("onMediaPlay", UveMrmlConverter.class.getDeclaredMethod("translateOnMediaPlay", JsonObject.class, StringBuilder.class));
				put("onMediaEnd", UveMrmlConverter.class.getDeclaredMethod("translateOnMediaEnd", JsonObject.class, StringBuilder.class));
				put("onMediaStart", UveMrmlConverter.class.getDeclaredMethod("translateOnMediaStart", JsonObject.class, StringBuilder.class));
				put("onMediaError", UveMrmlConverter.class.getDeclaredMethod("translateOnMediaError", JsonObject.class, StringBuilder.class));
				put("onMediaClipBegin", UveMrmlConverter.class.getDeclaredMethod("translateOnMediaClipBegin", JsonObject.class, StringBuilder.class));
				put("onMediaClipEnd", UveMrmlConverter.class.getDeclaredMethod("translateOnMediaClipEnd", JsonObject.class, StringBuilder.class));
				put("onMediaItemEnd", UveMrmlConverter.class.getDeclaredMethod("translateOnMediaItemEnd", JsonObject.class, StringBuilder.class));
			}};
        } catch (NoSuchMethodException e) {
             e.printStackTrace();
        }           
	    
	// elements that need id attribute
	idElementTags = new HashMap<String, String>()
	{{
		put("UVEBoundList", "BoundList ");
		put("UVEBusyIndicator", "BusyIndicator ");
		put("UVEButton", "Button ");
		put("UVEDataSource", "DataSource ");
		put("UVEImage", "Image ");
		put("UVELabel", "Text ");
		put("UVEList", "AnimatedList ");
		put("UVEListItemTemplate", "ListItemTemplate ");
		put("UVELocalDataSource", "DataSource ");
		put("UVEPage", "MrmlPage ");
		put("UVEPanel", "Panel ");
		put("UVESubpage", "Subpage ");
		put("UVETextBox", "TextBox ");
		put("UVEVideo", "Video ");
		put("UVEVideoListItem", "VideoListItem ");
	}};
	
	// All action types share the Action tag and differ by their type attribute. Some also preset a
	// path or property, for example UVEActionSet opens as Action type="set" property="text".
	elementOpenTags = new HashMap<String, String>()
	{{
		put("UVEBoundList", "BoundList istemplated=\"True\" styleclass=\"list\" ");
		put("UVEBusyIndicator", "BusyIndicator class=\"Image.Busy.Indicator\" ");
		put("UVEButton", "Button ");
		put("UVEDataSource", "DataSource ");
		put("UVEImage", "Image ");
		put("UVELabel", "Text ");
		put("UVEList", "AnimatedList styleclass=\"list\" ");
		put("UVEListItemTemplate", "ListItemTemplate ");
		put("UVELocalDataSource", "DataSource ");
		put("UVEPage", "MrmlPage ");
		put("UVEPanel", "Panel ");
		put("UVESubpage", "Subpage ");
		put("UVETextBox", "TextBox ");
		put("UVEVideo", "Video ");
		put("UVEVideoListItem", "VideoListItem ");
		// actions
		put("UVEActionAddition", "Action type=\"add\" path=\"text\" ");
		put("UVEActionAnimation", "Action type=\"animation\" ");
		put("UVEActionAudio", "Action type=\"audio\" ");
		put("UVEActionAVPlay", "Action type=\"play\" ");
		put("UVEActionAVSkip", "Action type=\"skip\" ");
		put("UVEActionAVStop", "Action type=\"stop\" ");
		put("UVEActionConditional", "Action type=\"conditional\" path=\"text\" ");
		put("UVEActionCustom", "Action type=\"event\" ");
		// UVEActionExit presets data="tv", the same navigate target used by the generated
		// ExitApp06072012 action on pages that use the timeout.
		put("UVEActionExit", "Action type=\"navigate\" data=\"tv\" ");
		put("UVEActionFocus", "Action type=\"focus\" ");
		put("UVEActionHide", "Action type=\"hide\" ");
		put("UVEActionInvoke", "Action type=\"invoke\" ");
		put("UVEActionMove", "Action type=\"move\" ");
		put("UVEActionNavigate", "Action type=\"navigate\" ");
		put("UVEActionRefresh", "Action type=\"refresh\" ");
		put("UVEActionResumeSuspendedTune", "Action type=\"resumeSuspendedTune\" ");
		put("UVEActionSeek", "Action type=\"seek\" ");
		put("UVEActionSet", "Action type=\"set\" property=\"text\" ");
		put("UVEActionShow", "Action type=\"show\" ");
		put("UVEActionSubmit", "Action type=\"submit\" ");
		put("UVEActionSuspendTune", "Action type=\"suspendTune\" ");
		put("UVEActionSuspendTuneForce", "Action type=\"suspendTuneForce\" ");
		put("UVEActionTimeOut", "Action type=\"timeout\" ");
		put("UVEActionTune", "Action type=\"tune\" ");
		put("UVEActionContainer", "Action ");
		// animations
		put("UVEAnimationFade", "Fade ");
        put("UVEAnimationPan", "Pan ");
        put("UVEAnimationZoom", "Zoom ");
		put("UVEAnimationContainer", "Animation ");
	}};
	
	// Close-tag names only, without attributes or trailing space, because writeCloseTag places
	// them between "</" and ">".
	elementCloseTags = new HashMap<String, String>()
	{{
		put("UVEBoundList", "BoundList");
		put("UVEBusyIndicator", "BusyIndicator");
		put("UVEButton", "Button");
		put("UVEDataSource", "DataSource");
		put("UVEImage", "Image");
		put("UVELabel", "Text");
		put("UVEList", "AnimatedList");
		put("UVEListItemTemplate", "ListItemTemplate");
		put("UVELocalDataSource", "DataSource");
		put("UVEPage", "MrmlPage");
		put("UVEPanel", "Panel");
		put("UVESubpage", "Subpage");
		put("UVETextBox", "TextBox");
		put("UVEVideo", "Video");
		put("UVEVideoListItem", "VideoListItem");
		// actions
		put("UVEActionAddition", "Action");
		put("UVEActionAnimation", "Action");
		put("UVEActionAudio", "Action");
		put("UVEActionAVPlay", "Action");
		put("UVEActionAVSkip", "Action");
		put("UVEActionAVStop", "Action");
		put("UVEActionConditional", "Action");
		put("UVEActionCustom", "Action");
		put("UVEActionExit", "Action");
		put("UVEActionFocus", "Action");
		put("UVEActionHide", "Action");
		put("UVEActionInvoke", "Action");
		put("UVEActionMove", "Action");
		put("UVEActionNavigate", "Action");
		put("UVEActionRefresh", "Action");
		put("UVEActionResumeSuspendedTune", "Action");
		put("UVEActionSeek", "Action");
		put("UVEActionSet", "Action");
		put("UVEActionShow", "Action");
		put("UVEActionSubmit", "Action");
		put("UVEActionSuspendTune", "Action");
		put("UVEActionSuspendTuneForce", "Action");
		put("UVEActionTimeOut", "Action");
		put("UVEActionTune", "Action");
		put("UVEActionContainer", "Action");
		// animations
		put("UVEAnimationFade", "WRONG-NOCLOSETAG");
		put("UVEAnimationPan", "WRONG-NOCLOSETAG");
		put("UVEAnimationZoom", "WRONG-NOCLOSETAG");
		put("UVEAnimationContainer", "Animation ");
	}};
		
	// Each UVE font key maps to the same weight and size without the prefix, for example UVEBOLD24
	// becomes Bold24. Sizes not listed, such as 25, have no entry.
	fontStyles = new HashMap<String, String>()
	{{
		// UVE Font styles
		// Regular
		put("UVEREG16", "Reg16");
		put("UVEREG17", "Reg17");
		put("UVEREG18", "Reg18");
		put("UVEREG19", "Reg19");
		put("UVEREG20", "Reg20");
		put("UVEREG21", "Reg21");
		put("UVEREG22", "Reg22");
		put("UVEREG23", "Reg23");
		put("UVEREG24", "Reg24");
		put("UVEREG26", "Reg26");
		put("UVEREG28", "Reg28");
		put("UVEREG30", "Reg30");
		put("UVEREG32", "Reg32");
		put("UVEREG36", "Reg36");
		put("UVEREG39", "Reg39");
		put("UVEREG42", "Reg42");
		put("UVEREG48", "Reg48");
		put("UVEREG56", "Reg56");
		put("UVEREG64", "Reg64");
		put("UVEREG72", "Reg72");
		// Bold
		put("UVEBOLD16", "Bold16");
		put("UVEBOLD17", "Bold17");
		put("UVEBOLD18", "Bold18");
		put("UVEBOLD19", "Bold19");
		put("UVEBOLD20", "Bold20");
		put("UVEBOLD21", "Bold21");
		put("UVEBOLD22", "Bold22");
		put("UVEBOLD23", "Bold23");
		put("UVEBOLD24", "Bold24");
		put("UVEBOLD26", "Bold26");
		put("UVEBOLD28", "Bold28");
		put("UVEBOLD30", "Bold30");
		put("UVEBOLD32", "Bold32");
		put("UVEBOLD36", "Bold36");
		put("UVEBOLD39", "Bold39");
		put("UVEBOLD42", "Bold42");
		put("UVEBOLD48", "Bold48");
		put("UVEBOLD56", "Bold56");
		put("UVEBOLD64", "Bold64");
		put("UVEBOLD72", "Bold72");
		// Italic
		put("UVEITALIC16", "Italic16");
		put("UVEITALIC17", "Italic17");
		put("UVEITALIC18", "Italic18");
		put("UVEITALIC19", "Italic19");
		put("UVEITALIC20", "Italic20");
		put("UVEITALIC21", "Italic21");
		put("UVEITALIC22", "Italic22");
		put("UVEITALIC23", "Italic23");
		put("UVEITALIC24", "Italic24");
		put("UVEITALIC26", "Italic26");
		put("UVEITALIC28", "Italic28");
		put("UVEITALIC30", "Italic30");
		put("UVEITALIC32", "Italic32");
		put("UVEITALIC36", "Italic36");
		put("UVEITALIC39", "Italic39");
		put("UVEITALIC42", "Italic42");
		put("UVEITALIC48", "Italic48");
		put("UVEITALIC56", "Italic56");
		put("UVEITALIC64", "Italic64");
		put("UVEITALIC72", "Italic72");
		// BoldItalic
		put("UVEBOLDITALIC16", "BoldItalic16");
		put("UVEBOLDITALIC17", "BoldItalic17");
		put("UVEBOLDITALIC18", "BoldItalic18");
		put("UVEBOLDITALIC19", "BoldItalic19");
		put("UVEBOLDITALIC20", "BoldItalic20");
		put("UVEBOLDITALIC21", "BoldItalic21");
		put("UVEBOLDITALIC22", "BoldItalic22");
		put("UVEBOLDITALIC23", "BoldItalic23");
		put("UVEBOLDITALIC24", "BoldItalic24");
		put("UVEBOLDITALIC26", "BoldItalic26");
		put("UVEBOLDITALIC28", "BoldItalic28");
		put("UVEBOLDITALIC30", "BoldItalic30");
		put("UVEBOLDITALIC32", "BoldItalic32");
		put("UVEBOLDITALIC36", "BoldItalic36");
		put("UVEBOLDITALIC39", "BoldItalic39");
		put("UVEBOLDITALIC42", "BoldItalic42");
		put("UVEBOLDITALIC48", "BoldItalic48");
		put("UVEBOLDITALIC56", "BoldItalic56");
		put("UVEBOLDITALIC64", "BoldItalic64");
		put("UVEBOLDITALIC72", "BoldItalic72");
	}};	
	}
	
	/**
	 * Appends one element and its descendants to s, then returns s.toString(). Nested calls
	 * discard that return value, so only the outermost result matters. gadgetInList is true only
	 * for direct gadgets of a UVEList and limits frame output to width and height.
	 * fromActionContainer is true for actions inside a UVEActionContainer and suppresses the name
	 * or id attribute. Attributes appear in the order of the blocks below, not the JSON key order.
	 */
	final String writeElement(JsonObject o, StringBuilder s, boolean gadgetInList, boolean fromActionContainer)
    {
		JsonElement e;
		
		// The opening bracket is written before the type is checked, so an element whose type has
		// no open tag still starts with "<".
		s.append("<");
		// type
		String tag = null;
		e = o.get("type");
		if ( e != null )
		{		
			// getAsString on the type element; a type missing from elementOpenTags leaves tag
			// null, and no tag name is written.
			tag = elementOpenTags.get(e.getAsString());
		}	
		if  (tag != null )
		{
			s.append(tag);	
		}
		// output targets
		JsonArray array = o.getAsJsonArray("targets");
		if ( array != null )
		{			
			// Targets are joined with single spaces and then escaped, for example
			// ["Panel1","Label2"] gives target="Panel1 Label2".
			s.append("target=\"" + escapeXml(joinValues(array)) + "\" ");						
		}
		// output name if it exists
		String type = null;
		String key = null;
		// Inside an action container the name is not written. Elsewhere, types in idElementTags
		// get id and everything else gets name. For example, a UVEButton named ok gives id="ok"
		// and an action named go gives name="go".
		if (fromActionContainer == false )
		{
			e = o.get("type");
			type = e.getAsString(); 
			if (type != null && !type.equals("UVECustomAction"))
			{
				e = o.get("name");
				if ( e != null)
				{
					key = e.getAsString();
					key = escapeXml(key);
					if (idElementTags.containsKey(type))
					{
						key = "id=\"" + key + "\" ";
					}
					else
					{
						key = "name=\"" + key + "\" ";					
					}
				}
			}
		}
		if (key != null ) 
			s.append(key);
		// output inAnimations
		array = o.getAsJsonArray("inAnimations");
		// The animation lists use the same space-joined, escaped format as targets. A list of one
		// name is written as that name alone.
		if ( array != null )
		{		
			String inAnims = joinValues(array);
			key =  escapeXml(inAnims);
			s.append("inanimations=\"" + key + "\" ");
		}
		// output showAnimations
		array = o.getAsJsonArray("showAnimations");
		if ( array != null )
		{		
			String showAnims = joinValues(array);
			key =  escapeXml(showAnims);
			s.append("showanimations=\"" + key + "\" ");
		}
		// output hideAnimations
		array = o.getAsJsonArray("hideAnimations");
		if ( array != null )
		{		
			String hideAnims = joinValues(array);
			key =  escapeXml(hideAnims);
			s.append("hideanimations=\"" + key + "\" ");
		}		
		// output beginDelay
		String num = null;
		e = o.get("beginDelay");
		// Numeric values such as beginDelay are copied verbatim with getAsString and not passed
		// through escapeXml.
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("begin=\"" + num + "\" ");								
		}
		// output duration
		num = null;
		e = o.get("duration");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("duration=\"" + num + "\" ");						
		}
		// output index
		num = null;
		e = o.get("index");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("index=\"" + num + "\" ");					
		}
		// output startAlphaMultiplier
		num = null;
		// startAlphaMultiplier is written as the from attribute. The "from" key further down also
		// writes from, so an object carrying both keys emits it twice.
		e = o.get("startAlphaMultiplier");
		if ( e != null )
		{			
			num =  e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("from=\"" + num + "\" ");					
		}
		// output endAlphaMultiplier
		num = null;
		e = o.get("endAlphaMultiplier");
		if ( e != null )
		{
			num = e.getAsString();
		}
		if ( num != null )
		{			
			s.append("to=\"" + num + "\" ");					
		}
		// output containerName
		key = null;
		// containerName becomes a data attribute. Several later keys (channel, seconds, playSpeed,
		// data, URL, navigationTarget, volume and others) also write data, so which ones appear
		// depends on the keys the object carries.
		e = o.get("containerName");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{
			s.append("data=\"" + escapeXml(key) + "\" ");					
		}
		// output from
		key = null;
		e = o.get("from");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			s.append("from=\"" + key + "\" ");	
		}
		// output deltaX
		num = null;
		e = o.get("deltaX");
		if ( e != null )
		{
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("dx=\"" + num + "\" ");							
		}
		// output deltaY
		num = null;
		e = o.get("deltaY");
		if ( e != null )
		{			
			num =  e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("dy=\"" + num + "\" ");							
		}
		// output autoReverse
		key = null;
		e = o.get("autoReverse");
		if ( e != null )
		{
			key = e.getAsString();
		}
		if ( key != null )
		{			
			// YES/NO pattern repeated throughout: YES gives "true", NO gives "false", and any
			// other string drops the attribute entirely rather than passing it through.
			if (key.equals("YES"))
			{
				key = "autoreverse=\"true\" ";
			}
			else if (key.equals("NO"))
			{
				key = "autoreverse=\"false\" ";
			}
			else
			{
				key = null;
			}
		}
		if ( key != null )
		{			
			s.append(key);			
		}
		// output loop
		key = null;
		e = o.get("loop");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				key = "loop=\"true\" ";
			}
			else if (key.equals("NO"))
			{
				key = "loop=\"false\" ";
			}
			else
			{
				key = null;
			}
		}
		if ( key != null )
		{			
			s.append(key);						
		}
		// output startWidthMultiplier
		num = null;
		e = o.get("startWidthMultiplier");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("fromx=\"" + num + "\" ");						
		}
		// output endWidthMultiplier
		num = null;
		e = o.get("endWidthMultiplier");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("tox=\"" + num + "\" ");							
		}
		// output startHeightMultiplier
		num = null;
		e = o.get("startHeightMultiplier");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("fromy=\"" + num + "\" ");						
		}
		// output endHeightMultiplier
		num = null;
		e = o.get("endHeightMultiplier");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("toy=\"" + num + "\" ");							
		}
		// output centerPositionX
		num = null;
		e = o.get("centerPositionX");
		if ( e != null )
		{			
			num = e.getAsString(); 			
		}
		if ( num != null )
		{			
			s.append("cx=\"" + num + "\" ");							
		}
		// output centerPositionY
		num = null;
		e = o.get("centerPositionY");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
		{			
			s.append("cy=\"" + num + "\" ");							
		}
		// output relative
		key = null;
		e = o.get("relative");
		if ( e != null )
		{
			key = e.getAsString();
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				key = "relative=\"true\" ";
			}
			else if (key.equals("NO"))
			{
				key = "relative=\"false\" ";
			}
			else
			{
				key = null;
			}
		}
		if ( key != null )
		{			
			s.append(key);						
		}
		// output frame using type and pageDimensions to set width and height 
		//  for list items
		e = o.get("frame");
		String frame = null;
		if ( e != null )
		{
			frame = e.getAsString();
		}
		String itemType = null;
		String dimensions = null;
		e = o.get("type");
		if ( e != null )
		{
			itemType = e.getAsString();
		}
		e = o.get("pageDimensions");
		if ( e != null )
		{
			dimensions = e.getAsString();
		}
		 
		if ( frame  != null )
		{
			String [] frameArray;
			// split(",") does not trim, so a frame such as "10, 20" keeps the space inside the
			// second value.
			frameArray = frame.split(",");
			// Move actions put the coordinates into data instead of position attributes. Frames
			// with a count other than two or four parts write nothing.
			if ( itemType.equals("UVEActionMove") )  // move uses coordinates in data
			{
				if ( frameArray.length == 2 )  // x,y
				{
					// A two-part frame "10,20" gives data="10,20,,", leaving the width and height
					// slots empty.
					s.append("data=\"" + frameArray[0] + "," + frameArray[1] + ",," + "\"");					
				}
				else if (frameArray.length == 4 )   // x,y,width,height
				{
					s.append("data=\"" + frameArray[0] + "," + frameArray[1] + ","+ frameArray[2] + "," + frameArray[3] + "\"");							
				}
			}
			else // non-move
			{
				// A gadget directly inside a UVEList gets only size. Frame "10,20,300,40" gives
				// width="300" height="40" in a list, and left="10" top="20" width="300"
				// height="40" otherwise. Both paths index parts 2 and 3, so they need at least
				// four parts.
				if ( gadgetInList == true )								
				{
					s.append("width=\"" + frameArray[2] + "\""  + " height=\"" + frameArray[3] + "\" ");					
				}
				else   // x,y,width,height
					s.append("left=\"" + frameArray[0] + "\""  + " top=\"" + frameArray[1] + "\"" + " width=\"" + frameArray[2] + "\""  + " height=\"" + frameArray[3] + "\" ");					
			}
		}
		else if ( itemType.equals("UVEPage") && dimensions != null )
		{
			// A page without a frame whose pageDimensions is WIDESCREEN gets a fixed 1280 by 720
			// size. Other dimension values rely only on the pagelayout attribute written by
			// writePageLayout.
			if ( dimensions.equals("WIDESCREEN") ) {
				s.append("width=\"1280\"" + " height=\"720\" ");				
			}
		}
		// output alpha
		String alpha = null;
		e = o.get("alpha");
		if ( e != null )
		{			
			alpha = e.getAsString();			
		}
		if ( alpha != null )
		{						
			s.append("alpha=\"" + alpha + "\" ");							
		}
		// output visible
		String visible = null;
		e = o.get("visible");
		if ( e != null )
		{		
			visible = e.getAsString();			
		}
		if ( visible != null )
		{			
			if (visible.equals("YES"))
			{
				visible = "visible=\"true\" ";
			}
			else if (visible.equals("NO"))
			{
				visible = "visible=\"false\" ";
			}
			else
			{
				visible = null;
			}
		}
		if ( visible != null )
		{						
			s.append(visible);							
		}
		// output background image or color
		key = null;
		// backgroundImage takes precedence; backgroundColor is read only when no image is given. A
		// color "255,0,0,255" is written as background="argb(255,0,0,255)".
		e = o.get("backgroundImage");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = escapeXml(key);
			s.append("background=\"image(" + key + ")\" ");			
		}
		else
		{
			e = o.get("backgroundColor");
			if ( e != null )
			{				
				key = e.getAsString();				
			}
			if ( key != null )
			{		
				key = escapeXml(key);
				s.append("background=\"argb(" + key + ")\" ");
			}
		}
		// output margin
		key = null;
		e = o.get("margin");
		if ( e != null )
		{
			key = e.getAsString(); 
		}
		if ( key != null )
		{			
			// Anything other than exactly four comma-separated parts drops the attribute; for
			// example "5,5" writes nothing.
			String[] frameArray = key.split(",");  // top,  right,  bottom,  left
			if ( frameArray != null && frameArray.length == 4 )
				s.append("margin=\"rect(" + frameArray[0] + "," + frameArray[1] + "," + frameArray[2] + "," + frameArray[3] +")\" ");
		}		
		// output image 
		String url = null;
		key = null;
		e = o.get("image");
		if ( e != null )
		{			
			key = e.getAsString();
		}
		if ( key != null && !key.startsWith("http") && !key.startsWith("file:///") )
		{
			// Prefix relative image paths with the local server address
			url = "http://" +  getLocalIpAddress() + ":" + getVideoPort() + "/" + key;			
			s.append("url=\"" + escapeXml(url) +"\" ");			
		}
		else if ( key != null ) 
		{
			s.append("url=\"" + escapeXml(key) +"\" ");
		}		
		// output croparea
		e = o.get("cropArea");
		key = null;
		if ( e != null )
		{
			key =  e.getAsString();
		}
		if ( key != null )
		{			
			String[] frameArray = key.split(",");  // top,  right,  bottom,  left
			if ( frameArray != null && frameArray.length == 4 )
				s.append("croparea=\"rect(" + frameArray[0] + "," + frameArray[1] + "," + frameArray[2] + "," + frameArray[3] +")\" ");			
		}		
		// output useCache
		key = null;
		e = o.get("useCache");
		if ( e != null )
		{
			key = e.getAsString();
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				key = "usecache=\"true\" ";
			}
			else if (key.equals("NO"))
			{
				key = "usecache=\"false\" ";
			}
			else
			{
				key = null;
			}
		}
		if ( key != null )
		{			
			s.append(key);									
		}
		// output keepAspectRatio
		key = null;
		e = o.get("keepAspectRatio");
		if ( e != null )
		{
			key = e.getAsString();
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				key = "keepaspectratio=\"true\" ";
			}
			else if (key.equals("NO"))
			{
				key = "keepaspectratio=\"false\" ";
			}
			else
			{
				key = null;
			}
		}
		if ( key != null )
		{			
			s.append(key);									
		}
		key = null;
		// output font
		e = o.get("font");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			// The font key is replaced by its fontStyles value before writing; an unknown font
			// yields null, and no attribute is written.
			key = fontStyles.get(key);
			if ( key != null )
				s.append("fontstyle=\"" + key + "\" ");						
		}
		// output fontColor
		key = null;
		e = o.get("fontColor");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			// fontColor is placed inside argb(...) verbatim, in the same form as backgroundColor.
			s.append("foreground=\"argb(" + key + ")\" ");		
		}
		// output clipText
		key = null;
		// clipText writes clipchildren. writeClipChildControls, called later, can write the same
		// attribute from clipChildControls.
		e = o.get("clipText");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				s.append("clipchildren=\"true\" ");				
			}
			else if ( key.equals("NO"))
			{
				s.append("clipchildren=\"false\" ");
				
			}			
		}
		// output ellipsis
		key = null;
		e = o.get("ellipsis");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				s.append("ellipsis=\"allowed\" ");				
			}
			else if ( key.equals("NO"))
			{
				s.append("ellipsis=\"disallowed\" ");
			}			
		}
		// output leading
		key = null;
		e = o.get("leading");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			s.append("leading=\"" + key + "\" ");				
		}
		// output padding
		key = null;
		e = o.get("padding");
		if ( e != null )
		{
			key = e.getAsString(); 
		}
		if ( key != null )
		{			
			String[] frameArray = key.split(",");  // top,  right,  bottom,  left
			if ( frameArray != null && frameArray.length == 4 )
				s.append("padding=\"rect(" + frameArray[0] + "," + frameArray[1] + "," + frameArray[2] + "," + frameArray[3] +")\" ");
		}		
		// output wrap
		key = null;
		e = o.get("wrap");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				s.append("wrap=\"true\" ");				
			}
			else if ( key.equals("NO"))
			{
				s.append("wrap=\"false\" ");
			}			
		}
		// output justification
		key = null;
		e = o.get("justification");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("LEFT"))
			{
				s.append("justification=\"left\" ");				
			}
			else if ( key.equals("RIGHT"))
			{
				s.append("justification=\"right\" ");
			}
			else if ( key.equals("CENTER"))
			{
				s.append("justification=\"center\" ");
			}			
		}
		// output nextDown
		key = null;
		e = o.get("nextDown");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			s.append("nextdown=\"" + escapeXml(key) + "\" ");				
		}
		// output nextLeft
		key = null;
		e = o.get("nextLeft");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			s.append("nextleft=\"" + escapeXml(key) + "\" ");				
		}
		// output nextRight
		key = null;
		e = o.get("nextRight");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			s.append("nextright=\"" + escapeXml(key) + "\" ");				
		}
		// output nextUp
		key = null;
		e = o.get("nextUp");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			s.append("nextup=\"" + escapeXml(key) + "\" ");				
		}
		// output scrollbarOffset
		key = null;
		e = o.get("scrollbarOffset");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			s.append("scrollbaroffset=\"" + key + "\" ");				
		}
		// output maximumLines
		key = null;
		e = o.get("maximumLines");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			s.append("maxlines=\"" + key + "\" ");				
		}
		// output focusGlowImage, Color
		key = null;
		e = o.get("focusGlowImage");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = escapeXml(key);
			s.append("focusglow=\"image(" + key + ")\" ");			
		}
		else
		{
			e = o.get("focusGlowColor");
			if ( e != null )
			{				
				key = e.getAsString();				
			}
			if ( key != null )
			{		
				key = escapeXml(key);
				s.append("focusglow=\"argb(" + key + ")\" ");
			}
		}
		// output playSpeed using output tune commands
		key = null;
		// Play speeds map to signed step counts, for example REWIND2 gives data="-2", PAUSE gives
		// data="0" and FORWARD3 gives data="3". Unlisted values write nothing.
		e = o.get("playSpeed");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("REWIND4"))
			{
				s.append("data=\"-4\" ");
			}
			else if ( key.equals("REWIND3"))
			{
				s.append("data=\"-3\" ");
			}
			else if ( key.equals("REWIND2"))
			{
				s.append("data=\"-2\" ");
			}
			else if ( key.equals("REWIND1"))
			{
				s.append("data=\"-1\" ");
			}
			else if ( key.equals("PAUSE"))
			{
				s.append("data=\"0\" ");
			}
			else if ( key.equals("FORWARD1"))
			{
				s.append("data=\"1\" ");
			}
			else if ( key.equals("FORWARD2"))
			{
				s.append("data=\"2\" ");
			}
			else if ( key.equals("FORWARD3"))
			{
				s.append("data=\"3\" ");
			}
			else if ( key.equals("FORWARD4"))
			{
				s.append("data=\"4\" ");
			}							
		}
		// output showBusyIndicator
		key = null;
		e = o.get("showBusyIndicator");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				s.append("showbusyindicator=\"true\" ");				
			}
			else if ( key.equals("NO"))
			{
				s.append("showbusyindicator=\"false\" ");
			}			
		}
		// output pictureInPicture
		key = null;
		e = o.get("pictureInPicture");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				s.append("ispip=\"true\" ");				
			}			
		}
		// output channel
		key = null;
		String channel = null;
		// The attribute depends on the element type. Channel 5 gives tuneurl="tune:5" on UVEVideo,
		// videotuneurl on UVEVideoListItem and data on UVEActionTune. UVEActionNavigate gets
		// info:channel=5 only when localTimeWithDate is absent, because writeLocalTimeWithDate
		// writes the data attribute when both are present.
		e = o.get("channel");
		if ( e != null )
		{				
			channel = e.getAsString();			
		}
		if ( channel != null )
		{			
			e = o.get("type");
			key = e.getAsString();
			if (key.equals("UVEVideoListItem"))
			{
				s.append("videotuneurl=\"" + "tune:" + channel + "\" ");
			}
			else if (key.equals("UVEVideo"))
			{
				 s.append("tuneurl=\"" + "tune:" + channel + "\" ");
			}
			else if (key.equals("UVEActionTune"))
			{
				s.append("data=\"" + "tune:"+ channel + "\" ");
			}
			else if (key.equals("UVEActionNavigate") && o.get("localTimeWithDate") == null)
			{					
				s.append("data=\"" + "info:channel="+ channel + "\" ");
			}									
		}	
		// output callLetters
		key = null;
		String callLetters = null;
		e = o.get("callLetters");
		if ( e != null )
		{				
			callLetters = e.getAsString();			
		}
		if ( callLetters != null )
		{			
			// Call letters are escaped and wrapped in brackets, for example XYZ on UVEVideo gives
			// tuneurl="tune:[XYZ]". Unlike channel, navigate actions get nothing here.
			callLetters = escapeXml(callLetters);
			e = o.get("type");
			key = e.getAsString();
			if (key.equals("UVEVideoListItem"))
			{
				s.append("videotuneurl=\"" + "tune:[" + callLetters + "]\" ");
			}
			else if (key.equals("UVEVideo"))
			{
				 s.append("tuneurl=\"" + "tune:[" + callLetters + "]\" ");
			}
			else if (key.equals("UVEActionTune"))
			{
				s.append("data=\"" + "tune:["+ callLetters + "]\" ");
			}				
		}
		// output tuneURL
		writeTuneUrl(o, s);
		// output detune
		key = null;
		// detune YES writes the same tuneurl attribute as tuneURL would, with the fixed value
		// tune:-1; other values are ignored.
		e = o.get("detune");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				s.append("tuneurl=\"tune:-1\" ");				
			}			
		}
		// output seconds		
		key = null;
		// seconds is written verbatim as data, with no unit conversion or escaping.
		e = o.get("seconds");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "data=\"" + key + "\" ";
			s.append(key);			
		}
		// output detuneTheTarget
		key = null;
		// detuneTheTarget YES writes data="tune:-1"; the attribute name differs from detune, which
		// writes tuneurl.
		e = o.get("detuneTheTarget");
		if ( e != null )
		{				
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if (key.equals("YES"))
			{
				s.append("data=\"" + "tune:-1" + "\" ");			
			}			
		}
		// output visibleItemCount
		writeVisibleItemCount(o, s);
		// output arrowHorizontalOffset
		writeArrowHorizontalOffset(o, s);		
		// output arrowVerticalOffset
		writeArrowVerticalOffset(o, s);		
		// output flow
		writeFlow(o, s);		
		// output listCounterName
		writeListCounterName(o, s);
		// output focusAnimation		
		writeFocusAnimation(o, s);
		// output alwaysShowCounter
		writeAlwaysShowCounter(o, s);		
		// output clipChildControls
		writeClipChildControls(o, s);
		// output delayLoadChildren
		writeDelayLoadChildren(o, s);
		// output data
		writeData(o, s);
		// output source gadget list
		writeSourceGadgetNames(o, s);
		// output greaterThan
		writeGreaterThan(o, s);
		// output lessThan
		writeLessThan(o, s);
		// output equalTo
		writeEqualTo(o, s);		
		// output stringMatch
		writeStringMatch(o, s);
		// output stringNoMatch
		writeStringNoMatch(o, s);		
		// output url from URL
		writeUrl(o, s);
		// output navigationTarget
		writeNavigationTarget(o, s);
		// output localTime
		writeLocalTimeWithDate(o, s);
		// output requestMethodGet
		writeRequestMethodGet(o, s);		
		// output dataPath 
		writeDataPath(o, s);
		// output datasource binding
		writeDataBinding(o, s);
		// output templateName 
		writeTemplateName(o, s);
		// output valuePath
		writeValuePath(o, s);
		// output href
		writeHref(o, s);
		// output initialStartIndex
		writeInitialStartIndex(o, s);
		// output autoPurge
		writeAutoPurge(o, s);
		// output requestData
		writeRequestData(o, s);		
		// output autoLoad
		writeAutoLoad(o, s);		
		// output force
		writeForce(o, s);
		// output localDataSource
		writeLocalDataSource(o, s);
		// output methodGet
		writeMethodGet(o, s);
		// output focusBackground
		writeFocusBackground(o, s);
		// output focusForegroundColor
		writeFocusForegroundColor(o, s);
		// output pressedImage
		writePressed(o, s);
		// output pageLayout
		writePageLayout(o, s);
		// output blackBackground
		writeBlackBackground(o, s);
		// output defaultBackground
		writeDefaultBackground(o, s);
		// output detuneVideo
		writeDetuneVideo(o, s);		
		// output customEventName
		writeCustomEventName(o, s);
		// output actionToInvoke
		writeActionToInvoke(o, s);
		// output cancellationName
		writeCancellationKey(o, s);	
		// output millisecondsDelay
		writeMillisecondsDelay(o, s);
		// output prefetchAmount
		writePrefetchAmount(o, s);
		// output maximumCharacters
		writeMaximumCharacters(o, s);
		// output verticalAlignment
		writeVerticalAlignment(o, s);
		// output volume
		writeVolume(o, s);
		// output onSuccess
		writeOnSuccess(o, s);
		// output onFailure
		writeOnFailure(o, s);
		
		// reset handled-event flags for this element
		readyHandled = false; 
		// The flags are reset after the attributes and before child content, so each element
		// starts with no handled events. Recursion into child actions happens only after the
		// page's own default-event checks, so a child's reset cannot clear the page's flags before
		// they are read.
		errorHandled = false; 
		enterHandled = false; 
		
		e = o.get("type");
		// Re-reads type with a null check. Earlier uses of type in the name block assume it
		// exists.
		type = e != null? e.getAsString(): null;
		
		e = o.get("text");
		String text = e != null? e.getAsString(): null;
		
		e = o.get("actions");
		// getAsJsonArray on a present value that is not a JSON array throws Gson's
		// IllegalStateException, which propagates out of writeElement.
		JsonArray actions = e != null? e.getAsJsonArray(): null;
		
		e = o.get("animationContainers");
		JsonArray animations = e != null? e.getAsJsonArray(): null;
		
		e = o.get("animationSteps");
		JsonArray animationSteps = e != null? e.getAsJsonArray(): null;	
		
		e = o.get("mediaProfiles");
		JsonArray mediaProfiles = e != null? e.getAsJsonArray(): null;	
		
		e = o.get("gadgets");
		JsonArray gadgets = e != null? e.getAsJsonArray(): null;		
		
		e = o.get("listItemTemplates");
		JsonArray listItemTemplates = e != null? e.getAsJsonArray(): null;
		
		e = o.get("events");
		JsonArray eventHandlers = e != null? e.getAsJsonArray(): null;
		
		e = o.get("customEvents");
		// customEvents is a JSON object mapping each custom event name to the action name it
		// fires.
		JsonObject customEvents = e != null? e.getAsJsonObject(): null;
		
		e = o.get("useTimeout");
		String useTimeoutValue = e != null? e.getAsString(): null;
		
		e = o.get("disableScreensaver");
		String disableScreensaverValue = e != null? e.getAsString(): null;
		
		e = o.get("disableScreensaverTimeInterval");
		String screensaverInterval = e != null? e.getAsString(): null;
		// Falls back to the default interval value 600000 when disableScreensaverTimeInterval is
		// absent.
		screensaverInterval = screensaverInterval != null? screensaverInterval: "600000";
		
		
		// Only the exact string YES disables the screensaver; absent or any other value leaves it
		// enabled.
		boolean disableScreensaver = false;					
		if ( disableScreensaverValue != null )
		{
			if (disableScreensaverValue.equals("YES"))
				disableScreensaver = true;
		}
		
		
		// Unlike the screensaver flag, the timeout is on by default, and only an explicit value
		// other than YES, such as NO, turns it off.
		boolean useTimeout = false;
		
		if (useTimeoutValue == null)
			useTimeout = true;  // either 'yes' or null means generate timeout code
		else if  (useTimeoutValue.equals("YES"))
			useTimeout = true;
				
		// An element is self-closed when none of the nine child keys is present. The page extras
		// (timeout actions, exit panel) are written only in the else branch, so a page with no
		// child content gets none of them.
		if ( text == null && mediaProfiles == null && actions == null && animations == null && animationSteps == null && gadgets == null && customEvents == null && listItemTemplates == null && eventHandlers == null )
		{
     		s.append("/>");
		}
		else    // child content exists
		{			
			s.append(">");
			// Text content is escaped as element content before any child elements are written.
			if ( text != null )
				s.append(escapeXml(text)); 

			// media profiles
			if (mediaProfiles != null ) {
				// Each profile is written by writeMediaProfile inside one MediaProfiles wrapper,
				// in array order.
				s.append("<MediaProfiles>");
				for (JsonElement mp : mediaProfiles) 
					writeMediaProfile(mp.getAsJsonObject(), s);
				s.append("</MediaProfiles>");				
			}
			
			boolean elementIsPage = false;
			if (type != null && type.equals("UVEPage"))
				elementIsPage = true;
			
			// generate timeout code for page if no actions or events exist
			if (elementIsPage == true && actions == null && eventHandlers == null && customEvents == null )
			{
				// A page with no actions, events or custom events skips the general event branch
				// below. Its default ready, error and enter events and its helper actions are
				// therefore written here, inside their own Actions wrapper, which is opened only
				// if at least one feature is on.
				if (useTimeout == true || disableScreensaver == true)
					s.append("<Actions>");
				if (useTimeout == true)
				{
					writeReadyEvent(s);
					writeErrorEvent(s);
				}
				// With both features off this writes no Event, but it still sets enterHandled.
				writeScreensaverEnterEvent(disableScreensaver, useTimeout, s);
				if (elementIsPage == true)
				{
					// ScreensaverResetAction09272012 resets the screensaver and schedules a
					// timeout, keyed screensavertimer09272012, whose action is
					// ScreensaverResetAction09272012 itself. After screensaverInterval it fires
					// again, and it keeps repeating for as long as the timeout runs.
					if ( disableScreensaver == true )
						s.append("<Action name=\"ScreensaverResetAction09272012\"><Action type=\"screensaver\" data=\"reset\" /><Action type=\"timeout\" key=\"" + "screensavertimer09272012" + "\" delay=\"" + screensaverInterval + "\" action=\"ScreensaverResetAction09272012\" /></Action>");
				// Keep-alive chain. The default onready on KeepAliveDS06072012 fires
				// KeepAliveTimeout06072012, which after its delay runs RefreshKeepAliveDS06072012
				// to refresh the data source again. The default onerror fires
				// CompoundAction106072012, which shows ExitPanel06072012 and starts
				// TimerAction06072012. UpdateCounters06072012 compares LblTimer06072012's text
				// with 1, using ExitApp06072012 as the eq action and CountDown06072012 (add -1) as
				// the gt action, and then re-arms TimerAction06072013.
				if (useTimeout == true)
					s.append("<Action name=\"ExitApp06072012\" type=\"navigate\" data=\"tv\" /><Action name=\"KeepAliveTimeout06072012\" type=\"timeout\" delay=\"5000\" action=\"RefreshKeepAliveDS06072012\" /><Action name=\"RefreshKeepAliveDS06072012\" type=\"refresh\" target=\"KeepAliveDS06072012\" data=\"KeepAliveDS06072012.xml\" /><Action name=\"CompoundAction106072012\"><Action name=\"DSErrorShowPanel06072012\" type=\"show\" target=\"ExitPanel06072012\" /><Action name=\"TimerAction06072012\" type=\"timeout\" delay=\"1000\" action=\"UpdateCounters06072012\" /></Action><Action name=\"TimerAction06072013\" type=\"timeout\" delay=\"1000\" action=\"UpdateCounters06072012\" /><Action name=\"CountDown06072012\" type=\"add\" target=\"LblTimer06072012\" data=\"-1\" path=\"text\" /><Action name=\"UpdateCounters06072012\"><Action  type=\"conditional\" data=\"1\" source=\"LblTimer06072012\" path=\"text\" eq=\"ExitApp06072012\" gt=\"CountDown06072012\" /><Action  type=\"invoke\" data=\"TimerAction06072013\" /></Action>");
				}			
				if (useTimeout == true || disableScreensaver == true)
					s.append("</Actions>");
			}
			
			// General branch for elements with events, custom events or actions. It writes events
			// first, then custom events, then child actions, then page helper actions.
			if ( actions != null || eventHandlers != null || customEvents != null )
			{
				
				boolean isContainer = false;
				boolean addActions = false;
				
				// Marks children of a UVEActionContainer so that their name attribute is
				// suppressed in the recursive calls.
				if (type.equals("UVEActionContainer") )
					isContainer = true;
				
				
				// Only id-carrying element types get an Actions wrapper. Action types, including
				// containers, have their child actions nested directly inside their own Action
				// element.
				if (idElementTags.containsKey(type))
				{
					addActions = true;
					s.append("<Actions>");					
				}
				
				// handle events here
				if ( eventHandlers != null )
				{
					// writeEventHandlers also adds the page's default ready, error and enter
					// events after the translated ones, so this branch and the else branch below
					// are the two paths by which a page gets them.
					writeEventHandlers(eventHandlers, disableScreensaver, useTimeout, elementIsPage, s);
				}
				else if (elementIsPage == true)
				{
					// A page with actions or custom events but no events reaches this point. The
					// handled flags are false here because they were just reset and no translator
					// ran, so the defaults are written whenever their feature is on.
					if ( useTimeout == true && readyHandled == false)
					{
						writeReadyEvent(s);						
					}
					if ( useTimeout == true && errorHandled == false)
					{
						writeErrorEvent(s);						
					}					
					if ( enterHandled == false) 
					{
						writeScreensaverEnterEvent(disableScreensaver, useTimeout, s);						
					}					
				}
				
				// handle custom events here
				if ( customEvents != null )
				{
					// Custom events come after the standard events and before the child actions,
					// inside the same wrapper when one was opened.
					writeCustomEvents(customEvents, s);
				}
				
				// Children are written after the event checks above, because each recursive call
				// resets the handled flags.
				if ( actions != null )
					for (JsonElement action : actions) 
					writeElement(action.getAsJsonObject(), s, false, isContainer);
				
				// The page's screensaver and keep-alive helper actions follow the user's actions
				// inside the same wrapper, so the Event elements written above can refer to them
				// by name.
				if (elementIsPage == true)
				{
		          	if (disableScreensaver)
		          		s.append("<Action name=\"ScreensaverResetAction09272012\"><Action type=\"screensaver\" data=\"reset\" /><Action type=\"timeout\" key=\"" + "screensavertimer09272012" + "\" delay=\"" + screensaverInterval + "\" action=\"ScreensaverResetAction09272012\" /></Action>");
		          	if (useTimeout == true)
			          	s.append("<Action name=\"ExitApp06072012\" type=\"navigate\" data=\"tv\" /><Action name=\"KeepAliveTimeout06072012\" type=\"timeout\" delay=\"5000\" action=\"RefreshKeepAliveDS06072012\" /><Action name=\"RefreshKeepAliveDS06072012\" type=\"refresh\" target=\"KeepAliveDS06072012\" data=\"KeepAliveDS06072012.xml\" /><Action name=\"CompoundAction106072012\"><Action name=\"DSErrorShowPanel06072012\" type=\"show\" target=\"ExitPanel06072012\" /><Action name=\"TimerAction06072012\" type=\"timeout\" delay=\"1000\" action=\"UpdateCounters06072012\" /></Action><Action name=\"TimerAction06072013\" type=\"timeout\" delay=\"1000\" action=\"UpdateCounters06072012\" /><Action name=\"CountDown06072012\" type=\"add\" target=\"LblTimer06072012\" data=\"-1\" path=\"text\" /><Action name=\"UpdateCounters06072012\"><Action  type=\"conditional\" data=\"1\" source=\"LblTimer06072012\" path=\"text\" eq=\"ExitApp06072012\" gt=\"CountDown06072012\" /><Action  type=\"invoke\" data=\"TimerAction06072013\" /></Action>");
				}				
				if (addActions == true)
					s.append("</Actions>");
			}
			if ( animations != null )
			{
				// Animation containers get an Animations wrapper; each entry is written
				// recursively with no name suppression.
				s.append("<Animations>");
				for (JsonElement anim : animations) 
					writeElement(anim.getAsJsonObject(), s, false, false);
				s.append("</Animations>");
			}
			// Animation steps in MRML, not UVE
			if ( animationSteps != null )
			{
				// Steps are written directly into the parent with no wrapper element.
				for (JsonElement step : animationSteps) 
					writeElement(step.getAsJsonObject(), s, false, false);
			}
			
			if ( gadgets != null )
			{
				int i, gadgetCount;
				gadgetCount = gadgets.size();				
				// Gadgets of a UVEList are written with gadgetInList true, so a gadget framed
				// "0,0,200,50" gets only width="200" height="50". Gadgets of any other parent keep
				// left and top.
				for (i = 0; i < gadgetCount; i++)  
				{
					if ( type.equals("UVEList") )					
						writeElement(gadgets.get(i).getAsJsonObject(), s, true, false);
					else
						writeElement(gadgets.get(i).getAsJsonObject(), s, false, false);
				}				
			}	
			
			if (listItemTemplates != null )
			{
				
				// List item templates are written after the gadgets, each as an ordinary element.
				for (JsonElement listItem : listItemTemplates) 
					writeElement(listItem.getAsJsonObject(), s, false, false);		
									
			}
			
			// auto-generated exit panel and keep-alive data source for pages using the timeout
			if ( type != null && elementIsPage == true && (useTimeoutValue == null || useTimeoutValue != null && useTimeoutValue.equals("YES")))
            {					
                // The exit panel is centred on the screen with integer division. With the defaults
                // of 470 by 30 on a 640 by 480 screen, the offsets are (640-470)/2 = 85 and
                // (480-30)/2 = 225.
                int xPanelOffset = 0;
                int yPanelOffset = 0;
				int panelWidth;
				int panelHeight;
				
				// Default panel size, used unless the screen is exactly 1280 wide.
				panelWidth = 470;
				panelHeight = 30;
                                    
				int screenX = 0;
                int screenY = 0;
                String style = "Reg18";  // default font/panel size
				                
                // Missing screenWidth or screenHeight leaves the value at 0, so that offset stays
                // 0 and the panel sits at the left or top edge.
                e = o.get("screenWidth");
				if ( e != null )
					screenX = e.getAsInt();				
                e = o.get("screenHeight");
				if ( e != null )
					screenY = e.getAsInt();
				
				// For a 1280 by 720 screen, the panel becomes 710 by 70 with font Reg26, giving
				// offsets (1280-710)/2 = 285 and (720-70)/2 = 325.
				if ( screenX == 1280)				
				{
					panelWidth = 710;
					panelHeight = 70;
					style = "Reg26";  // larger font/panel size for 1280-wide screens
				}
				
				// The panel starts hidden and is shown only by DSErrorShowPanel06072012.
				// LblTimer06072012 starts at text 5, which the CountDown action decrements each
				// time UpdateCounters runs. The DataSource has autoload false, so it loads only
				// when RefreshKeepAliveDS06072012 refreshes it.
				if (useTimeout == true)
				{
	                if (screenX > panelWidth)
	                    xPanelOffset = (screenX - panelWidth)/2;
	
	                if (screenY > panelHeight)
	                    yPanelOffset = (screenY - panelHeight)/2;
	
	                // Add exit panel and data source xml elements
	                s.append("<Panel id=\"ExitPanel06072012\" autoflow=\"horizontal\" background=\"argb(255,0,0,255)\" left=\"" + xPanelOffset + "\" top=\"" + yPanelOffset + "\" height=\"" + panelHeight + "\" width=\"" + panelWidth + "\" visible=\"false\"><Text id=\"LblConnectionStatusA06072012\" fontstyle=\"" + style + "\">Lost connection with the device. The app will exit in</Text><Text id=\"LblTimer06072012\" margin=\"rect(5,0,5,0)\" fontstyle=\"" + style + "\">5</Text><Text id=\"LblText06072012\" fontstyle=\"" + style + "\">seconds.</Text></Panel>" + 
										"<!-- Remote XML Data Source --><DataSource id=\"KeepAliveDS06072012\" autoload=\"false\" />");				
				}
            }	

			// The close tag is written only on this path, because self-closed elements already
			// ended with "/>".
			s.append("</");
			writeCloseTag(o, s);			
			s.append(">");
		}
		// Each nested call also builds a full string of the shared builder; only the outermost
		// caller's value covers the whole document.
		return s.toString();
	}
	
	/**
	 * Dispatches each JSON event entry to its translator by its type string, then adds the page
	 * defaults for any ready, error or enter event the translators did not mark as handled.
	 */
	private void writeEventHandlers(JsonArray eventHandlers, boolean disableScreensaver, boolean useTimeout, boolean elementIsPage, StringBuilder s)
	{
		Method method;
		// Must be assigned before the loop, because translateOnReady and translateOnError read it
		// while they run.
		keepAlivePage = elementIsPage && useTimeout;
	    
		try 
	    {
	        for (JsonElement entry : eventHandlers) 
	        {
	        	JsonObject event;
	        	 
	        	event = entry.getAsJsonObject();
	        	String type = event.get("type").getAsString();
	        	// onEnter needs the two feature flags, so it is invoked with four arguments
	        	// instead of two.
	        	if ( type.equals("onEnter") )
	        	{
	        		method = eventTranslators.get(type);
	        		method.invoke(this, event, disableScreensaver, useTimeout, s);
	        		continue;
	        	}
	        	
	            // An unknown type yields a null Method, and invoking it throws. The catch below
	            // ends the loop, so any entries after it in the array are not written.
	            method = eventTranslators.get(type);
	            method.invoke(this, event, s);
	            
	        }
	    } 
	    catch (Exception x) 
	    {
	        // Reflection failures, including exceptions wrapped by Method.invoke, are only printed
	        // to standard output; the conversion continues with the page defaults.
	        System.out.println(x.toString());
	    }			
		
		// Defaults run after all translators so that a user-supplied onready, onerror or onenter
		// suppresses the matching default.
		if (elementIsPage == true )
		{
			if ( useTimeout == true )
			{
				if ( readyHandled == false)
				{
					writeReadyEvent(s);					
				}
				if ( errorHandled == false)
				{
					writeErrorEvent(s);					
				}
			}
			if ( enterHandled == false)	
			{	// no onEnter, so write the default one
				writeScreensaverEnterEvent(disableScreensaver, useTimeout, s);								
			}			
		}
	}

	/**
	 * Writes actionToInvoke as an escaped action attribute, the same attribute name the generated
	 * timeout actions use.
	 */
	private static void writeActionToInvoke(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key;
		key = null;
		e = o.get("actionToInvoke");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "action=\"" + escapeXml(key) + "\" ";
			s.append(key);	
		}
	}

	/**
	 * Standard YES/NO mapping to alwaysshowcounter; any other string writes nothing.
	 */
	private static void writeAlwaysShowCounter(JsonObject o, StringBuilder s) 
	{
				
		JsonElement e;
		String key;
		key = null;
		e = o.get("alwaysShowCounter");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null ) {
			if ( key.equals("YES"))
				key = "alwaysshowcounter=\"true\" ";
			else if ( key.equals("NO"))
				key = "alwaysshowcounter=\"false\" ";
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
	}
	
	/**
	 * Offsets are copied verbatim into arrowhoffset, without validation or escaping.
	 */
	private static void writeArrowHorizontalOffset(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String num = null;
		e = o.get("arrowHorizontalOffset");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
			num = "arrowhoffset=\"" + num + "\" ";
		if ( num != null )
			s.append(num);
	}
	
	/**
	 * Vertical counterpart of writeArrowHorizontalOffset, written as arrowvoffset.
	 */
	private static void writeArrowVerticalOffset(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String num = null;
		e = o.get("arrowVerticalOffset");
		if ( e != null )
		{			
			num = e.getAsString();			
		}
		if ( num != null )
			num = "arrowvoffset=\"" + num + "\" ";
		if ( num != null )
			s.append(num);
	}
	
	/**
	 * Only NO produces output (autoload="false"); YES and other values write nothing.
	 */
	private static void writeAutoLoad(JsonObject o, StringBuilder s)
	{		
		JsonElement e;
		String key;
		key = null;
		e = o.get("autoLoad");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{
			if ( key.equals("NO"))
				key = "autoload=\"false\" ";
			else
				key = null;
		}
		
		if ( key != null )
			s.append(key);
	}

	/**
	 * Both YES and NO are written explicitly; other values are dropped.
	 */
	private static void writeAutoPurge(JsonObject o, StringBuilder s)
	{		
		JsonElement e;
		String key;
		key = null;
		e = o.get("autoPurge");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{
			if ( key.equals("YES"))
				key = "autopurge=\"true\" ";
			else if ( key.equals("NO"))
				key = "autopurge=\"false\" ";
			else
				key = null;
		}
		
		if ( key != null )
			s.append(key);
	}
	
	/**
	 * YES selects Default_Background.xml and NO selects Background_Video.xml as the
	 * backgroundcontent document.
	 */
	private static void writeBlackBackground(JsonObject o, StringBuilder s) 
	{
		JsonElement e = null;
		String key = null;
		e = o.get("blackBackground");
		if ( e != null )
			key = e.getAsString();
		if ( key != null )
		{			
		if ( key.equals("YES"))
				key = "backgroundcontent=\"Default_Background.xml\" ";
		else if ( key.equals("NO"))
				key = "backgroundcontent=\"Background_Video.xml\" ";
		else
			key = null;
		}
		if ( key != null )
			s.append(key);				
	}

	/**
	 * Complements writeBlackBackground: a page with no blackBackground key gets
	 * Default_Background.xml. Only one of the two methods writes backgroundcontent for a given
	 * page.
	 */
	private static void writeDefaultBackground(JsonObject o, StringBuilder s) 
	{
		JsonElement e = null;
		JsonElement typeElement = null;
		String key = null;
		String type = null;
		String blackBackground = null;
		typeElement = o.get("type");
		e = o.get("blackBackground");
		if ( e != null )
			blackBackground = e.getAsString();
		if ( typeElement != null )
			type = typeElement.getAsString();		
		
		if ( blackBackground == null && type.equals("UVEPage") )
			key = "backgroundcontent=\"Default_Background.xml\" ";
		if ( key != null )
			s.append(key);				
	}	

	/**
	 * cancellationName is written as the key attribute, the same attribute the generated
	 * screensaver timeout uses for its key.
	 */
	private static void writeCancellationKey(JsonObject o, StringBuilder s)
	{		
		JsonElement e;
		String key;
		key = null;
		e = o.get("cancellationName");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "key=\"" + escapeXml(key) + "\" ";
			s.append(key);	
		}
	}
	
	/**
	 * Only YES writes clipchildren="true"; NO and other values write nothing.
	 */
	private static void writeClipChildControls(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key;
		key = null;
		e = o.get("clipChildControls");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("YES"))
				key = "clipchildren=\"true\" ";			
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
	}
	
	/**
	 * Custom event names get the #urn: prefix, for example refresh gives event="#urn:refresh".
	 * This matches the Event type written by writeCustomEvents.
	 */
	private static void writeCustomEventName(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key;
		key = null;
		e = o.get("customEventName");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "event=\"#urn:" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	/**
	 * Each entry in the map becomes an Event whose type is the escaped name with the #urn: prefix
	 * and whose action is the escaped value. For example {"done":"ShowPanel"} gives <Event
	 * type="#urn:done" action="ShowPanel" /> followed by a space.
	 */
	private void writeCustomEvents(JsonObject customEvents, StringBuilder sb) 
	{

		if (customEvents != null) {
			JsonElement action;
			String eventName;
			for (Map.Entry<String, JsonElement> entry : customEvents.entrySet()) 
			{
				eventName = entry.getKey();
				action = entry.getValue();
				if (action != null) 
				{
					String actionText = action.getAsString();
					actionText = escapeXml(actionText);
					sb.append("<Event type=\"#urn:" + escapeXml(eventName) + "\" action=\"" + actionText + "\" /> ");
				}
			}
		}
	}	
	
	/**
	 * Writes the generic data key escaped; this is one of several data attributes an element can
	 * receive.
	 */
	private static void writeData(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key;
		key = null;
		e = o.get("data");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "data=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}
	}
	
	/**
	 * A plain datapath is written only when there is no datasource. With both keys present,
	 * writeDataBinding writes a combined binding instead.
	 */
	private static void writeDataPath(JsonObject o, StringBuilder s)
	{
		JsonElement e;
		String key;
		String dataSource;
		key = null;
		dataSource = null;
		e = o.get("datasource");
		if ( e != null )
		{			
			dataSource = e.getAsString();			
		}
		e = o.get("datapath");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( dataSource == null && key != null )
		{			
			key = "datapath=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}
	}
	
	/**
	 * datasource DS1 with datapath items gives datasource="{Binding Source=DS1,Path=items}".
	 * Nothing is written unless both keys are present.
	 */
	private void writeDataBinding(JsonObject o, StringBuilder s) 
	{		
		JsonElement e;
		String key;
		String dataPath;
		dataPath = null;
		key = null;
		e = o.get("datasource");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		e = o.get("datapath");
		if ( e != null )
		{			
			dataPath = e.getAsString();			
		}
		if ( key != null && dataPath != null )
		{
			key = escapeXml(key);
			s.append("datasource=\"{Binding Source=" + key + ",Path=" + dataPath + "}\" ");
		}
	}
	
	/**
	 * Only YES writes delayloadchildren="true".
	 */
	private static void writeDelayLoadChildren(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key;
		key = null;
		e = o.get("delayLoadChildren");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("YES"))
				key = "delayloadchildren=\"true\" ";			
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
	}
	
	/**
	 * Only YES writes avhints="detune".
	 */
	private static void writeDetuneVideo(JsonObject o, StringBuilder s)
	{
		JsonElement e;
		String key = null;
		e = o.get("detuneVideo");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("YES"))
				key = "avhints=\"detune\" ";			
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
	}
	
	/**
	 * equalTo, greaterThan, lessThan, stringMatch and stringNoMatch write the eq, gt, lt, match
	 * and nomatch attributes of conditional actions. Each value is escaped.
	 */
	private static void writeEqualTo(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("equalTo");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "eq=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}
	}
	
	/**
	 * Panels get only autoflow. Other elements also get scroll arrow images and arrow sizes
	 * matching the direction, for example VERTICAL adds the down and up arrow URLs with 10 by 10
	 * arrows.
	 */
	private void writeFlow(JsonObject o, StringBuilder s) 
	{		
		JsonElement e;
		String key = null;
		JsonElement itemType;
		String flowKey = null;
		itemType = o.get("type");
		e = o.get("flow");
		if ( e != null )
			flowKey = e.getAsString();
		
		if (flowKey != null)
		{	
			flowKey = escapeXml(flowKey);		
			if (itemType.getAsString().equals("UVEPanel") )
			{
				if ( flowKey.equals("HORIZONTAL"))
					key = "autoflow=\"horizontal\"  ";
				else if ( flowKey.equals("VERTICAL"))
					key = "autoflow=\"vertical\" ";
			}
			else
			{
				if ( flowKey.equals("HORIZONTAL"))
					key = "autoflow=\"horizontal\" scrollrightarrowurl=\"file:///Arrow_Options_Right.png\" scrollleftarrowurl=\"file:///Arrow_Options_Left.png\" arrowheight=\"36\" arrowwidth=\"32\" ";
				else if ( flowKey.equals("VERTICAL"))
					key = "autoflow=\"vertical\" scrolldownarrowurl=\"file:///Arrow_Scroll_Down.png\" scrolluparrowurl=\"file:///Arrow_Scroll_up.png\" arrowheight=\"10\" arrowwidth=\"10\" ";
			}
		}
		if ( key != null )
			s.append(key);				
	}
	
	/**
	 * Writes the escaped focusAnimation name unchanged.
	 */
	private static void writeFocusAnimation(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("focusAnimation");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "focusanimation=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}
	}
	
	/**
	 * focusBackgroundImage takes precedence over focusBackgroundColor, in the same image(...) or
	 * argb(...) form as the main background.
	 */
	private void writeFocusBackground(JsonObject o, StringBuilder s) 
	{

		JsonElement e;
		String key = null;
		e = o.get("focusBackgroundImage");
		if ( e != null )
			key = e.getAsString();
		if ( key != null )
		{		
			key = escapeXml(key);
			s.append("focusbackground=\"image(" + key + ")\" ");
		}
		else
		{
			e = o.get("focusBackgroundColor");
			if ( e != null )
				key = e.getAsString();
			if ( key != null )
			{
				key = escapeXml(key);
				s.append("focusbackground=\"argb(" + key + ")\" ");
			}
		}
	}
	
	/**
	 * Writes the color inside argb(...); there is no image alternative for focus foreground.
	 */
	private void writeFocusForegroundColor(JsonObject o, StringBuilder s) 
	{		
		JsonElement e;
		String key = null;
		e = o.get("focusForegroundColor");
		if ( e != null )
			key = e.getAsString();
		if ( key != null )
		{			
			key = escapeXml(key);
			s.append("focusforeground=\"argb(" + key + ")\" ");			
		}
	}
	
	/**
	 * Only NO produces output (force="false"); YES is treated the same as an absent key.
	 */
	private static void writeForce(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("force");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("YES"))
				key = null;
			else if ( key.equals("NO"))
				key = "force=\"false\" ";			
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
		
	}
	
	private static void writeGreaterThan(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("greaterThan");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "gt=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	private void writeHref(JsonObject o, StringBuilder s) 
	{		
		JsonElement e;
		String key = null;
		String num = null;
		e = o.get("href");
		if ( e != null )
			key = e.getAsString();
		if ( num != null )
			key = num;
		if ( key != null )
		{		
			key = escapeXml(key);
			num = "href=\"" + key + "\" ";
		}
		if ( num != null )
			s.append(num);
	}		
	
	/**
	 * Copied verbatim into initialstartindex without escaping.
	 */
	private static void writeInitialStartIndex(JsonObject o, StringBuilder s) {
		JsonElement e;
		String key = null;
		e = o.get("initialStartIndex");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "initialstartindex=\"" + key + "\" ";
			s.append(key);				
		}		
	}
	
	private static void writeLessThan(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("lessThan");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "lt=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}
				
	}
	
	/**
	 * listCounterName is written as listcounterid, escaped.
	 */
	private static void writeListCounterName(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("listCounterName");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "listcounterid=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	/**
	 * Binds to the whole named source with Path=*, for example LocalDS gives datasource="{Binding
	 * Source=LocalDS,Path=*}".
	 */
	private void writeLocalDataSource(JsonObject o, StringBuilder s) 
	{
		
		JsonElement e;
		String key = null;
		e = o.get("localDataSource");
		if ( e != null )
			key = e.getAsString();
		if ( key != null )
		{						
			key = escapeXml(key);
			key = "datasource=\"{Binding Source=" + key + ",Path=*}\" ";
		}
		if ( key != null )
			s.append(key);
				
	}
	
	/**
	 * Writes navigation data combining the channel and a time. Each * in localTimeWithDate becomes
	 * T, so a value of the form A*B is written as ATB after time=.
	 */
	private static void writeLocalTimeWithDate(JsonObject o, StringBuilder s) {
		
		JsonElement channel = null;
		JsonElement e;
		String key = null;
		channel = o.get("channel");
		
		// only written when a channel is given
		if (channel != null)
		{			
			e = o.get("localTimeWithDate");
			if ( e != null )
			{			
				key = e.getAsString();			
			}
			if ( key != null )
			{				
				key = key.replace("*", "T");
				// The ampersand is written pre-escaped as &amp; because this string is not passed
				// through escapeXml.
				key = "data=\"info:channel=" + channel.getAsString() + "&amp;time=" + key + "\" ";
			}
		}
		if ( key != null )
		{			
			s.append(key);				
		}
	}
	
	/**
	 * Copied verbatim into maxchars.
	 */
	private static void writeMaximumCharacters(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("maximumCharacters");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "maxchars=\"" + key + "\" ";
			s.append(key);				
		}		
	}
	
	/**
	 * YES gives method="GET" and NO gives method="POST"; compare writeRequestMethodGet, which
	 * writes requestmethod.
	 */
	private static void writeMethodGet(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("methodGet");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("YES"))
				key = "method=\"GET\" ";
			else if ( key.equals("NO"))
				key = "method=\"POST\" ";			
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
		
	}
	
	/**
	 * Copied verbatim into delay; this attribute is also used by the generated timeout actions.
	 */
	private static void writeMillisecondsDelay(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("millisecondsDelay");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "delay=\"" + key + "\" ";
			s.append(key);				
		}
		
	}
	
	/**
	 * Maps each navigation target keyword to a lowercase data value, for example SEARCHVOD gives
	 * data="search:vod". SEARCHCALLLETTERS includes a space. Unlisted keywords write nothing.
	 */
	private static void writeNavigationTarget(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("navigationTarget");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("BACK"))
				key = "data=\"back\" ";
			else if ( key.equals("DVR"))
				key = "data=\"dvr\" ";
			else if ( key.equals("FAVORITES"))
				key = "data=\"favorites\" ";
			else if ( key.equals("GUIDE"))
				key = "data=\"guide\" ";
			else if ( key.equals("MENU"))
				key = "data=\"menu\" ";
			else if ( key.equals("SEARCH"))
				key = "data=\"search\" ";
			else if ( key.equals("SEARCHTITLE"))
				key = "data=\"search:title\" ";
			else if ( key.equals("SEARCHVOD"))
				key = "data=\"search:vod\" ";
			else if ( key.equals("SEARCHPEOPLE"))
				key = "data=\"search:people\" ";
			else if ( key.equals("SEARCHPROGRAMID"))
				key = "data=\"search:programid\" ";
			else if ( key.equals("SEARCHCALLLETTERS"))
				key = "data=\"search:call letters\" ";
			else if ( key.equals("SETTINGS"))
				key = "data=\"settings\" ";
			else if ( key.equals("TV"))
				key = "data=\"tv\" ";
			else if ( key.equals("VOD"))
				key = "data=\"vod\" ";
			else
				key = null;

		}
		if ( key != null )
			s.append(key);
	}
	
	/**
	 * Generic translator pattern, repeated by most translateOn* methods. The actions are joined
	 * with spaces, and scope, when present, becomes the Event target. For example actions
	 * ["A","B"] with scope Btn gives <Event type="onblur" action="A B" target="Btn" />. With no
	 * actions, writeEvent writes nothing.
	 */
	private void translateOnBlur(JsonObject jsonObject, StringBuilder MRMLString)
	{
		String type = "onblur";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	/**
	 * Same pattern as translateOnBlur with type onclick; it sets no handled flag.
	 */
	private void translateOnClick(JsonObject jsonObject, StringBuilder MRMLString)
	{
		String type = "onclick";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	/**
	 * Prefixes the user's actions with the helper actions of whichever features are on. With both
	 * the timeout and the screensaver on, actions ["Go"] give "KeepAliveTimeout06072012
	 * ScreensaverResetAction09272012 Go".
	 */
	private void translateOnEnter(JsonObject jsonObject, boolean disableScreensaver, boolean useTimeout, StringBuilder MRMLString)
	{
		enterHandled = true; 
		
		String type = "onenter";
		String action = null;
		
		JsonArray actions = jsonObject.getAsJsonArray("actions");
		if (actions != null)
			action = joinValues(actions);
		
		// enterHandled is already set, so an onEnter entry without actions still suppresses the
		// default onenter Event for the page.
		if (action == null || MRMLString == null)
			return;
		
		JsonElement e;
		String target = null;
		
		e = jsonObject.get("scope");
		if ( e != null )
			target = e.getAsString();
	
		if (useTimeout == false && disableScreensaver == false)
		{
			if (target == null)
				writeEvent(type, action, MRMLString);
			else
				writeEventWithTarget(type, action, target, MRMLString);
		}		
		else if (useTimeout == false && disableScreensaver == true)
		{
			if (target == null)
				writeEvent(type, "ScreensaverResetAction09272012 " + action, MRMLString);
			else 
				writeEventWithTarget(type, "ScreensaverResetAction09272012 " + action, target, MRMLString);
		}
		else if (useTimeout == true && disableScreensaver == false) // generate timeout code
		{
			if (target == null)
				writeEvent(type, "KeepAliveTimeout06072012 " + action, MRMLString);
			else 
				writeEventWithTarget(type, "KeepAliveTimeout06072012 " + action, target, MRMLString);			
		}
		else if (useTimeout == true && disableScreensaver == true) // generate timeout code, screensaver
		{
			if (target == null)
				writeEvent(type, "KeepAliveTimeout06072012 ScreensaverResetAction09272012 " + action, MRMLString);
			else 
				writeEventWithTarget(type, "KeepAliveTimeout06072012 ScreensaverResetAction09272012 " + action, target, MRMLString);			
		}		
	}
	
	/**
	 * Writes the default onenter for a page when no user onEnter was translated. It sets
	 * enterHandled first, so a second call from the other page path is skipped.
	 */
	private void writeScreensaverEnterEvent(boolean disableScreensaver, boolean useTimeout, StringBuilder s)
	{		
		enterHandled = true; 
		
		// write out default onEnter
		String type = "onenter";
		
		// With both features off there is nothing to start on entry, so no Event is written.
		if (s == null || (useTimeout == false && disableScreensaver == false))
			return;
					
		if (useTimeout == false && disableScreensaver == true)
		{
			writeEvent(type, "ScreensaverResetAction09272012", s);
		}
		else if (useTimeout == true && disableScreensaver == false) // generate timeout code
		{
			writeEvent(type, "KeepAliveTimeout06072012", s);			
		}
		else if (useTimeout == true && disableScreensaver == true) // generate timeout code, screensaver
		{
			writeEvent(type, "KeepAliveTimeout06072012 ScreensaverResetAction09272012", s);			
		}		
	}
	
	/**
	 * On a keep-alive page this writes two Events: the keep-alive error handler on
	 * KeepAliveDS06072012, which prepends CompoundAction106072012 to the user's actions, and the
	 * user's own onerror.
	 */
	private void translateOnError(JsonObject jsonObject, StringBuilder MRMLString)
	{
		errorHandled = true; 
		
		String type = "onerror";
		String action = null;
		
		JsonArray actions = jsonObject.getAsJsonArray("actions");
		if (actions != null)
			action = joinValues(actions);
		
		JsonElement scope;
		String target = null;
		
		scope = jsonObject.get("scope");
		
		if ( scope != null )
			target = scope.getAsString();
		
		if (keepAlivePage) // add keep-alive error handling to page
		{
			writeEventWithTarget(type, "CompoundAction106072012 " + action, "KeepAliveDS06072012", MRMLString);
			
			if (target == null)
				writeEvent(type, action, MRMLString);
			else
				writeEventWithTarget(type, action, target, MRMLString);
		}
		else
		{
			if (!keepAlivePage)
			{			
				if (target == null)
					writeEvent(type, action, MRMLString);
				else
					writeEventWithTarget(type, action, target, MRMLString);
			}
		}
	}
	
	/**
	 * Writes only the keep-alive error handler, targeted at KeepAliveDS06072012, which starts the
	 * exit countdown.
	 */
	private void writeErrorEvent(StringBuilder s)
	{		
		errorHandled = true; 
		
		// write out default error
		String type = "onerror";
					
		writeEventWithTarget(type, "CompoundAction106072012", "KeepAliveDS06072012", s);
			
	}	
	
	/**
	 * Same pattern as translateOnBlur with type onfocus.
	 */
	private void translateOnFocus(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onfocus";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	/**
	 * The "actions" value here is an object keyed by key name rather than an array. For example
	 * {"OK":["A","B"]} gives type onkey:OK with action "A B".
	 */
	private void translateOnKey(JsonObject jsonObject, StringBuilder MRMLString)
	{
		String action = null;
		String keyName = null;
		
		JsonObject singleKeyDictionary = jsonObject.getAsJsonObject("actions");
		if (singleKeyDictionary != null)
		{
			// The loop keeps only the last entry, so an object with several keys produces a single
			// Event for the last key.
			for (Map.Entry<String, JsonElement> entry : singleKeyDictionary.entrySet()) 
			{
				keyName = entry.getKey();
				action = joinValues(entry.getValue().getAsJsonArray());
			}					
			String type = "onkey:" + keyName;
			
			JsonElement e =  jsonObject.get("scope");
			if (e == null)
				writeEvent(type, action, MRMLString);
			else
				writeEventWithTarget(type, action, e.getAsString(), MRMLString);			
		}
	}
	
	/**
	 * Same pattern as translateOnBlur with type onleave.
	 */
	private void translateOnLeave(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onleave";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	/**
	 * Media translators share the same pattern and differ only in the Event type string, here
	 * onmediaplay.
	 */
	private void translateOnMediaPlay(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onmediaplay";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	private void translateOnMediaEnd(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onmediaend";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	private void translateOnMediaStart(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onmediastart";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	private void translateOnMediaError(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onmediaerror";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	private void translateOnMediaClipBegin(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onmediaclipbegin";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	private void translateOnMediaClipEnd(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onmediaclipend";
		String action = null;
	
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	private void translateOnMediaItemEnd(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onmediaitemend";
		String action = null;
	
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	/**
	 * Mirrors translateOnError. On a keep-alive page it adds an onready on KeepAliveDS06072012
	 * that runs KeepAliveTimeout06072012 before the user's actions, and then writes the user's own
	 * onready.
	 */
	private void translateOnReady(JsonObject jsonObject, StringBuilder MRMLString)
	{		
		readyHandled = true; 
		
		String type = "onready";
		String action = null;
		
		JsonArray actions = jsonObject.getAsJsonArray("actions");
		if (actions != null)
			action = joinValues(actions);
		
		JsonElement scope;
		String target = null;
		
		scope = jsonObject.get("scope");
		
		if ( scope != null )
			target = scope.getAsString();
		
		if (keepAlivePage) // add ready to page
		{
			writeEventWithTarget(type, "KeepAliveTimeout06072012 " + action, "KeepAliveDS06072012", MRMLString);
			
			if (target == null)
				writeEvent(type, action, MRMLString);
			else
				writeEventWithTarget(type, action, target, MRMLString);
		}
		else
		{
			if (!keepAlivePage)
			{			
				if (target == null)
					writeEvent(type, action, MRMLString);
				else
					writeEventWithTarget(type, action, target, MRMLString);
			}
		}
		
	}
	
	/**
	 * Default onready that starts the keep-alive timeout when the data source becomes ready.
	 */
	private void writeReadyEvent(StringBuilder s)
	{		
		readyHandled = true; 
		
		// write out default ready
		String type = "onready";
					
		writeEventWithTarget(type, "KeepAliveTimeout06072012", "KeepAliveDS06072012", s);
			
	}
	
	/**
	 * Same pattern as translateOnBlur with type onreturn.
	 */
	private void translateOnReturn(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onreturn";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	/**
	 * Same pattern as translateOnBlur with type onsleep.
	 */
	private void translateOnSleep(JsonObject jsonObject, StringBuilder MRMLString)
	{
		
		String type = "onsleep";
		String action = null;
		
		JsonArray actionsArray = jsonObject.getAsJsonArray("actions");
		if (actionsArray != null)
			action = joinValues(actionsArray);
		
		JsonElement e =  jsonObject.get("scope");
		if (e == null)
			writeEvent(type, action, MRMLString);
		else
			writeEventWithTarget(type, action, e.getAsString(), MRMLString);
	}
	
	/**
	 * onFailure and onSuccess write escaped action names into onfailure and onsuccess.
	 */
	private static void writeOnFailure(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("onFailure");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "onfailure=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	private static void writeOnSuccess(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("onSuccess");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "onsuccess=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	/**
	 * AUTOMATIC and unknown values write nothing; ABSOLUTE, NTSC and WIDESCREEN map to lowercase
	 * pagelayout values.
	 */
	private static void writePageLayout(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("pageDimensions");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("AUTOMATIC"))
				key = null;
			else if ( key.equals("ABSOLUTE"))
				key = "pagelayout=\"absolute\" ";
			else if ( key.equals("NTSC"))
				key = "pagelayout=\"ntsc\" ";
			else if ( key.equals("WIDESCREEN"))
				key = "pagelayout=\"widescreen\" ";
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
		
	}
	
	/**
	 * Copied verbatim into prefetchamount.
	 */
	private static void writePrefetchAmount(JsonObject o, StringBuilder s)
	{		
		JsonElement e;
		String key;
		key = null;
		e = o.get("prefetchAmount");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "prefetchamount=\"" + key + "\" ";
			s.append(key);				
		}		
	}
	
	/**
	 * pressedImage takes precedence over pressedColor, in the same image(...) or argb(...) form as
	 * the backgrounds.
	 */
	private void writePressed(JsonObject o, StringBuilder s) 
	{		
		JsonElement e;
		String key = null;
		e = o.get("pressedImage");
		if ( e != null )
			key = e.getAsString();
		if ( key != null )
		{		
			key = escapeXml(key);
			s.append("pressed=\"image(" + key + ")\" ");
		}
		else
		{
			e = o.get("pressedColor");
			if ( e != null )
				key = e.getAsString();
			if ( key != null )
			{
				key = escapeXml(key);
				s.append("pressed=\"argb(" + key + ")\" ");
			}
		}		
	}
	
	/**
	 * Request data items are joined with spaces and then escaped as one requestdata value.
	 */
	private void writeRequestData(JsonObject o, StringBuilder s) 
	{		
		JsonArray array;
		String requestData = null;
		array = o.getAsJsonArray("requestData");
		if ( array != null )
			requestData = joinValues(array);		
		if ( requestData != null ) 
		{				
			requestData = "requestdata=\"" + escapeXml(requestData) + "\" ";
			s.append(requestData);
		}
	}
	
	/**
	 * YES gives requestmethod="GET" and NO gives requestmethod="POST"; other values are dropped.
	 */
	private static void writeRequestMethodGet(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("requestMethodGet");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("YES"))
				key = "requestmethod=\"GET\" ";
			else if ( key.equals("NO"))
				key = "requestmethod=\"POST\" ";			
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
		
	}
	
	/**
	 * Source gadget names are joined with spaces into one escaped source attribute, the same
	 * attribute conditional actions compare against.
	 */
	private void writeSourceGadgetNames(JsonObject o, StringBuilder s) 
	{		
		JsonArray array;
		String gadgetNames = null;
		array = o.getAsJsonArray("sourceGadgetNames");
		if ( array != null )
			gadgetNames = joinValues(array);		
		if ( gadgetNames != null )
		{								
			gadgetNames = escapeXml(gadgetNames);
			s.append("source=\"" + gadgetNames + "\" ");
		}
	}
	
	private static void writeStringMatch(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("stringMatch");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "match=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	private static void writeStringNoMatch(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("stringNoMatch");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "nomatch=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	/**
	 * Writes TemplateName with a capital T and N, unlike the lowercase attribute names elsewhere.
	 */
	private static void writeTemplateName(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("templateName");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "TemplateName=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	private void writeTuneUrl(JsonObject o, StringBuilder s) 
	{		
		JsonElement e;
		JsonElement type;
		String url = null;
		e = o.get("tuneURL"); 
		if ( e != null )
			url = e.getAsString();
		if ( url != null )
		{						
			url = escapeXml(url);
			String typeName;
			
			// pattern match on url prefix to see if we should prepend the local IP
			if ((url.toLowerCase(Locale.US).startsWith("http") == false) && (url.toLowerCase(Locale.US).startsWith("tune:") == false) && (url.toLowerCase(Locale.US).startsWith("dvr:") == false) )
				url = "http://" + getLocalIpAddress() + ":" + Integer.toString(HostModeWebServer.httpPort) + "/" + url;
	
			type = o.get("type");
			typeName = type.getAsString();
			// Video list items use videotuneurl; every other type, including actions, gets
			// tuneurl.
			if (typeName.equals("UVEVideoListItem"))
			{
				url = "videotuneurl=\"" + url + "\" ";
			}
			else
			{
				url = "tuneurl=\"" + url + "\" ";
			}
		}
		if ( url != null )
			s.append(url);
	}
	
	/**
	 * The attribute for URL depends on the type: uri for data sources, url for submit actions and
	 * data for navigate actions. Other types drop it.
	 */
	private void writeUrl(JsonObject o, StringBuilder s) 
	{		
		JsonElement e;
		JsonElement type;
		String url = null;
		e = o.get("URL");
		if ( e != null )
			url = e.getAsString();
		if ( url != null )
		{						
			url = escapeXml(url);
			String typeName;
			type = o.get("type");
			typeName = type.getAsString();
			if (typeName.equals("UVEDataSource"))
			{
				url = "uri=\"" + url + "\" " ;
			}
			else if (typeName.equals("UVELocalDataSource"))
			{
				url = "https://" + getLocalIpAddress() + ":" + Integer.toString(HostModeWebServer.httpsPort) + "/" + url;
				url = "uri=\"" + url + "\" ";
			}
			else if (typeName.equals("UVEActionSubmit"))
			{
				url = "url=\"" + url + "\" " ;
			}
			else if (typeName.equals("UVEActionNavigate"))
			{
				url = "data=\"" + url + "\" " ;
			}
			else
			{
				url = null;
			}
		}
		if ( url != null )
			s.append(url);
	}
	
	/**
	 * Writes the escaped valuePath into valuepath.
	 */
	private static void writeValuePath(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("valuePath");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "valuepath=\"" + escapeXml(key) + "\" ";
			s.append(key);				
		}		
	}
	
	/**
	 * Vertical alignment is written as the layout attribute with lowercase values TOP, BOTTOM or
	 * CENTER; other values are dropped.
	 */
	private static void writeVerticalAlignment(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("verticalAlignment");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("TOP"))
				key = "layout=\"top\" ";
			else if ( key.equals("BOTTOM"))
				key = "layout=\"bottom\" ";
			else if ( key.equals("CENTER"))
				key = "layout=\"center\" ";			
			else
				key = null;
		}
		if ( key != null )
			s.append(key);		
	}
	
	/**
	 * Returns a copy of text in which markup characters are replaced through xmlEscapes and every
	 * character above 127 becomes a four-digit uppercase hex reference. The builder starts at
	 * twice the input length because the output grows when characters are escaped.
	 */
	private static String escapeXml(String text) 
    {
		/*
        escape character entities
            & → &#x26;
            \" → &#x22;
            \' → &#x27;
            < → &#x3C;
            > → &#x3E;
        make all non-ASCII-7 characters into an escaped character entity
            Examples:
                \u00A9 → &#x00A9;
                \u2026 → &#x2026;
                \u24BB → &#x24BB;
        */

	        StringBuilder sb = new StringBuilder ( text.length() << 1 );
	        int charValueLen;
	        for (char character : text.toCharArray()) 
	        {
	            if (xmlEscapes.containsKey(character))
	            {
	                sb.append(xmlEscapes.get(character));
	            } 
	            else if (character >127) 
	            {
	                // The hex length decides the zero padding. Characters above 127 have at least
	                // two hex digits and a char has at most four, so the three cases cover them.
	                // For example U+0100 has hex "100", length 3, and is written as &#x0100;.
	                charValueLen = Integer.toHexString(character).length();
	                switch (charValueLen) 
	                {
	                    case 4:
	                        sb.append("&#x" + Integer.toHexString(character).toUpperCase(Locale.US) + ";");
	                        break;
	                    case 3:
	                        sb.append("&#x0" + Integer.toHexString(character).toUpperCase(Locale.US) + ";");
	                        break;
	                    case 2:
	                        sb.append("&#x00" + Integer.toHexString(character).toUpperCase(Locale.US) + ";");
	                        break;
	                }
	            } 
	            else 
	            {
	                sb.append(character);
	            }
	            
	        }
	        
	        return sb.toString();
	    }
	
	/**
	 * Appends the close-tag name for the element's type; a type with no entry adds nothing between
	 * the brackets.
	 */
	private static void writeCloseTag(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		e = o.get("type");
		String tag = null;
		tag = elementCloseTags.get(e.getAsString());
		if  (tag != null )
		{
			s.append(tag);	
		}	
	}
	
	/**
	 * Joins the string form of each array element with single spaces, for example ["A","B","C"]
	 * gives "A B C". The array must hold at least one element, because get(0) is read
	 * unconditionally.
	 */
	private static String joinValues(JsonArray ja)
    {
        StringBuilder s = new StringBuilder();
        s.append(ja.get(0).getAsString() ); 
        
        for (int i=1; i<ja.size();  i++)
        {
            s.append(" ");
            s.append(ja.get(i).getAsString());
        }
        return s.toString();
    }
	
	/**
	 * Writes nothing when action is null, so events without actions disappear from the output. The
	 * type is written as given; only the action is escaped.
	 */
	private void writeEvent(String type, String action, StringBuilder s)
	{
		if (type != null && action != null && s != null)
		{
			action = escapeXml(action);
			s.append("<Event type=\"" + type + "\" action=\"" + action + "\" />" );
		}
	}
	
	/**
	 * Same as writeEvent plus an escaped target attribute. The target is not checked for null
	 * before escaping.
	 */
	private void writeEventWithTarget(String type, String action, String target, StringBuilder s)
	{
		if (type != null && action != null && s != null)
		{
			action = escapeXml(action);
			s.append("<Event type=\"" + type + "\" action=\"" + action + "\" target=\"" + escapeXml(target) + "\" />" );
		}
	}
	
	/**
	 * Copied verbatim into numvisibleitems.
	 */
	private static void writeVisibleItemCount(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("visibleItemCount");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			key = "numvisibleitems=\"" + key + "\" ";
			s.append(key);				
		}
		
	}
	
	/**
	 * Maps volume commands to bracketed data values, for example VOLUMEUP gives
	 * data="[volume-up]"; unknown commands write nothing.
	 */
	private static void writeVolume(JsonObject o, StringBuilder s) {
		
		JsonElement e;
		String key = null;
		e = o.get("volume");
		if ( e != null )
		{			
			key = e.getAsString();			
		}
		if ( key != null )
		{			
			if ( key.equals("MUTE"))
				key = "data=\"[mute]\" ";
			else if ( key.equals("UNMUTE"))
				key = "data=\"[unmute]\" ";
			else if ( key.equals("VOLUMEUP"))
				key = "data=\"[volume-up]\" ";
			else if ( key.equals("VOLUMEDOWN"))
				key = "data=\"[volume-down]\" ";
			else
				key = null;
		}
		if ( key != null )
			s.append(key);
	}
	
	/**
	 * Reads the Wi-Fi IPv4 address through the application context held by uveManager.instance,
	 * and returns null if the WifiManager service is unavailable.
	 */
	private static String getLocalIpAddress()
    {
        String result;            
        result = null;
        final Context context = uveManager.instance.context;
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            int ip;
            WifiInfo info;
            info = wifiManager.getConnectionInfo();
            // getIpAddress returns the address as an int, and Formatter.formatIpAddress turns it
            // into dotted-quad text.
            ip = info.getIpAddress();
            result = Formatter.formatIpAddress(ip);
        }
        return result;
    }
    
    /**
     * Images use the same HTTP port as tune URLs; only local data sources use the HTTPS port.
     */
    private static String getVideoPort()
    {
        return Integer.toString(HostModeWebServer.httpPort);
    }
	
	/**
	 * Appends one MediaProfile element. Name and two boolean flags become attributes, and the
	 * capability flags become child elements holding 1 or 0. PIP and WMBitrate children are
	 * written only when their values fall in range. The output goes into sb.
	 */
	private static String writeMediaProfile(JsonObject mp, StringBuilder sb) 
	{
		JsonElement e;
		
		e = mp.get("name");
		String name = e != null? e.getAsString(): null;
		
		e = mp.get("liveHD");
		String liveHD = e != null? e.getAsString(): null;
		
		e = mp.get("liveSD");
		String liveSD = e != null? e.getAsString(): null;
		
		e = mp.get("vodHD");
		String vodHD = e != null? e.getAsString(): null;
		
		e = mp.get("vodSD");
		String vodSD = e != null? e.getAsString(): null;
		
		e = mp.get("dvrPlaybackHD");
		String dvrPlaybackHD = e != null? e.getAsString(): null;
		
		e = mp.get("dvrPlaybackSD");
		String dvrPlaybackSD = e != null? e.getAsString(): null;
		
		e = mp.get("dvrRecordHD");
		String dvrRecordHD = e != null? e.getAsString(): null;
		
		e = mp.get("dvrRecordSD");
		String dvrRecordSD = e != null? e.getAsString(): null;
		
		e = mp.get("numberOfPips");
		String numberOfPips = e != null? e.getAsString(): null;
		
		e = mp.get("wmBitrate");
		String wmBitrate = e != null? e.getAsString(): null;
		
		e = mp.get("useApplicationPriority");
		String useApplicationPriority = e != null? e.getAsString(): null;
		
		e = mp.get("suspendAndResumeTune");
		String suspendAndResumeTune = e != null? e.getAsString(): null;
		
		// -2 marks an absent value; it is never written because the checks below require the value
		// to be non-negative.
		int pips = -2;		
		if (numberOfPips != null)
		{
			// A non-integer numberOfPips or wmBitrate makes parseInt throw NumberFormatException,
			// which propagates out of writeElement.
			pips = Integer.parseInt(numberOfPips);
		}
		
		int bitrate = -2;
		if (wmBitrate != null)
		{
			bitrate = Integer.parseInt(wmBitrate);
		}
		
		sb.append("<MediaProfile ");
		
		if (name != null)
		{
			sb.append("Name=\"" + escapeXml(name) + "\" ");
		}
		if (suspendAndResumeTune != null)
		{
			if (suspendAndResumeTune.equals("YES"))
			{
				sb.append("advertisementTune=\"true\" ");
			}
			else if (suspendAndResumeTune.equals("NO"))
			{
				sb.append("advertisementTune=\"false\" ");
			}
		}
		if (useApplicationPriority != null)
		{
			if (useApplicationPriority.equals("YES"))
			{
				sb.append("useapplicationpriority=\"true\" ");
			}
			else if (useApplicationPriority.equals("NO"))
			{
				sb.append("useapplicationpriority=\"false\" ");
			}
		}
		
		sb.append(">");
		
		// Each capability follows the YES/NO pattern, writing 1 or 0 inside a child element named
		// after the capability; other values write no child.
		if (liveHD != null)
		{
			if (liveHD.equals("YES"))
			{
				sb.append("<LiveHD>1</LiveHD>");
			}
			else if (liveHD.equals("NO"))
			{
				sb.append("<LiveHD>0</LiveHD>");
			}
		}
		if (liveSD != null)
		{
			if (liveSD.equals("YES"))
			{
				sb.append("<LiveSD>1</LiveSD>");
			}
			else if (liveSD.equals("NO"))
			{
				sb.append("<LiveSD>0</LiveSD>");
			}
		}
		if (vodHD != null)
		{
			if (vodHD.equals("YES"))
			{
				sb.append("<VODHD>1</VODHD>");
			}
			else if (vodHD.equals("NO"))
			{
				sb.append("<VODHD>0</VODHD>");
			}
		}
		if (vodSD != null)
		{
			if (vodSD.equals("YES"))
			{
				sb.append("<VODSD>1</VODSD>");
			}
			else if (vodSD.equals("NO"))
			{
				sb.append("<VODSD>0</VODSD>");
			}
		}
		if (dvrPlaybackHD != null)
		{
			if (dvrPlaybackHD.equals("YES"))
			{
				sb.append("<DVRPlaybackHD>1</DVRPlaybackHD>");
			}
			else if (dvrPlaybackHD.equals("NO"))
			{
				sb.append("<DVRPlaybackHD>0</DVRPlaybackHD>");
			}
		}
		if (dvrPlaybackSD != null)
		{
			if (dvrPlaybackSD.equals("YES"))
			{
				sb.append("<DVRPlaybackSD>1</DVRPlaybackSD>");
			}
			else if (dvrPlaybackSD.equals("NO"))
			{
				sb.append("<DVRPlaybackSD>0</DVRPlaybackSD>");
			}
		}
		
		if (dvrRecordHD != null)
		{
			if (dvrRecordHD.equals("YES"))
			{
				sb.append("<DVRRecordHD>1</DVRRecordHD>");
			}
			else if (dvrRecordHD.equals("NO"))
			{
				sb.append("<DVRRecordHD>0</DVRRecordHD>");
			}
		}
		
		if (dvrRecordSD != null)
		{
			if (dvrRecordSD.equals("YES"))
			{
				sb.append("<DVRRecordSD>1</DVRRecordSD>");
			}
			else if (dvrRecordSD.equals("NO"))
			{
				sb.append("<DVRRecordSD>0</DVRRecordSD>");
			}
		}		
		
		if (numberOfPips != null )
		{
			// Negative counts are skipped and counts above 6 are capped, so 9 gives <PIP>6</PIP>
			// while 3 gives <PIP>3</PIP>.
			if ((pips >= 0))
			{
				if ( pips < 7 )
				{
					numberOfPips = "<PIP>" + numberOfPips + "</PIP>";
					sb.append(numberOfPips);				
				}
				else
				{
					numberOfPips = "<PIP>6</PIP>";
					sb.append(numberOfPips);				
				}
			}
		}
		
		// Only bitrates from 0 to 999 are written, using the original string, so 500 gives
		// <WMBitrate>500</WMBitrate> and 1000 writes nothing.
		if ((wmBitrate != null) && (bitrate >= 0) && (bitrate < 1000))
		{
				wmBitrate = "<WMBitrate>" + wmBitrate + "</WMBitrate>";
				sb.append(wmBitrate);					
		}

		
		sb.append("</MediaProfile>");
		
		
		return null;
	}
}
