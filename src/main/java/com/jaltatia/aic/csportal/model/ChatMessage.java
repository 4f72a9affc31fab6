/*
 * Describes one chat message or command, carrying session, timing, typing and call identifiers,
 * each mapped to a JSON key through @JsonProperty. It has only a no-argument constructor and plain
 * accessors. Jackson creates it empty and fills in the keys found in the input.
 */
package com.jaltatia.aic.csportal.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Class For Conversation Message 
 */

public class ChatMessage  implements Serializable
{

	/**
	 * Gives Jackson an instance to fill. All string fields stay null until set.
	 */
	public ChatMessage()
	{
	
		
	}

	private static final long serialVersionUID = 1L;
	
	@JsonProperty("command")
	private String mCommand ;

	
	@JsonProperty("httpsessionid")
	private String mHttpSessionID;
	
		
	/**
	 * Time and offset are stored as opaque strings, and no parsing happens here.
	 */
	@JsonProperty("time")
	private String mTime;

	@JsonProperty("timezoneoffset")
	private String mTimeZoneOffset;
	
	
	@JsonProperty("message")
	private String mMessage;
	
	
	/**
	 * A primitive, so a message without "typing" reads as false rather than null.
	 */
	@JsonProperty("typing")
	private boolean mtypingstate;
	
	@JsonProperty("callid")
	private String mcallid;
	
	@JsonProperty("callhandle")
	private String mcallhandle;
	
	public boolean isTypingstate() {
		return mtypingstate;
	}

	public void setTypingstate(boolean btypingstate) {
		this.mtypingstate = btypingstate;
	}
	
    // Callid Getter Setter
	public String getCallid() 
	{
		return mcallid;
	}

	public void setCallid(String strcallid) 
	{
		this.mcallid = strcallid;
	}
    // Callid Handle Getter Setter
	public String getCallhandle() 
	{
		return mcallhandle;
	}

	public void setCallhandle(String strcallhandle) 
	{
		this.mcallhandle = strcallhandle;
	}
    //Command Getter Setter
	public String getCommand() 
	{
		return mCommand;
	}

	public void setCommand(String strCommand) 
	{
		this.mCommand = strCommand;
	}

	public String getHttpSessionID() 
	{
		return mHttpSessionID;
	}

	public void setHttpSessionID(String strHttpSessionID) 
	{
		this.mHttpSessionID = strHttpSessionID;
	}

	public String getTime() 
	{
		return mTime;
	}

	public void setTime(String strTime) 
	{
		this.mTime = strTime;
	}

	public String getTimeZoneOffset() 
	{
		return mTimeZoneOffset;
	}

	public void setTimeZoneOffset(String strTimeZoneOffset) 
	{
		this.mTimeZoneOffset = strTimeZoneOffset;
	}

	public String getMessage() 
	{
		return mMessage;
	}

	public void setMessage(String strMessage) 
	{
		this.mMessage = strMessage;
	}
}
