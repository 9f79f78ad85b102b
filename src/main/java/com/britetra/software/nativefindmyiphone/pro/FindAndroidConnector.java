/*
 * Sends account and device commands as JSON POST requests to a backend whose base URL comes from a
 * string resource, so setContext must be called before any request method. Each request method
 * builds a JSON object from the email, the client id from Utils.getClientId and its own fields,
 * appends a path constant to the base URL and sends it through postJson. postJson builds one
 * shared OkHttpClient on first use and reuses it until clearHttpCache drops it. The String methods
 * return the response body on HTTP 200 and null otherwise. The boolean methods return true only
 * when the body's status field equals success, and any caught exception leaves the default result.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is kept in the static field and handed out by getInstance, so every caller shares
 * its Context and HTTP client.
 */
public class FindAndroidConnector {
	private static final String TAG = "IcloudConnector";
	private static FindAndroidConnector instance = null;
	/**
	 * Created by the first postJson call and reset to null by clearHttpCache, after which the next
	 * request builds a new one.
	 */
	OkHttpClient okHttpClient = null;
	private Context context;
	
	/**
	 * Throws NullPointerException if setContext was never called; each request method calls this
	 * inside its try, so that case ends in its failure value.
	 */
	private String getBaseURL(){
		return context.getString(R.string.FindAndroidBaseBackendURL);
	}
	
	public static FindAndroidConnector getInstance() {
		if (instance == null)
			instance = new FindAndroidConnector();
		return instance;
	}
	
	/**
	 * Stops the dispatcher's thread pool from taking new asynchronous work and drops the client so
	 * postJson builds a fresh one; does nothing when no client exists.
	 */
	public void clearHttpCache(){
		if (okHttpClient != null){
			okHttpClient.dispatcher().executorService().shutdown();
			okHttpClient = null;
		}
	}
	
	
	/**
	 * Path suffixes are concatenated to the base URL with no separator added, so any slash must
	 * come from the base URL resource.
	 */
	final String requestLocationURI = "request_location";
	final String requestRingDeviceURI = "request_ring_device";
	final String requestPinReminderURI = "request_pin_reminder";
	final String requestPinChangeURI = "request_pin_change";
	final String deleteDeviceURI = "delete_device";

	/**
	 * Posts email, pin, deviceId and client id to delete_device; returns the raw body on 200, or
	 * null for any other status or any exception.
	 */
	public String deleteDevice(String email, String pin, String deviceId){
		String respStr = null;
		try {
			JSONObject json = new JSONObject();
			 json.put("email", email);
			 json.put("pin", pin);
			 json.put("deviceId", deviceId);
			 json.put("client_id", Utils.getClientId(email));
			 Response resp = postJson(getBaseURL() + deleteDeviceURI, json.toString());
			 int responseCode = resp.code();
			 if (responseCode == 200){
				 respStr = resp.body().string();
			 }
			 resp.close();
	 		
		} catch (JSONException e) {
			e.getMessage();
		} catch (UnsupportedEncodingException e) {
			e.getMessage();
		} catch (Exception e) {
			e.getMessage();
		}
		return respStr;
	}

	
	/**
	 * Same payload as deleteDevice, sent to request_ring_device; returns the body on 200 and null
	 * otherwise.
	 */
	public String playSound(String email, String pin, String deviceId){
		String respStr = null;
		try {
			JSONObject json = new JSONObject();
			 json.put("email", email);
			 json.put("pin", pin);
			 json.put("deviceId", deviceId);
			 json.put("client_id", Utils.getClientId(email));
			 Response resp = postJson(getBaseURL() + requestRingDeviceURI, json.toString());
			 int responseCode = resp.code();
			 if (responseCode == 200){
				 respStr = resp.body().string();
			 }
			 resp.close();
	 		
		} catch (JSONException e) {
			e.getMessage();
		} catch (UnsupportedEncodingException e) {
			e.getMessage();
		} catch (Exception e) {
			e.getMessage();
		}
		return respStr;
	}

	/**
	 * execute blocks the calling thread until the response arrives, so callers must stay off the
	 * Android main thread, and the caller owns the returned Response and must close it.
	 */
	public Response postJson(String url, String jsonBody) throws IOException {
		if (okHttpClient == null) 
		  okHttpClient = new OkHttpClient.Builder()
			     .addInterceptor(new RequestInterceptor())
			     .build();

        // Reuses IcloudConnector3.JSON, so both connectors send the same JSON media type.
        RequestBody body = RequestBody.create(IcloudConnector3.JSON, jsonBody);
        Request request = new Request.Builder()
        		.url(url)
                .post(body)
                .addHeader("Accept-Language", "en-US")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Connection", "keep-alive")
                .build(); 
        return okHttpClient.newCall(request).execute();
    }
	
	/**
	 * Posts to the same request_location path as verifyAccount but returns the raw body on 200
	 * instead of parsing it; null on other statuses or exceptions.
	 */
	public String refreshClient(String email, String pin, String initiatingDeviceId){
		String respStr = null;
		try {
			JSONObject json = new JSONObject();
			 json.put("email", email);
			 json.put("pin", pin);
			 json.put("client_id", Utils.getClientId(email));
			 json.put("initiatingDeviceId", initiatingDeviceId);
			 Response resp = postJson(getBaseURL() + requestLocationURI, json.toString());
			 int responseCode = resp.code();
			 // the body is always read; it is only returned on success
			 String body = resp.body().string();
			 if (responseCode == 200){
				 respStr = body;
			 }
	 		
		} catch (JSONException e) {
			e.getMessage();
		} catch (UnsupportedEncodingException e) {
			e.getMessage();
		} catch (Exception e) {
			e.getMessage();
		}
		return respStr;
	}
	
	/**
	 * Sends the current and new PIN; a 200 body without a status field makes getString throw
	 * JSONException, which yields false.
	 */
	public boolean requestChangePin(Context ctx, String email, String pin, String newPin){
		boolean retVal = false;
		try {
				JSONObject json = new JSONObject();
				 json.put("email", email);
				 json.put("pin", pin);
				 json.put("new_pin", newPin);
				 json.put("client_id", Utils.getClientId(email));
				 Response resp = postJson(getBaseURL() + requestPinChangeURI, json.toString());
				 int responseCode = resp.code();
				
				 if (responseCode == 200){
					 String respStr = resp.body().string();
					 JSONObject respJson = new JSONObject(respStr);
					 String respStatus = respJson.getString("status");
					 if (respStatus.equals("success"))
						 retVal = true;
				 }
				 resp.close();
		 		
			} catch (JSONException e) {
				e.getMessage();
			} catch (UnsupportedEncodingException e) {
				e.getMessage();
			} catch (Exception e) {
				e.getMessage();
			}	
		return retVal;
	}
	
	/**
	 * Sends only email and client id, with the same success rule as requestChangePin.
	 */
	public boolean requestPinReminder(Context ctx, String email){
		boolean retVal = false;
		try {
				JSONObject json = new JSONObject();
				 json.put("email", email);
				 json.put("client_id", Utils.getClientId(email));
				 Response resp = postJson(getBaseURL() + requestPinReminderURI, json.toString());
				 int responseCode = resp.code();
				
				 if (responseCode == 200){
					 String respStr = resp.body().string();
					 JSONObject respJson = new JSONObject(respStr);
					 String respStatus = respJson.getString("status");
					 if (respStatus.equals("success"))
						 retVal = true;
				 }
				 resp.close();
		 		
			} catch (JSONException e) {
				e.getMessage();
			} catch (UnsupportedEncodingException e) {
				e.getMessage();
			} catch (Exception e) {
				e.getMessage();
			}	
		return retVal;
	}
	
	/**
	 * Must run before any request, since getBaseURL reads resources through this Context, which
	 * the singleton keeps.
	 */
	public void setContext(Context ctx){
		this.context = ctx;
	}

	/**
	 * Does not check the status code: any response whose JSON body has status success returns
	 * true, while a non-JSON body such as an HTML error page throws JSONException and returns
	 * false.
	 */
	public boolean verifyAccount(String email, String pin, String initiatingDeviceId) {
		boolean retVal = false;
		try {
				JSONObject json = new JSONObject();
				 json.put("email", email);
				 json.put("pin", pin);
				 json.put("client_id", Utils.getClientId(email));
				 json.put("initiatingDeviceId", initiatingDeviceId);
				 Response resp = postJson(getBaseURL() + requestLocationURI, json.toString());
				 String respStr = resp.body().string();
					 
				 JSONObject respJson = new JSONObject(respStr);
				 String respStatus = respJson.getString("status");
				 if (respStatus.equals("success"))
					 retVal = true;
		} catch (JSONException e) {
			e.getMessage();
		} catch (UnsupportedEncodingException e) {
			e.getMessage();
		} catch (Exception e) {
			e.getMessage();
		}
		
		return retVal;
	}

	
	

}
