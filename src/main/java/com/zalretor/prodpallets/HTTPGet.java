/*
 * Fetches a URL with GET on a background thread and reads the whole reply into an HTTPResponse. On
 * the UI thread it then hands that response and requestCode to delegate. Unlike the other request
 * tasks it sends no body and collects no cookies, so cookieManager stays null.
 */
package com.zalretor.prodpallets;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public class HTTPGet extends AsyncTask<String, String, HTTPResponse> {
    public interface AsyncResponse {
        void processFinish(HTTPResponse response, Integer code) throws JSONException;
    }

    public AsyncResponse delegate = null;
    public int requestCode;

    /**
     * params[0] is the URL; params[1], if present and not null, is sent as the Cookie header.
     */
    @Override
    protected HTTPResponse doInBackground(String... params) {
        HTTPResponse response = new HTTPResponse();
        try {
            StringBuffer buffer = new StringBuffer();
            URL url = new URL(params[0]);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Allows 20 seconds for each read; no connect timeout is set.
            urlConnection.setReadTimeout(20000);
            if (params.length > 1) {
                if (params[1] != null) {
                    urlConnection.setRequestProperty("Cookie", params[1]);
                }
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            // readLine drops line breaks, so the lines are joined with nothing between them.
            while ((inputLine = reader.readLine()) != null) {
                buffer.append(inputLine);
            }
            reader.close();
            response.statusCode = urlConnection.getResponseCode();
            response.result = buffer.toString();
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            response.statusCode = 404;
        }
        return response;
    }

    @Override
    protected void onPostExecute(HTTPResponse response) {
        super.onPostExecute(response);
        try {
            delegate.processFinish(response, requestCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
