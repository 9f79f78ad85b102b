/*
 * Sends JSON POST requests for login, device refresh, sound playback and code validation to a
 * remote service through postJson. postJson lazily builds one shared OkHttpClient from
 * CustomOkHttpClient and adds fixed headers, plus Basic authorization when both credentials are
 * given. The Restful methods format a URL resource with the email. On status 330 they read a
 * redirect host from a response header, substitute it for the base host and repeat the request
 * once. setContext must come first, since resource lookups and client creation use the stored
 * Context, and each caller of postJson here closes its Response in a finally block.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class IcloudConnector3 {
	private static final String TAG = "IcloudConnector";
	/**
	 * Result strings of loginWithRestful, which returns null when no rule matches, for example a
	 * 401 whose body lacks userInfo.
	 */
	public static final String LOGIN_ACCOUNT_DISABLED = "LOGIN_ACCOUNT_DISABLED";
	public static final String LOGIN_SERVER_ERROR = "LOGIN_SERVER_ERROR";
	public static final String LOGIN_CONN_ERROR = "LOGIN_CONN_ERROR";
	public static final String LOGIN_INVALID_PASSWORD = "LOGIN_INVALID_PASSWORD";
	public static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
	/**
	 * Also used by FindAndroidConnector for its request bodies.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final String partitionHeaderName = "X-Responding-Partition";
    private final String jsonContentType = "application/json; charset=UTF-8";
    public static boolean twoFormFactor = false;
	public static int icloudLoginResponseCode = 0;
	/**
	 * Built by the first postJson call with that call's email; later calls reuse it whatever email
	 * they pass, until clearHttpCache resets it.
	 */
	OkHttpClient okHttpClient = null;
	private Context context;
	private static IcloudConnector3 instance = null;
    String partitionBaseUrl = null;

	FirebaseRemoteConfig mFirebaseRemoteConfig;
	/**
	 * Body of the login and refresh calls, sent unchanged with each request.
	 */
	String clientContextRequestJson = "{\"clientContext\":{\"appName\":\"FindMyiPhone\",\"appVersion\":\"6.0\",\"timezone\":\"US/Pacific\",\"inactiveTime\":1,\"deviceListVersion\":3,\"apiVersion\":\"6.0\",\"fmly\":true,\"buildVersion\":\"376\",\"clientTimestamp\":0,\"deviceUDID\":null,\"inactiveTime\":1,\"osVersion\":\"14.0\",\"productType\":\"iPhone14,2\"}}";
	
	/**
	 * Template with a single %s that String.format fills with the device id, inserted as-is
	 * between quotes, so the id must contain no quote characters.
	 */
	String playSoundRequestJson = "{\"device\":\"%s\",\"subject\":\"Find My Device Alert\",\"serverContext\":{\"minTrackLocThresholdInMts\":100,\"prefsUpdateTime\":1388957765395,\"maxDeviceLoadTime\":60000,\"authToken\":null,\"classicUser\":false,\"sessionLifespan\":900000,\"serverTimestamp\":1389724347470,\"enableMapStats\":true,\"imageBaseUrl\":\"https://statici.icloud.com\",\"deviceLoadStatus\":\"200\",\"preferredLanguage\":\"en-us\",\"clientId\":\"Y2xpZW50XzI2Njg0MDIwN18xMzg5NzI0MzMwNzU0\",\"lastSessionExtensionTime\":null,\"trackInfoCacheDurationInSecs\":86400,\"isHSA\":false,\"timezone\":{\"tzCurrentName\":\"Eastern Standard Time\",\"previousTransition\":1383458399999,\"previousOffset\":-14400000,\"currentOffset\":-18000000,\"tzName\":\"America/New_York\"},\"callbackIntervalInMS\":2000,\"cloudUser\":true,\"validRegion\":true,\"maxLocatingTime\":90000,\"prsId\":266840207,\"macCount\":0,\"id\":\"server_ctx\"},\"clientContext\":{\"appName\":\"iCloud Find (Web)\",\"appVersion\":\"6.0\",\"timezone\":\"America/New_York\",\"inactiveTime\":6445,\"apiVersion\":\"6.0\",\"fmly\":\"true\"}}";
	
	private String generateUUID(){
		return UUID.randomUUID().toString().toUpperCase();
	}

	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static IcloudConnector3 getInstance() {
		if (instance == null)
			instance = new IcloudConnector3();
		return instance;
	}
	
	/**
	 * Drops the client so the next postJson rebuilds it, which is how loginWithRestful gets a
	 * client built with the new email.
	 */
	public void clearHttpCache(){
		if (okHttpClient != null){
			okHttpClient.dispatcher().executorService().shutdown();
			okHttpClient = null;
		}
	}
	
	public Context getContext(){
		return context;
	}
	
	/**
	 * Returns LOGIN_SUCCESS whenever the final body contains userInfo, whatever the status.
	 * Otherwise 403 gives LOGIN_ACCOUNT_DISABLED, 500 or higher gives LOGIN_SERVER_ERROR, and 200
	 * or anything else gives null. Example: a 503 with an HTML body yields LOGIN_SERVER_ERROR. Any
	 * exception, including a 330 without the redirect header (replace with null throws
	 * NullPointerException), returns LOGIN_CONN_ERROR.
	 */
	public String loginWithRestful(String email, String passwd){
		Response response = null;
		try {
			// Clears the singleton's client so postJson rebuilds it with this login's email.
			getInstance().clearHttpCache();
			String initUrl = String.format(Utils.getString(context, R.string.iCloudInitClientRestURL), email);
			response = postJson(initUrl, clientContextRequestJson, email, passwd);
			Headers headers = response.headers();
			// 330: the account lives on another host, repeat the request there
			if (response.code() == 330){
				String redirectHost = headers.get(Utils.getString(context, R.string.RedirectHostHeaderName));
				// Only the base host text changes, so the path and formatted email stay as they
				// were.
				initUrl = initUrl.replace(Utils.getString(context, R.string.RestBaseHost), redirectHost);
				response.close();
				response = postJson(initUrl, clientContextRequestJson, email, passwd);
			}
			
			String initResponseBody = response.body().string();
			
			String loginResult = null;
			if (initResponseBody.contains("userInfo"))
				loginResult = LOGIN_SUCCESS;
			
			if (   loginResult == null
				&& response.code() != 200 
				&& response.code() != 330)
			{
				if (response.code() == 403)
					loginResult = LOGIN_ACCOUNT_DISABLED;
				else if (response.code() >= 500)
					loginResult = LOGIN_SERVER_ERROR; 
			}
			
			return loginResult;
		} catch (Exception e) {
			Utils.sendNoneFatalException(e, context);
			e.printStackTrace();
			return LOGIN_CONN_ERROR;
		} finally {
			// Closes only the current response; the one before a redirect was closed before the
			// retry.
			if (response != null)
				response.close();
		}
	}

	public void logout() {}

	/**
	 * Posts the filled sound template to partitionBaseUrl plus the sound path with no
	 * Authorization header; returns the body on 200 and null otherwise.
	 */
	public String playSound(String email, String passwd, String partitionBaseUrl, String deviceId) {
		String respStr = null;
		Response response = null;
		try {
			String jsonData = String.format(playSoundRequestJson, deviceId);
			response = postJson(partitionBaseUrl + Utils.getString(context, R.string.iCloudPlaySoundURI), jsonData, null, null);
			if (response.code() == 200){
				respStr = response.body().string();
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			if (response != null)
				response.close();
		}
		return respStr;
	}

	/**
	 * Sends Basic credentials and follows one 330 redirect; returns an empty string on 200 and
	 * null otherwise, so callers can only test for null.
	 */
	public String playSoundRestful(String email, String passwd, String partitionBaseUrl, String deviceId) {
		Response response = null;
		try {
			String jsonData = String.format(playSoundRequestJson, deviceId);
			String url = String.format(Utils.getString(context, R.string.iCloudPlaySoundRestURL), email);
			response = postJson(url, jsonData, email, passwd);
			if (response.code() == 330){
				String redirectHost = response.headers().get(Utils.getString(context, R.string.RedirectHostHeaderName));
				String newUrl = url.replace(Utils.getString(context, R.string.RestBaseHost), redirectHost);
				response.close();
				response = postJson(newUrl, jsonData, email, passwd);
			}
			if (response.code() == 200){
				// The finally block still closes the response after this return.
				return "";
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			if (response != null)
				response.close();
		}
		return null;
	}

	public Response postJson(String url, String jsonBody, String email, String password) throws IOException {
		if (okHttpClient == null) 
		  okHttpClient = CustomOkHttpClient.getOkHttpClient(context, email, true);

        RequestBody body = RequestBody.create(JSON, jsonBody);
        Request.Builder builder = new Request.Builder()
        		.url(url)
                .post(body)
                .addHeader("Origin", "https://www.icloud.com")
	            .addHeader("Referer", "https://www.icloud.com/")
                .addHeader("User-Agent", "FindMyiPhone/376 CFNetwork/672.0.8 Darwin/14.0.0")
	            .addHeader("Accept-Language", "en-US")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Connection", "keep-alive")
	            .addHeader("X-Apple-Realm-Support", "1.0")
	            .addHeader("X-Apple-Find-Api-Ver", "3.0")
	            .addHeader("X-Apple-Authscheme", "UserIdGuest")
                ;
        if (email != null && password != null){
        	String userCredentials = email + ":" + password;
            // NO_WRAP keeps the encoded value on one line, since a line break inside a header
            // value would make it invalid.
            String basicAuth = "Basic " + new String(Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP));
        	builder.addHeader("Authorization", basicAuth);
        }
        Request request = builder.build();          

		
        return okHttpClient.newCall(request).execute();
    }
	
	/**
	 * Sends no credentials and returns an empty string, not null, for non-200 statuses and
	 * exceptions.
	 */
	public String refreshClient(String email, String passwd, String partitionBaseUrl){
		String respStr = "";
		Response response = null;
		try {
			response = postJson(partitionBaseUrl + Utils.getString(context, R.string.iCloudRefreshClientURI), clientContextRequestJson, null, null);
			if (response.code() == 200){
				respStr = response.body().string();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (response != null)
				response.close();
		}
		return respStr;
	}

	/**
	 * Returns the body of the last response after at most one 330 redirect, even if the retried
	 * request does not answer 200. Returns null for other statuses or an IOException; runtime
	 * exceptions such as a missing redirect header reach the caller.
	 */
	public String refreshClientRestful(String email, String passwd, String partitionBaseUrl){
		Response response = null;
		try {
			String url = String.format(Utils.getString(context, R.string.iCloudRefreshClientRestURL), email);
			response = postJson(url, clientContextRequestJson, email, passwd);
			if (response.code() == 330 || response.code() == 200){
				if (response.code() == 330){
					String redirectHost = response.headers().get(Utils.getString(context, R.string.RedirectHostHeaderName));
					String newUrl = url.replace(Utils.getString(context, R.string.RestBaseHost), redirectHost);
					response.close();
					response = postJson(newUrl, clientContextRequestJson, email, passwd);
				}
				// The body is read here, before finally closes the response.
				return response.body().string();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (response != null)
				response.close();
		}
		return null;
	}

	public void setContext(Context ctx){
		this.context = ctx;
	}

	/**
	 * Posts the code without credentials; only status 204 counts as valid, and any exception
	 * leaves false.
	 */
	public boolean validateCode(String code){
		String jsonData = String.format("{\"code\":\"%s\"}", code);
		boolean result = false;
		Response response = null;
		try {
			response = postJson("https://idmsa.apple.com/appleauth/auth/verify/trusteddevice/securitycode", jsonData, null, null);
			if (response.code() == 204)
				result = true;
		} catch (Exception e) {
			
		} finally {
			if (response != null)
				response.close();
		}
		
		return result;
	}
}
