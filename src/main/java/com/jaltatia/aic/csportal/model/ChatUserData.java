/*
 * Represents one chat line: who sent it (agent, caller or system), the sender name, the text, a
 * timestamp string and a URL. The constructor defaults to a system entry with empty strings.
 * Jackson fills in only the keys present in the input on top of those defaults. ChatMessageData
 * and ChatMessageDataList both hold it as their entry type, and toString yields its JSON.
 */
package com.jaltatia.aic.csportal.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

public class ChatUserData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Read and written by constant name. A userType outside agent, caller and system makes
	 * Jackson's read fail, and the string-parsing setters in ChatMessageData and
	 * ChatMessageDataList turn that failure into null.
	 */
	public static enum USERTYPE
	{
		agent,
		caller,
		system;
	}

	
	@JsonProperty("userType")
	private USERTYPE userType ;
	
	@JsonProperty("userName")
	private String userName;
	
	public ChatUserData()
	{
		userType = USERTYPE.system;
		userName = "";
		message = "";
		url = "";
		dateTimeStamp = "";
	}
	
	@JsonProperty("message")
	private String message;
	
	@JsonProperty("datetime")
	private String dateTimeStamp;
	
	
	@JsonProperty("url")
	private String url;
	
	public USERTYPE getUserType() 
	{
		return userType;
	}

	public void setUserType(USERTYPE usrType) 
	{
		this.userType = usrType;
	}

	public String getUserName() 
	{
		return userName;
	}

	public void setUserName(String struserName) 
	{
		this.userName = struserName;
	}
	
	public String getMessage() 
	{
		return message;
	}
	
	public void setMessage(String strmessage) 
	{
		this.message = strmessage;
	}
	
	public String getDateTimeStamp()
	{
		return dateTimeStamp;
	}

	public void setDateTimeStamp(String dateTime) 
	{
		this.dateTimeStamp = dateTime;
	}	
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String strurl) 
	{
		this.url = strurl;
	}
	
	/**
	 * Errors are printed, not thrown, so the result may be partial or empty.
	 */
	@Override
    public String toString() 
    {	
	    ObjectMapper objectMapper = new ObjectMapper();
	    StringWriter strChatUserData = new StringWriter();
		
        try 
        {
        	objectMapper.writeValue(strChatUserData, this);
		} 
        catch (JsonGenerationException e) 
		{
			e.printStackTrace();
		} 
        catch (JsonMappingException e) 
		{
			e.printStackTrace();
		} 
        catch (IOException e) 
		{
			e.printStackTrace();
		}
        

        return strChatUserData.toString();
    }




}
