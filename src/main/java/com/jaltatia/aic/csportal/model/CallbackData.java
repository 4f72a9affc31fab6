/*
 * Holds the details for a scheduled callback, each field mapped to a lowercase JSON key. It has no
 * logic beyond getters and setters, and EscalateMessage nests it under "callbackdata".
 */
package com.jaltatia.aic.csportal.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CallbackData implements Serializable
{ 
	
	private static final long serialVersionUID = 1L;


	/**
	 * All fields start null and are written as null until set.
	 */
	@JsonProperty("countrycode")
	private String countryCode;
	

	@JsonProperty("areacode")
	private String areaCode;
	
	@JsonProperty("callbacknumber")
	private String callbackNumber;
	
	
	/**
	 * Kept as free text, with the time zone in its own field. Nothing here parses or checks the
	 * format.
	 */
	@JsonProperty("scheduledatetime")
	private String scheduleDateTime;
	
	
	@JsonProperty("timezone")
	private String timeZone;
	
	
	public final String getCallbackNumber() {
		return callbackNumber;
	}

	public final void setCallbackNumber(String strcallbackNumber) {
		this.callbackNumber = strcallbackNumber;
	}

	public final String getAreaCode() 
	{
		return areaCode;
	}

	public final void setAreaCode(String strareaCode) 
	{
		this.areaCode = strareaCode;
	}

	public final String getCountryCode()
	{
		return countryCode;
	}

	public final void setCountryCode(String strcountryCode) 
	{
		this.countryCode = strcountryCode;
	}

	public final String getScheduleDateTime() 
	{
		return scheduleDateTime;
	}

	public final void setScheduleDateTime(String strscheduleDateTime) 
	{
		this.scheduleDateTime = strscheduleDateTime;
	}

	public final String getTimeZone() 
	{
		return timeZone;
	}

	public final void setTimeZone(String strtimeZone) 
	{
		this.timeZone = strtimeZone;
	}

}
