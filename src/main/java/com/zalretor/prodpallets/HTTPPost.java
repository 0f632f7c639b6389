/*
 * Sends one POST request with a text body on a background thread and passes the outcome to a
 * delegate on the UI thread. doInBackground writes the body, reads the whole reply and gathers
 * Set-Cookie headers into an HTTPResponse. onPostExecute gives that response and requestCode to
 * delegate. Set delegate and requestCode before execute, because both are read only when the task
 * finishes.
 */
package com.zalretor.prodpallets;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class HTTPPost extends AsyncTask<String, String, HTTPResponse> {
    @SuppressWarnings("WeakerAccess")
    public interface AsyncResponse {
        /**
         * code is the requestCode set on the task, which lets one delegate handle several
         * requests.
         */
        void processFinish(HTTPResponse response, Integer code);
    }

    public AsyncResponse delegate = null;
    public int requestCode;

    /**
     * params must hold at least the URL, body and Content-Type; a fourth value, if present and not
     * null, becomes the Cookie header.
     */
    @Override
    protected HTTPResponse doInBackground(String... params) {
        HTTPResponse response = new HTTPResponse();
        try {
            StringBuffer buffer = new StringBuffer();
            URL url = new URL(params[0]);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", params[2]);
            urlConnection.setRequestProperty("Charset", "utf-8");
            // Length is the body's UTF-8 byte count, so {"a":"é"} sends 10, not 9.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(params[1].getBytes("UTF-8").length));
            urlConnection.setDoOutput(true);
            if (params.length > 3) {
                if (params[3] != null) {
                    urlConnection.setRequestProperty("Cookie", params[3]);
                }
            }
            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            writer.write(params[1]);
            writer.flush();
            // Lines are appended without their line breaks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                buffer.append(inputLine);
            }
            reader.close();
            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            List<String> cookieList = headers.get("Set-Cookie");
            CookieManager cookieManager = new CookieManager();
            if (cookieList != null) {
                for (String cookieTemp : cookieList) {
                    // Keeps only the first cookie that each header parses to, stored with no URI.
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookieTemp).get(0));
                }
            }
            response.statusCode = urlConnection.getResponseCode();
            response.cookieManager = cookieManager;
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
        if (delegate != null) {
            delegate.processFinish(response, requestCode);
        }
    }
}
