package com.att.uve;

/**
 * 
 * Interfaces containing callbacks which will be called by the SetTopBox class.  It receives events such as initialization status, command responses and errors.
 * 
 */
public interface SetTopBoxListener {

	/**
	 * Errors, state changes and command responses arrive through separate callbacks.
	 */
	public void onSetTopBoxError( uveException e );
	
	public void onSTBStateChanged( SetTopBox.STBState newState );
	
	public void onCommandResponse( uveBaseCommand cmd );
}
