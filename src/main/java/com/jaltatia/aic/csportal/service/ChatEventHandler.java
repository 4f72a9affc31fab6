/*
 * Callbacks the session uses to report chat server events to the UI. CSPortalSession calls them on
 * the listener executor passed to startComet, one method per event name; callCloseReceived follows
 * a close sent from this side rather than a server event.
 */
package com.jaltatia.aic.csportal.service;

import com.jaltatia.aic.csportal.model.ChatUserData;

public interface ChatEventHandler 
{
	public void callConnected(String callID, ChatUserData chatMesg);
	public void callInitiated(String callID, ChatUserData chatMesg);
	public void callJoined(String callID, ChatUserData chatMesg);
	public void callFailed(String phrase);	
	public void chatReceived(String callID,String sender,ChatUserData chatMesg);
	public void urlReceived(String callID,String sender,String url,ChatUserData chatMesg);
	public void personEntered(String callID,ChatUserData chatMesg);
	public void personLeft(String callID,ChatUserData chatMesg);
	public void callDisconnected(String callID,ChatUserData chatMesg);
	/**
	 * typingState receives the event's urlparams value, and message receives its phrase.
	 */
	public void typingStatusReceived(String callID,String typingState,String message);
	public void callWrapped(String callID,String message);
	public void callCloseReceived();
	public void callReentered(String callID, ChatUserData chatMesg,boolean showReEnteredMessage);
	public void agentAvailable();
};
