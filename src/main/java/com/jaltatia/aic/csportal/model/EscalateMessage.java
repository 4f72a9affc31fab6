/*
 * Describes a request to move a conversation to another channel or agent. It holds the media type,
 * call type and handle, agent and display names, contact numbers, optional callback details, an
 * e-mail target, a map of extra values, a subject, a question, whether to send a transcript and a
 * preferred response method. No constructor sets anything, so every object field starts null and
 * the transcript flag starts false. toString turns the whole object into JSON, with the nested
 * CallbackData and the map written inline.
 */
package com.jaltatia.aic.csportal.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;

public class EscalateMessage implements Serializable 
{
	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constants are written by name, for example "chatter". Input names must match exactly,
	 * including case, as in mediaType values such as "LiveChat".
	 */
	public enum callType
	{
		chatter,
		joinus
	}
	
	public enum mediaType 
	{
		LiveChat,
		Email,
		ChatAndCallback,
		Callback,
		VoipChat,
		Fax
	}
	
	/**
	 * Stored in the field named media but carried in JSON as "mediatype".
	 */
	@JsonProperty("mediatype")
	private mediaType media;
	
	@JsonProperty("calltype")
	private callType calltype;
	
	@JsonProperty("callhandle")
	private String callhandle;

	
	@JsonProperty("agentname")
	private String agentname;
	
	@JsonProperty("displayname")
	private String displayname;
	
	@JsonProperty("aicaddress")
	private String aicaddress;
	
	@JsonProperty("phone")
	private String phoneno;
	
	@JsonProperty("fax")
	private String faxno;
	
	
	/**
	 * Nested as a JSON object that uses CallbackData's own keys. It stays null unless set.
	 */
	@JsonProperty("callbackdata")
	private CallbackData callbackdata;
	
	@JsonProperty("sendemailto")
	private String sendemailto;
	
	/**
	 * Free-form name-to-value pairs, written as a JSON object. A null map is written as null.
	 */
	@JsonProperty("eduvalues")
    private Map<String, String> eduValues;
	
	@JsonProperty("subject")
	private String subject;
	
	@JsonProperty("question")
	private String question;
	
	/**
	 * A primitive, so it reads as false when the key is absent.
	 */
	@JsonProperty("sendtranscript")
	private boolean sendtranscript;
	
	@JsonProperty("prefresponsemethod")
	private String prefresponsemethod;
	
	
	public final CallbackData getCallbackdata() {
		return callbackdata;
	}

	public final void setCallbackdata(CallbackData callbackdataObj) {
		this.callbackdata = callbackdataObj;
	}

	public final Map<String, String> getEduValues() {
		return eduValues;
	}

	public final void setEduValues(Map<String, String> mapeduValues) {
		this.eduValues = mapeduValues;
	}

	public final mediaType getMediatype() {
		return media;
	}

	public final void setMediatype(mediaType typmedia) {
		this.media = typmedia;
	}

	public final String getEscalatequestion() {
		return question;
	}

	public final void setEscalatequestion(String escquestion) {
		this.question = escquestion;
	}
	
	public final String getAgentname() {
		return agentname;
	}

	public final void setAgentname(String stragentname) {
		this.agentname = stragentname;
	}

	public final String getDisplayname() {
		return displayname;
	}

	public final void setDisplayname(String strdisplayname) {
		this.displayname = strdisplayname;
	}

	public final String getAICaddress() {
		return aicaddress;
	}

	public final void setAICaddress(String strAICaddress) {
		this.aicaddress = strAICaddress;
	}

	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String strsubject) {
		this.subject = strsubject;
	}

	public final String getPhoneno() {
		return phoneno;
	}

	public final void setPhoneno(String strphoneno) {
		this.phoneno = strphoneno;
	}

	public final String getFaxno() {
		return faxno;
	}

	public final void setFaxno(String strfaxno) {
		this.faxno = strfaxno;
	}
	
	public final String getPrefresponsemethod() {
		return prefresponsemethod;
	}

	public final void setPrefresponsemethod(String strprefresponsemethod) {
		this.prefresponsemethod = strprefresponsemethod;
	}
	
	public final boolean isSendtranscript() {
		return sendtranscript;
	}

	public final void setSendtranscript(boolean bsendtranscript) {
		this.sendtranscript = bsendtranscript;
	}

	public final String getSendemailto() 
	{
		return sendemailto;
	}

	public final void setSendemailto(String strsendemailto) 
	{
		this.sendemailto = strsendemailto;
	}
    
	
	public callType getCalltype() {
		return calltype;
	}

	public void setCalltype(callType ecalltype) {
		this.calltype = ecalltype;
	}

	public String getCallhandle() {
		return callhandle;
	}

	public void setCallhandle(String strcallhandle) {
		this.callhandle = strcallhandle;
	}
	/**
	 * Creates a new ObjectMapper on each call. Errors are printed, and the returned text may be
	 * partial or empty.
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
