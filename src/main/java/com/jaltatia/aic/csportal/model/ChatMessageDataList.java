/*
 * Carries a batch of chat entries for one call, together with an event name and whether an agent
 * is available. The entries can be set as a list or parsed from a JSON array string, and both
 * setters replace the whole list. The constructor starts with empty strings, false and an empty
 * list. toString serializes everything back to JSON under the keys callid, event, agentavailable
 * and chatmesglist.
 */
package com.jaltatia.aic.csportal.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageDataList implements Serializable
 {


	private static final long serialVersionUID = 1L;


	@JsonProperty("callid")
	private String callid;	
	
	@JsonProperty("event")
	private String eventname;	
	
	@JsonProperty("agentavailable")
	private boolean agentavailable;	
	
	@JsonProperty("chatmesglist")
	private List<ChatUserData> mesglistChatUserData;
		
	/**
	 * Package-private, so code outside this package cannot create an instance directly.
	 */
	ChatMessageDataList()
	{
		
		callid = "";
		eventname = "";
		agentavailable = false;
		mesglistChatUserData = new ArrayList<ChatUserData>();	
	}
	
	public String getEventname() 
	{
		return eventname;
	}

	public void setEventname(String evtname) 
	{
		this.eventname = evtname;
	}

	public String getCallid() 
	{
		return callid;
	}

	public void setCallid(String strcallid) 
	{
		this.callid = strcallid;
	}

	/**
	 * Returns the stored list itself, so callers that add or remove entries change this object. It
	 * is null after a failed string parse.
	 */
	public List<ChatUserData> getMesglistChatUserData() 
	{
		return mesglistChatUserData;
	}
	
	/**
	 * Expects a JSON array, e.g. [{"userType":"agent","message":"hi"}] gives one entry. Any parse
	 * failure sets the list to null, not empty. Jackson ignores this overload, which leaves the
	 * list setter as the only one it maps to "chatmesglist".
	 */
	@JsonIgnore
	public void setMesglistChatUserData(String transcriptlist) 
	{
		ObjectMapper mapper = new ObjectMapper();
		List<ChatUserData> myObjects = null;
		
		try 
		{
			 myObjects = mapper.readValue(transcriptlist, mapper.getTypeFactory().constructCollectionType(List.class, ChatUserData.class));	
		} 
		catch (JsonParseException | JsonMappingException  e) 
		{
			mesglistChatUserData = null;
		} 
		catch (IOException e)
		{
			mesglistChatUserData = null;
		}
		
		
		mesglistChatUserData = myObjects;
	}
	/**
	 * Stores the given list as it is, null included.
	 */
	public void setMesglistChatUserData(List<ChatUserData> msglstChatUserData) 
	{
		this.mesglistChatUserData = msglstChatUserData;
	}
	
	public boolean isAgentavailable() 
	{
		return agentavailable;
	}

	public void setAgentavailable(boolean bagentavailable)
	{
		this.agentavailable = bagentavailable;
	}

	/**
	 * Any serialization error is printed, and the text written so far, possibly empty, is
	 * returned.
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
