/*
 * Sends one JSON POST request to the REST API off the main thread and hands the outcome to a
 * listener on the main thread. The constructor fixes the endpoint path and, if asked, takes the
 * current user's id and token from the global app state. execute then passes name/value pairs,
 * which become the top-level keys of the request body. doInBackground returns the parsed response
 * or null. onPostExecute reports SUCCESS with the object only when it passes the state check, and
 * otherwise reports ERROR with null.
 */
package com.cyvefen.android;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceAdapter extends AsyncTask<Pair<String, Object>, Void, JSONObject> {
	
	public interface Listener {
        public abstract void onComplete(String state, JSONObject responseObject);
    }
	
	private Listener listener;
	private String path;
	private String userId;
    private String token;
	
	public ServiceAdapter(String ph, boolean useUserToken, Listener l) {
		path = ph;
		listener = l;
		
		// Without the token flag, userId and token stay null and the query string is left off the
		// URL.
		if (useUserToken) {
            userId = AppGlobal.getInstance().getUser().getUserId();
            token = AppGlobal.getInstance().getUser().getToken();
        }
	}
	
	@Override
	protected JSONObject doInBackground(Pair<String, Object>... valuePairs) {
	    HttpURLConnection connection = null;
        JSONObject responseObject = null;
        
		try{
			// Example: path "shop/list" gives the endpoint followed by "/shop/list.php".
			// Credentials are appended raw, without URL encoding.
			String requestURL = AppGlobal.getRestfulAPIEndpoint() +"/"+ path +".php";
			if (userId != null && token != null) {
				requestURL = requestURL + "?user_id=" + userId + "&token=" + token;
			}
			
			if (AppGlobal.SHOW_LOG) {
				// Keep the user token out of the log
				Log.d("requestURL", (token != null && !token.isEmpty()) ? requestURL.replace(token, "******") : requestURL);
			}
			
			JSONObject requestBody = new JSONObject();
			for (Pair<String, Object> p : valuePairs) {
				// Object arrays are expanded into a JSONArray, and other values are put in as they
				// are. A null value in any pair throws inside the try, so the whole call ends as
				// ERROR.
				if (p.second.getClass().isArray()) {
					final JSONArray jsonArray = new JSONArray();
					for (Object s : (Object[])p.second) {
						jsonArray.put(s);
					}
					requestBody.put(p.first, jsonArray);
				} else {
					requestBody.put(p.first, p.second);
				}
			}
			
			URL url = new URL(requestURL);
	        connection=(HttpURLConnection) url.openConnection();
	        connection.setDoOutput(true);
	        connection.setRequestMethod("POST");
	        connection.setUseCaches(false);
	        connection.setConnectTimeout(60000);
	        connection.setReadTimeout(60000);
	        
	        connection.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
	        connection.connect();
		    
		    OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
		    
		    if (AppGlobal.SHOW_LOG) {
		    	Log.d("requestBody", requestBody.toString());
		    }
		    
		    osw.write(requestBody.toString());
		    osw.close();
		    
		    // Any status other than 200 leaves responseObject null, so the listener receives
		    // ERROR; the body of a failed response is never read.
		    if (connection.getResponseCode() == 200) {
		    	StringBuilder sb = new StringBuilder();
		    	
		        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
		        String line = null;
		        // readLine drops line breaks, so a multi-line response is joined into one string
		        // before it is parsed.
		        while((line = reader.readLine()) != null) {
		            sb.append(line);
		        }
		    	reader.close();
		    	
		    	if (AppGlobal.SHOW_LOG) {
		    		Log.d("response", sb.toString());
		    	}
		    	
		    	responseObject = new JSONObject(sb.toString());
		    }
		    
		    if (connection != null) {
		    	connection.disconnect();
		    }
		} catch (Exception e) {
			
		}
		
		// Any exception, including a timeout or malformed JSON, falls through to here with a null
		// result.
		return responseObject;
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null && isValidResponseObject(result)) {
            listener.onComplete("SUCCESS",result);
        } else {
            listener.onComplete("ERROR",null);
        }
	}
	
	private boolean isValidResponseObject(JSONObject responseObject) {
        boolean valid = false;
        
        try {
            String state = responseObject.getString("state");

            if (state != null) {
                // Valid means the state field is exactly "success" and a return_data key is
                // present. getString throws when state is missing, and that also yields false.
                if (state.equals("success") && responseObject.has("return_data")) {
                    valid = true;
                }
            }
        } catch (Exception e) {
        }
        
        return valid;
    }
	
}
