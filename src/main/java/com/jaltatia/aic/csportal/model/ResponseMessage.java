/*
 * Holds a server reply: a success flag carried as "success", a message and a map of extra data.
 * LoginRequest parses its login reply into this type.
 */
package com.jaltatia.aic.csportal.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ResponseMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	
	@JsonProperty("success")
	private boolean state;
	

	@JsonProperty("message")
	private String message;
	
	@JsonProperty("data")
	private Map<String, ? extends Object> data;
	
	/**
	 * Used by Jackson. Keys missing from the reply keep false, "" and an empty map.
	 */
	public ResponseMessage()
	{
		state = false;
		message = "";
		data = new HashMap<String, Object>();
	}
	
	
	/**
	 * Stores the given map itself, not a copy.
	 */
	public ResponseMessage(boolean currState, String currMessage, Map<String, String> currData)
	{
		state = currState;
		message = currMessage;
		data = currData;
	}
	
	public Map<String, ? extends Object> getMapdata() {
		return data;
	}

	public void setMapdata(Map<String, ? extends Object> mapdata) {
		this.data = mapdata;
	}

	public final boolean isState() {
		return state;
	}

	public final void setState(boolean bstate) {
		this.state = bstate;
	}

	public final String getMessage() 
	{
		return message;
	}

	public final void setMessage(String strmessage) 
	{
		this.message = strmessage;
	}
	
		
}
