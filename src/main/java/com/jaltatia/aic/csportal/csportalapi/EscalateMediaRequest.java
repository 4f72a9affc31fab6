/*
 * Posts an escalation message as JSON to the portal's escalate-media endpoint and parses the reply
 * into a ResponseMessage. The constructor builds the target URL and the login URL from the same
 * base. loadDataFromNetwork is run by the SpiceManager and replays the cookies stored for the
 * login URL. A login must have completed first for the session to carry over to this request.
 */
package com.jaltatia.aic.csportal.csportalapi;

import android.util.Log;
import android.webkit.CookieManager;

import com.jaltatia.aic.csportal.model.EscalateMessage;
import com.jaltatia.aic.csportal.model.ResponseMessage;
import com.jaltatia.aic.csportal.utils.CSPortalConstants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Sends an escalation (live chat, chat and callback, callback or join-us) to the server with the
 * session cookie that LoginRequest stored, and returns the server's response.
 */
public class EscalateMediaRequest extends SpiceRequest<ResponseMessage>
{
	private final String mtargetURL;
	private final String mloginURL;
	private final EscalateMessage mescalateMessage;

	public EscalateMediaRequest(String baseURL, EscalateMessage escalateMessage)
	{
		super(ResponseMessage.class);
		// A null base is refused here, so neither URL can start with the text "null".
		if(baseURL==null)
			throw new IllegalArgumentException();
		mescalateMessage = escalateMessage;
		mtargetURL = baseURL + CSPortalConstants.CSPORTALURL + CSPortalConstants.CSPORTALAPI_ESCALATEMEDIA;
		// The login URL is built only as the key for the cookie lookup; nothing is sent to it.
		mloginURL = baseURL + CSPortalConstants.CSPORTALURL + CSPortalConstants.CSPORTALAPI_LOGIN;
	}

	@Override
	public ResponseMessage loadDataFromNetwork() throws Exception
	{
		HttpURLConnection httpConnection = (HttpURLConnection) new URL(mtargetURL).openConnection();
		httpConnection.setDoOutput(true);
		httpConnection.setRequestMethod("POST");
		httpConnection.setRequestProperty("Accept", "application/json");
		httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		// Login stored the session cookies under the login URL.
		String cookies = CookieManager.getInstance().getCookie(mloginURL);
		if (cookies != null)
			httpConnection.setRequestProperty("Cookie", cookies);

		// The body is the message's toString output, encoded as UTF-8 to match the declared
		// charset.
		OutputStreamWriter writer= new OutputStreamWriter(httpConnection.getOutputStream(), "UTF-8");
		writer.write(mescalateMessage.toString());
		writer.close();

		// Reading the response performs the exchange; an error status of 400 or more throws here,
		// and the SpiceRequest fails.
		String result = IOUtils.toString(httpConnection.getInputStream(), "UTF-8");
		httpConnection.disconnect();
		Log.d("REST Escalate Response", result);
		// A body that does not map onto ResponseMessage throws, which also fails the request.
		return new ObjectMapper().readValue(result, ResponseMessage.class);
	}
}
