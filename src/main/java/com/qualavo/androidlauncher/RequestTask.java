/*
 * Runs HTTPS POST requests to a VDI broker off the UI thread and reports a result string to a
 * listener. doInBackground reads the host and credentials from the "qualaVo" preferences and picks
 * either an authmode request or a desktop request, waiting five seconds first for "pending".
 * onPostExecute chains a new task when the result is "desktop" or "pending". An OK authmode reply
 * therefore leads to a desktop request, and a pending reply keeps polling. A "ready" reply stores
 * the SPICE connection details in the same preferences.
 */
package com.qualavo.androidlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask<String,String,String> { 

    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;
    private Listener mListener;
    private Context mContext;
    private String deviceID;
    private static final String TAG = "RequestTask";

    /**
     * Receives every result string, including the intermediate "desktop" and "pending" results
     * that also start a follow-up task.
     */
    public interface Listener {
        void onFinish(String result);
    }
    
    /**
     * Both requests use the private "qualaVo" preferences and the ANDROID_ID value, which every
     * request body sends as "hwaddress".
     */
    public RequestTask(final Context context, final Listener listener) {
        mContext = context;
        mListener = listener;
        settings = mContext.getSharedPreferences("qualaVo", Context.MODE_PRIVATE);
        settingsEditor = settings.edit();
        deviceID = Settings.Secure.getString(mContext.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    }
    
    @Override
    protected void onPostExecute(String result) {
        // An AsyncTask instance can run only once, so each follow-up step builds a new task with
        // the same context and listener.
        if (result.equals("desktop")) {
            new RequestTask(mContext, mListener).execute("desktop");
        } else if (result.equals("pending")) {
            new RequestTask(mContext, mListener).execute("pending");
        }
        // The listener is told after any follow-up task has been scheduled, so it sees each step
        // of the chain and not just the last one.
        mListener.onFinish(result);
    }

    /**
     * Posts only the device ID. It returns "desktop" when the status is OK, the server's "msg"
     * field for any other status, or a localized error text if the request or parsing fails.
     */
    private String doAuthModeRequest(String host) {
        String response = null;
        HttpsURLConnection connection = null;
        try {
            URL url = new URL("https://"+host+"/vdi/authmode");
            connection = (HttpsURLConnection)url.openConnection();
            // The timeouts are in milliseconds: 10 seconds for reads and 15 seconds to connect.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            JSONObject postObject = new JSONObject();
            postObject.put("hwaddress", deviceID);

            Log.d(TAG, "Request body: "+postObject.toString());
            // The body must be written before getResponseCode, because asking for the response
            // code sends the request.
            OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
            outputStream.write(postObject.toString());
            outputStream.flush();
            outputStream.close();
            StringBuilder sb = new StringBuilder();
            int HttpResult =connection.getResponseCode(); 
            if(HttpResult == HttpsURLConnection.HTTP_OK){ 
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(),"utf-8"));
                String line; 
                while ((line = br.readLine()) != null) { 
                    // Each line gets a newline appended; the JSON parser skips that whitespace.
                    sb.append(line + "\n"); 
                }
                br.close(); 
                Log.d(TAG, "Response body: "+sb.toString());
                JSONObject json = new JSONObject(sb.toString());
                String status = json.getString("status");
                if (status.equals("OK")) { //valid authmode response.
                    response = "desktop";
                } else { //error from resource server
                    response = json.getString("msg");
                }
            } else {
                Log.e(TAG, connection.getResponseMessage());
                // For a non-200 status the body is not read, and only a generic connection error
                // is returned.
                response = mContext.getResources().getString(R.string.connection_error);
            }
        } catch (IOException e) { //cannot connect to host
            Log.e(TAG,e.getMessage());
            // The host is appended to the message, so the user sees which address could not be
            // reached.
            response = mContext.getResources().getString(R.string.connection_error_ip)
                +host;
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage());
            response = mContext.getResources().getString(R.string.parse_error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Posts the device ID, credentials and chosen desktop. It returns "ready", "pending",
     * "selectdesktop¡" plus the server message, or the server message on "Error". Any other status
     * leaves the initial empty string.
     */
    private String doDesktopRequest(String host, String user, String passwd, String desktop) {
        String response = "";
        HttpsURLConnection connection = null;
        try {
            URL url = new URL("https://"+host+"/vdi/desktop");
            connection = (HttpsURLConnection)url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //post user,password,args
            JSONObject postObject = new JSONObject();
            postObject.put("hwaddress", deviceID);
            postObject.put("username", user);
            postObject.put("password", passwd);
            postObject.put("desktop", desktop);
            // log a copy with the password masked
            JSONObject logObject = new JSONObject(postObject.toString());
            logObject.put("password", "***");
            Log.d(TAG, "Request body: "+logObject.toString());
            OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
            outputStream.write(postObject.toString());
            outputStream.flush();
            outputStream.close();

            //parse response
            StringBuilder sb = new StringBuilder();
            int HttpResult =connection.getResponseCode(); 
            if(HttpResult == HttpsURLConnection.HTTP_OK){ 
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(),"utf-8"));
                String line; 
                while ((line = br.readLine()) != null) { 
                    sb.append(line + "\n"); 
                }
                br.close(); 
                JSONObject json = new JSONObject(sb.toString());
                // log a copy with the spice password masked
                JSONObject logJson = new JSONObject(json.toString());
                if (logJson.has("spice_password")) {
                    logJson.put("spice_password", "***");
                }
                Log.d(TAG, "Response body: "+logJson.toString());
                String status = json.getString("status");
                if (status.equals("OK")) { //ready
                    //add the connection info to the SharedPreferences
                    settingsEditor.putString("spice_address", json.getString("spice_address"));
                    settingsEditor.putString("spice_port", json.getString("spice_port"));
                    settingsEditor.putString("spice_password", json.getString("spice_password"));
                    settingsEditor.putBoolean("use_ws", json.getBoolean("use_ws"));
                    // Power actions default to enabled when the server omits
                    // "enable_power_actions".
                    settingsEditor.putBoolean("enable_power",
                            json.optBoolean("enable_power_actions", true));
                    settingsEditor.apply();
                    settingsEditor.commit();
                    response = "ready";
                } else if (status.equals("Pending")) { //pending request
                    response = "pending";
                } else if (status.equals("SelectDesktop")) { //multiple desktops
                    // The inverted exclamation mark separates the tag from the server's message in
                    // a single result string.
                    response = "selectdesktop\u00a1"+json.getString("message");
                }else if (status.equals("Error")) {
                    response = json.getString("message");
                }
            } else {
                Log.e(TAG, connection.getResponseMessage());
                response = mContext.getResources().getString(R.string.connection_error);
            }
        } catch (IOException e) { //cannot connect to host
            Log.e(TAG, e.getMessage());
            response = mContext.getResources().getString(R.string.connection_error_ip)
                +host;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            response = mContext.getResources().getString(R.string.parse_error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] selects the request type. Any value other than these three returns the
        // internal error string without contacting the host.
        String authmodeReq = "authmode";
        String desktopReq = "desktop";
        String pendingReq = "pending";
        String response = "Internal error in doInBackground";
        String host,user,passwd,desktop;
        if (params[0].equals(authmodeReq)) {
            host = settings.getString("host", "");
            Log.d(TAG,"Authmode request to host "+host);
            response = doAuthModeRequest(host);
        } else if (params[0].equals(desktopReq) || params[0].equals(pendingReq)) {
            host = settings.getString("host", "");
            user = settings.getString("username", "");
            passwd = settings.getString("password", "");
            desktop = settings.getString("desktop", "");
            Log.d(TAG,"Desktop request to host "+host+", user "+user+", desktop "+desktop);
            // A pending request waits five seconds before asking again. Together with the chaining
            // in onPostExecute, this polls about every five seconds plus the request time until
            // the reply is no longer pending.
            if (params[0].equals(pendingReq)) {
                try {
                    // An interruption is ignored, and the desktop request is still sent.
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
            }            
            response = doDesktopRequest(host,user,passwd,desktop);
        }
        return response;
    }   
}
