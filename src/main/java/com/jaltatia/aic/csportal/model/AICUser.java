/*
 * Carries the login fields that LoginRequest sends: tenant, language, username, password and a
 * role limited to guest or customer. toString renders the whole object as JSON through Jackson,
 * and that string becomes the request body. Every annotated field, the password included, is
 * therefore written into it.
 */
package com.jaltatia.aic.csportal.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;

public class AICUser 
{   
	private static final long serialVersionUID = 1L;
	 
	@JsonProperty("tenant")
	private String tenant ;
   
	@JsonProperty("language")
	private String language ;
	
	@JsonProperty("username")
	private String username;
	
	@JsonProperty("password")
    private String password;

	@JsonProperty("userrole")
	private userRole userrole; 
	
	
   /**
    * Serialized by constant name, so the JSON holds "guest" or "customer".
    */
   public static enum userRole 
   {
    	guest,
    	customer
   }
   
   
   public final userRole getUserrole() 
   {
		return userrole;
	}

	public final void setUserrole(userRole struserrole) 
	{
		this.userrole = struserrole;
	}

	public final String getTenant() 
	{
		return tenant;
	}

	public final void setTenant(String strtenant) 
	{
		this.tenant = strtenant;
	}

	public final String getLanguage() 
	{
		return language;
	}

	public final void setLanguage(String strlanguage) 
	{
		this.language = strlanguage;
	}

	public final String getUsername() {
		return username;
	}

	public final void setUsername(String strusername) 
	{
		this.username = strusername;
	}

	public String getPassword() 
	{
		return password;
	}

	public void setPassword(String strpassword)
	{
		this.password = strpassword;
	}
	

	/**
	 * Builds a new ObjectMapper on each call. On a serialization error it prints the trace and
	 * returns whatever the writer holds, possibly an empty string, instead of throwing.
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
