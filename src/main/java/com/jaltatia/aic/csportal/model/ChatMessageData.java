/*
 * Wraps a single chat entry (a ChatUserData) with a call id, an event name, URL parameters and a
 * phrase. The constructor fills every field with an empty value, so unset fields serialize as ""
 * and as an empty entry rather than null. The entry can be set directly or parsed from a JSON
 * string, and toString writes the whole object back as JSON.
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

 public class ChatMessageData implements Serializable
 {


	private static final long serialVersionUID = 1L;

	@JsonProperty("chatmesg")
	private ChatUserData chatmesg;	
	
	@JsonProperty("callid")
	private String mcallid;	
	
	@JsonProperty("event")
	private String mevent;	
	
	@JsonProperty("urlparams")
	private String murlparams;	
	
	@JsonProperty("phrase")
	private String mphrase;	
	

	public ChatMessageData() 
	{
		chatmesg = new ChatUserData();
		mcallid = "";
		mevent = "";
		murlparams = "";
		mphrase = "";
	}
	public String getUrlparams()
	{
		return murlparams;
	}

	public void setUrlparams(String urlparams)
	{
		this.murlparams = urlparams;
	}

	public String getEvent() 
	{
		return mevent;
	}

	public void setEvent(String eventname) 
	{
		this.mevent = eventname;
	}

	public String getCallid() 
	{
		return mcallid;
	}

	public void setCallid(String strcallid) 
	{
		this.mcallid = strcallid;
	}

	public ChatUserData getChatmesg() 
	{
		return chatmesg;
	}
	
	@JsonIgnore
	public void setChatmesg(String mesgChatUserData) 
	{
		
		ObjectMapper mapper = new ObjectMapper();
		ChatUserData mapdataObj = null;
		
		try 
		{
			mapdataObj = mapper.readValue(mesgChatUserData, ChatUserData.class);			 
		} 
		catch (JsonParseException | JsonMappingException  e) 
		{
			chatmesg = null;
		} 
		catch (IOException e)
		{
			chatmesg = null;
		}
		
		
		chatmesg = mapdataObj;
	}
	
	public void setChatmesg(ChatUserData mesgChatUserData) 
	{
		this.chatmesg = mesgChatUserData;
	}
	
	public String getPhrase() 
	{
		return mphrase;
	}

	public void setPhrase(String phrase) 
	{
		this.mphrase = phrase;
	}
	
	/**
	 * Prints and swallows serialization errors, returning the partial or empty text.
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
