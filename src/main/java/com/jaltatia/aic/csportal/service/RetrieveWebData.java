/*
 * Downloads each given URL in turn on the AsyncTask's background thread and keeps only the most
 * recent result, so the caller gets the last URL's text.
 */
package com.jaltatia.aic.csportal.service;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.net.URL;

/**
 * Fetches each URL it is given off the UI thread and returns the last page's text (null when a
 * fetch fails).
 */
public class RetrieveWebData extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... urls) {
        String content = null;
        for (String url : urls) {
            try {
                content = IOUtils.toString(new URL(url), "UTF-8");
                Log.d("RetrieveWebData", url + ": " + content.length() + " chars");
            } catch (Exception e) {
                Log.e("RetrieveWebData", url, e);
                // Reset so that an earlier page is not returned for a later one that failed.
                content = null;
            }
        }
        return content;
    }
}
