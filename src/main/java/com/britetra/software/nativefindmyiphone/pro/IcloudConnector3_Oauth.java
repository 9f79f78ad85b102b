/*
 * Signs in to iCloud with an account name and password, then makes a setup call whose JSON reply
 * gives the Find My service URL that later refreshClient and playSound requests are built on.
 * Every request goes through postJson, which lazily creates one shared OkHttpClient and runs calls
 * synchronously on the calling thread. Session values (token, session id, country, service URL)
 * and the per-process client and frame ids live in static fields shared by all instances.
 * setContext must be called first, and a successful login must come before refresh or play-sound
 * calls, because findmeURL starts empty.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;

import com.britetra.software.nativefindmyiphone.json_setup.SetUpClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class IcloudConnector3_Oauth {
	private static final String TAG = "IcloudConnector";
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	public static boolean twoFormFactor = false;
	public static int icloudLoginResponseCode = 0;
	/**
	 * Created once when the class loads and sent as a header on every login attempt in this
	 * process.
	 */
	public static final String frameId= UUID.randomUUID().toString();
	/**
	 * Empty until a login's setup reply is parsed; the refresh and play-sound URLs are derived
	 * from it.
	 */
	public static String findmeURL="";
	/**
	 * Uppercase random id fixed for the process, passed as the clientId query value on setup,
	 * refresh and play-sound URLs.
	 */
	public static final String clientId=UUID.randomUUID().toString().toUpperCase();
	private final String partitionHeaderName = "X-Responding-Partition";
	private final String jsonContentType = "application/json; charset=UTF-8";
	OkHttpClient okHttpClient = null;
	public static String sessionToken = null;
public static String sessionId;
public static String accountCountry;
	private Context context;
	private String generateUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString().toUpperCase();
	}
	String partitionBaseUrl = null;
	/**
	 * Three placeholders, in order: escaped account name, escaped password, and the name of a flag
	 * set to true (login passes "pause2FA").
	 */
	String authRequestJson = "{\"accountName\":\"%s\",\"password\":\"%s\",\"rememberMe\":true,\"%s\":true,\"trustTokens\":[]}";
String refreshClientRequestJson = "{\"clientContext\":{\"appName\":\"FindMyiPhone\",\"appVersion\":\"3.0\",\"timezone\":\"US/Pacific\","+
		"\"inactiveTime\":1,\"apiVersion\":\"3.0\",\"fmly\":true,\"buildVersion\":\"376\"," +
		"\"clientTimestamp\":0,\"deviceUDID\":null,\"inactiveTime\":1,\"osVersion\":\"14.0\",\"productType\":\"iPhone14,2\"}}";

/**
 * Only the device id is substituted; every other field is a fixed value.
 */
String playSoundRequestJson = "{\"device\":\"%s\",\"subject\":\"Find My Device Alert\",\"serverContext\":{\"minTrackLocThresholdInMts\":100,\"prefsUpdateTime\":1388957765395,\"maxDeviceLoadTime\":60000,\"authToken\":null,\"classicUser\":false,\"sessionLifespan\":900000,\"serverTimestamp\":1389724347470,\"enableMapStats\":true,\"imageBaseUrl\":\"https://statici.icloud.com\",\"deviceLoadStatus\":\"200\",\"preferredLanguage\":\"en-us\",\"clientId\":\"Y2xpZW50XzI2Njg0MDIwN18xMzg5NzI0MzMwNzU0\",\"lastSessionExtensionTime\":null,\"trackInfoCacheDurationInSecs\":86400,\"isHSA\":false,\"timezone\":{\"tzCurrentName\":\"Eastern Standard Time\",\"previousTransition\":1383458399999,\"previousOffset\":-14400000,\"currentOffset\":-18000000,\"tzName\":\"America/New_York\"},\"callbackIntervalInMS\":2000,\"cloudUser\":true,\"validRegion\":true,\"maxLocatingTime\":90000,\"prsId\":266840207,\"macCount\":0,\"id\":\"server_ctx\"},\"clientContext\":{\"appName\":\"iCloud Find (Web)\",\"appVersion\":\"2.0\",\"timezone\":\"America/New_York\",\"inactiveTime\":6445,\"apiVersion\":\"3.0\",\"fmly\":\"true\"}}";
final boolean debug_toast_enabled=false;

	private static IcloudConnector3_Oauth instance;

	/**
	 * The context is not set here, so callers must call setContext before any network method.
	 */
	public static IcloudConnector3_Oauth getInstance() {
		if (instance == null) {
			instance = new IcloudConnector3_Oauth();
		}
		return instance;
	}

	public IcloudConnector3_Oauth() {

	}

	/**
	 * Shuts down the dispatcher's executor and drops the client, so the next postJson builds a new
	 * one with the Apple ID passed at that time.
	 */
	public void clearHttpCache() {
		if (okHttpClient != null) {
			okHttpClient.dispatcher().executorService().shutdown();
			okHttpClient = null;
		}
	}

	public Context getContext() {
		return context;
	}


	public boolean validateCode(String code) {
		return true;
	}
	/**
	 * Returns "LOGIN_SUCCESS", "LOGIN_ACCOUNT_DISABLED" or "LOGIN_CONN_ERROR", or null for any
	 * other status, such as 401, or a 403 whose body lacks "locked".
	 */
	public String loginWithRestful(final String apple_id, final String passwd) {
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		Response response = null;
		Response response_setup = null;
		try {
			String url = String.format(Utils.getString(context, R.string.iCloudInitClientOauthURL), apple_id);
			// Escaping keeps a quote or backslash in the account name or password from breaking
			// the JSON body.
			String jsonBody = String.format(authRequestJson,Utils.escapeJson(apple_id),Utils.escapeJson(passwd),"pause2FA");
			Headers.Builder headersBuilder= new  Headers.Builder();
			headersBuilder.add("Origin","https://idmsa.apple.com")
					.add("Content-Type","application/json")
					.add("User-Agent","Mozilla/5.0 (iPad; CPU OS 9_3_4 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko)")
					.add("Accept","application/json, text/javascript, */*; q=0.01")
					.add("X-Apple-Widget-Key","YOUR_WIDGET_KEY")
					.add("X-Apple-Domain-Id","3")
					.add("X-Apple-Frame-Id",frameId)
					.add("X-Requested-With","XMLHttpRequest");


			response = postJson(url, jsonBody, headersBuilder.build(), apple_id);
			Headers headers = response.headers();
			// The first call's status is logged with an empty prefix whatever the outcome; the
			// setup call is logged only on failure.
			Utils.logLoginEvent(mFirebaseAnalytics, "", response.code());
			// These four statuses all continue to the setup step; the session headers are read
			// from the reply in each case.
			if (response.code() == 200 ||response.code() == 330||response.code() ==409||response.code() ==412 ) {

accountCountry=headers.get("X-Apple-ID-Account-Country");
sessionId=headers.get("X-Apple-ID-Session-Id");
				// A 412 reply carries its token in a repair-session header instead of the usual
				// session-token header.
				if (response.code() == 412) {
					sessionToken = headers.get("X-Apple-Repair-Session-Token");
				}else
					sessionToken = headers.get("X-Apple-Session-Token");

				String url2 = String.format(Utils.getString(context, R.string.iCloudLoginSetupOauthURL),"1910Hotfix1",clientId,"1910Hotfix1");
				Headers.Builder headersBuilder2= new  Headers.Builder();
				headersBuilder2.add("Content-Type","message/plain");
				headersBuilder2.add("Origin","https://www.icloud.com");


				// The token from the first reply is sent as dsWebAuthToken together with the
				// account country.
				response_setup = postJson(url2, String.format("{\"accountCountryCode\":\"%s\",\"dsWebAuthToken\":\"%s\"}",accountCountry,sessionToken),headersBuilder2.build(), apple_id);
				int code= response_setup.code();
				Headers headers2 = response_setup.headers();
				// The body can be read only once, so it is kept as a string before Gson parses it.
				String jSonString2 = response_setup.body().string();

				GsonBuilder builder = new GsonBuilder();
				Gson gson = builder.create();
				SetUpClient setUpClient =gson.fromJson(jSonString2,SetUpClient.class);

				// The flag is only ever set to true here, never cleared.
				List<String> cookies =headers2.values("Set-Cookie");
				if(cookies !=null){
					for(String cookie : cookies){
						if(cookie.contains("X_APPLE_WEB_KB")){
							MainActivity.warnAboutEmail=true;
						}
					}
				}
				// If the reply lacks webservices or findme, the exception is caught below,
				// "LOGIN_CONN_ERROR" is returned and findmeURL keeps its old value.
				findmeURL=setUpClient.getWebservices().getFindme().getUrl();


				return "LOGIN_SUCCESS";
			} else if  (response.code()==403&&response.body().string().contains("locked")) {
				return "LOGIN_ACCOUNT_DISABLED";
			}

		} catch (Exception ex) {
			// Only set when the setup call itself returned, so first-call failures skip this log.
			if (response_setup != null){
				Utils.logLoginEvent(mFirebaseAnalytics, "setup_", response_setup.code());
			}
			Utils.sendNoneFatalException(ex,context);
			return "LOGIN_CONN_ERROR";
		} finally {
			// Runs after any return, so both bodies have already been read by then.
			if (response != null) {
				response.close();
			}
			if (response_setup != null) {
				response_setup.close();
			}
		}
		return null;
	}

	/**
	 * Any failure is ignored and nothing is returned; the Apple ID passed is null, which matters
	 * only if no client exists yet.
	 */
	public void logout(){
		Response response = null;
		Headers.Builder headersBuilder_logout = new  Headers.Builder();
		headersBuilder_logout.add("Content-Type","message/plain");
		headersBuilder_logout.add("Origin","https://www.icloud.com");
		try {
			response =postJson(Utils.getString(context, R.string.iCloudLogoutURL), "{\"trustBrowser\":true, \"allBrowsers\": false}", headersBuilder_logout.build(), null);
		} catch (Exception e) {
		} finally {
			if (response != null) {
				response.close();
			}
		}

	}
	public String playSoundRestful(String appleId, String passwd, String partitionId, String device_id) {

		Response response = null;

		try {

			Headers.Builder headersBuilder2= new  Headers.Builder();
			headersBuilder2.add("Content-Type","message/plain");
			headersBuilder2.add("Origin","https://www.icloud.com");
			final String jsonBody = String.format(playSoundRequestJson, device_id);

			response = postJson(String.format(findmeURL.replace(":443","/fmipservice/client/web/playSound")+ "?clientBuildNumber=%s&clientId=%s&clientMasteringNumber=%s","1910Hotfix1",clientId,"1910Hotfix1"), jsonBody,headersBuilder2.build(), null);
			// Any status but 200, or any exception, ends in null.
			if ( response.code()==200) {

				return response.body().string();

			}
		} catch (Exception ex) {

		} finally {
			if (response != null) {
				response.close();
			}
		}
		return null;
	}

	/**
	 * The caller owns the returned Response and must close it; appleId is used only when the
	 * shared client is first created.
	 */
	public Response postJson(String url, String json, Headers headers, String appleId)
		throws IOException  {

		if (okHttpClient == null) {
			okHttpClient = CustomOkHttpClient.getOkHttpClient(context, appleId, false);
		}
		RequestBody body = RequestBody.create(JSON, json);
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.headers(headers)
				.build();

		return okHttpClient.newCall(request).execute();
	}

	/**
	 * Returns the body for 200 or 330, "LOGIN_ACCOUNT_DISABLED" for 403, "LOGIN_SERVER_ERROR" for
	 * 500 and above, and null otherwise; only IOException is caught, so other exceptions reach the
	 * caller.
	 */
	public String refreshClientRestful(String apple_id, String password, String partitionId) {
		Response response = null;
		try {
			final String url =String.format(findmeURL.replace(":443","/fmipservice/client/web/refreshClient")+ "?clientBuildNumber=%s&clientId=%s&clientMasteringNumber=%s","1910Hotfix1",clientId,"1910Hotfix1");
			Headers.Builder headersBuilder= new  Headers.Builder();
			headersBuilder.add("Content-Type","message/plain");
			headersBuilder.add("Origin","https://www.icloud.com");


			response = postJson(url, refreshClientRequestJson,headersBuilder.build(), apple_id);
			if (response.code() == 200 ||response.code() == 330) {
				return response.body().string();
			} else if  (response.code()==403) {
				return "LOGIN_ACCOUNT_DISABLED";
			} else if (response.code() >= 500) {
				return "LOGIN_SERVER_ERROR";
			}


		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (response != null) {
				response.close();
			}
		}
		return null;
	}

	/**
	 * Used for string resources, analytics and building the HTTP client, so it must be set before
	 * any request.
	 */
	public void setContext(Context context) {
		this.context = context;
	}


}
