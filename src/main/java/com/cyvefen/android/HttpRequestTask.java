/*
 * Runs one HTTP request on a background thread and hands the response body and an error flag to a
 * listener on the UI thread. A caller first calls initTaskData to store the context and listener
 * and clear the error flag, then getRequest to set the URL and the GET method, and only then
 * executes the task. doInBackground reads those fields and returns the body, and onPostExecute
 * passes that body with hasError to the listener.
 */
package com.cyvefen.android;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequestTask extends AsyncTask<Void, Integer, String>
{
    private String urlStr, postStr, method;
    private HttpRequestTaskListener listener;
    private Context context;
    /**
     * Stays null until initTaskData runs, and that value reaches the listener as the error flag.
     */
    private Boolean hasError;
    
    
    /**
     * Must run before execute, because onPostExecute calls listener without a null check.
     */
    public void initTaskData(Context context, HttpRequestTaskListener listener)
    {
        this.context = context;
        this.listener = listener;
        hasError = false;
    }
    
    
    public void getRequest(String urlStr)
    {
        this.urlStr = urlStr;
        method = "GET";
    }
    
    
    @Override
    protected void onPreExecute()
    {
        return;
    }
    
    
    @Override
    protected String doInBackground(Void... unuseds)
    {
        URL url;
        HttpURLConnection urlConnection;
        String response = "";
        
        
        try
        {
            url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // setDoOutput has to be set before connect for the later body write to be allowed, and
            // it happens only when postStr is non-null.
            if (postStr != null)
                urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(method);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
            urlConnection.connect();
            
            if (postStr != null)
            {
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(postStr);
                out.close();
            }
            
            // Only status 200 counts as success; any other status, such as 201 or 404, sets
            // hasError and leaves the body as the empty string.
            if (urlConnection.getResponseCode() == 200)
            {
                StringBuilder resultStringBuilder = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line;
                // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                while ((line = br.readLine()) != null)
                    resultStringBuilder.append(line);
                br.close();
                
                response = resultStringBuilder.toString();
            }
            else
                hasError = true;
            
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        catch (Exception e)
        {
            hasError = true;
        }
        
        return response;
    }
    
    
    @Override
    protected void onProgressUpdate(Integer ... progs)
    {
        return;
    }
    
    
    @Override
    protected void onPostExecute(String sResponse)
    {
        // Runs on the UI thread, so the listener may update views directly.
        listener.onHttpRequestTaskCompleted(sResponse, hasError);
    }
}
