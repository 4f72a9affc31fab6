/*
 * Posts a user's login details as JSON to the server's login path and returns the parsed reply.
 * The constructor joins the given base address with the fixed path. loadDataFromNetwork, run by
 * the RoboSpice framework, writes AICUser.toString() as the body and copies every Set-Cookie
 * header value into the Android WebView cookie store under the full login URL. It then maps the
 * response body to a ResponseMessage.
 */
package com.jaltatia.aic.csportal.csportalapi;

import android.util.Log;
import android.webkit.CookieManager;

import com.jaltatia.aic.csportal.model.AICUser;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Sends the login info to the server and stores the returned session cookies.
 */
public class LoginRequest extends SpiceRequest<ResponseMessage>
{
	/**
	 * Holds only the path until the constructor prepends the base. A base B with no trailing slash
	 * becomes B/csportal/v1/login.
	 */
	private String mtargetURL = "/csportal/v1/login"; 
	private AICUser maicUser = null;
	
	/**
	 * aicUser is not checked here. A null user fails later, at maicUser.toString() inside
	 * loadDataFromNetwork.
	 */
	public LoginRequest(String targetURL, AICUser aicUser) 
	{
		super(ResponseMessage.class);
		maicUser = aicUser;
		if(targetURL==null)
			throw new IllegalArgumentException();
		mtargetURL = targetURL+mtargetURL;		
	}	
	@Override
	public ResponseMessage loadDataFromNetwork() throws Exception 
	{
		// Connection failures escape this method as exceptions, and so does an error status, since
		// HttpURLConnection throws when such a body is read. RoboSpice then reports the request as
		// failed.
		HttpURLConnection httpConnection = (HttpURLConnection) new URL(mtargetURL).openConnection();
		httpConnection.setDoOutput(true);
		httpConnection.setRequestMethod("POST");
		httpConnection.setRequestProperty("Accept", "application/json");
		httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
	
		OutputStreamWriter writer= new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
		writer.write(maicUser.toString());
		// Closing the writer flushes the JSON body before the response stream is opened below.
		writer.close();
		
		String result = IOUtils.toString(httpConnection.getInputStream());
		Map<String, List<String>> headerFields = httpConnection.getHeaderFields();
		if (headerFields.containsKey("Set-Cookie")) 
		{	
			List<String> setCookieValues = headerFields.get("Set-Cookie");
			// Each value is one cookie with its own attributes, so each is stored on its own
			// under the login URL: "a=1; Path=/" and "b=2; Path=/" become the cookies a and b.
			CookieManager cookiemgr = CookieManager.getInstance(); 
			for (String cookie : setCookieValues)
			{
				cookiemgr.setCookie(mtargetURL, cookie);
			}
			Log.d("csportalll","cookie set");
		}
		 
		// Stays null if the reply is not valid JSON for ResponseMessage. Those parse errors are
		// printed, not thrown, so the caller receives null as a successful result.
		ResponseMessage respUserData = null;
	
		ObjectMapper objectMapper = new ObjectMapper();
		
		 try 
		 {
			 respUserData = objectMapper.readValue(result, ResponseMessage.class);
		 } 
		 catch (JsonParseException e)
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
		 
		 httpConnection.disconnect();
		 // Reads the store back only to log whether a cookie now exists for the login URL.
		 CookieManager cookiemgr = CookieManager.getInstance(); 
		 Log.d("http","cookie present : "+ (cookiemgr.getCookie(mtargetURL) != null));
		 Log.d("REST Login Response", String.valueOf(respUserData));
		 return respUserData;
	}
}
