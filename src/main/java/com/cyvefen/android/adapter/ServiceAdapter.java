package com.cyvefen.android.adapter;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.cyvefen.android.AppGlobal;
import com.cyvefen.android.Endpoints;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes one POST request to the RESTful endpoint. Each Pair becomes one key of the JSON body. As
 * an AsyncTask, each instance can be executed only once.
 */
public class ServiceAdapter extends AsyncTask<Pair<?, ?>, Void, JSONObject> {

    /**
     * Instance variables
     */

    private String userId;
    private String token;
    private String path;
    private ServiceAdapter.Listener listener;

    /**
     * Listener interface
     */

    public interface Listener {
        void onComplete(String status, JSONObject returnData);
    }

    /**
     * Initialization
     */

    public ServiceAdapter(String actionCode, boolean withSession, Listener listener) {
        // actionCode becomes the script name, so actionCode "x" requests the endpoint followed by
        // "/x.php".
        this.path = actionCode;

        this.listener = listener;

        // Session credentials are read once, at construction. Without withSession both stay null
        // and no query string is added.
        if (withSession) {
            this.userId = AppGlobal.getInstance().getUser().getUserId();
            this.token = AppGlobal.getInstance().getUser().getToken();
        }
    }

    /**
     * Overridden interface
     */

    @Override
    protected JSONObject doInBackground(Pair<?, ?>... inputData) {

        JSONObject returnJSONObject = null;
        HttpURLConnection connection = null;

        try {
            // Build full URL with request parameters
            String urlString = Endpoints.getRestfulAPIEndpoint() + "/" + this.path + ".php";
            if (this.userId != null && this.token != null) {
                urlString = urlString + "?user_id=" + this.userId + "&token=" + this.token;
            }
            // The session token is masked in the log output
            if (AppGlobal.SHOW_LOG) {Log.d("requestURL", urlString.replace("&token=" + this.token, "&token=***"));}

            // Build the request body
            JSONObject bodyJSONObject = new JSONObject();
            for (Pair<?, ?> object : inputData) {
                // second must be non-null, because getClass() is called on it. Only Object arrays
                // are unpacked into a JSONArray. A primitive array passes isArray but fails the
                // Object[] cast, and the request ends as an error.
                if (object.second.getClass().isArray()) {
                    JSONArray inputArray = new JSONArray();
                    for (Object item : (Object[])object.second) {
                        inputArray.put(item);
                    }

                    bodyJSONObject.put((String) object.first, inputArray);
                }
                else {
                    bodyJSONObject.put((String) object.first, object.second);
                }
            }

            // Prepare the connection
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(true);

            // Set connection parameters
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            // Allows 60 seconds each for connecting and for reading.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            // Set the connection headers
            connection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");

            // Open the connection
            connection.connect();

            // Set the body of the POST
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            if (AppGlobal.SHOW_LOG) {Log.d("requestBody", bodyJSONObject.toString());}

            // Write the body
            writer.write(bodyJSONObject.toString());
            writer.close();

            // Wait for response
            JSONObject responseJSONObject = null;
            // Any status other than 200 leaves the response null, which onPostExecute reports as
            // "ERROR".
            if (connection.getResponseCode() == 200) {
                StringBuilder result = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));

                String liningString;
                while((liningString = reader.readLine()) != null) {
                    // readLine drops line breaks, so the body is joined into one line before
                    // parsing; JSON does not need them.
                    result.append(liningString);
                }

                reader.close();

                if (AppGlobal.SHOW_LOG) {Log.d("response", result.toString());}

                responseJSONObject = new JSONObject(result.toString());
            }

            if (connection != null) {
                connection.disconnect();
            }

            // Any exception, from building the body to parsing the reply, returns null, so the
            // listener is called in every case.
            returnJSONObject = responseJSONObject;
        }
        catch(Exception exception) {
        }

        return returnJSONObject;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        // Reports SUCCESS only when state is "success" and a return_data key exists. The whole
        // object, not just return_data, goes to the listener, and this runs on the main thread.
        if (result != null && isValidResponseObject(result)) {
            this.listener.onComplete("SUCCESS", result);
        }
        else {
            this.listener.onComplete("ERROR", null);
        }
    }

    /**
     * Private Methods
     */

    private boolean isValidResponseObject(JSONObject result) {

        boolean returnResult = false;

        try {
            // getString throws when "state" is missing, and the catch turns that into false.
            String status = result.getString("state");
            if (status != null && status.equals("success") && result.has("return_data")) {
                returnResult = true;
            }
        }
        catch(Exception exception) {
        }

        return returnResult;
    }

}
