/*
 * Signs in to the iCloud web service and then calls its find-me endpoints, all through one lazily
 * built OkHttp client shared by a singleton. loginWithRestful posts the credentials and, on
 * success, stores the find-me base URL in the static findmeURL. refreshClientRestful and
 * playSoundRestful build their URLs from that value, so a successful login must come before them.
 * validateCode and logout post to URLs read from string resources. setContext must be called
 * before any request, because postJson and the resource lookups both use that context.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class IcloudConnector_2FA {
    public static  final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static IcloudConnector_2FA instance;
    private Context context;
    public static String sessionId;
    public static String accountCountry;
    public static String sessionToken;
    public static boolean twoFormFactor = false;
    public static int icloudLoginResponseCode = 0;
    /**
     * Generated once per process; clientId below is likewise fixed for the process lifetime and
     * goes into the query string of every find-me call.
     */
    public static final String frameId = UUID.randomUUID().toString();
    private static final String TAG = "IcloudConnector";
    public static String findmeURL = "";
    public static final String clientId = UUID.randomUUID().toString().toUpperCase();
    private  String generateUUID() {
        return UUID.randomUUID().toString().toUpperCase();
    }
    /**
     * Created on the first call, but the constructor is public, so other instances with their own
     * context and client can also exist.
     */
    public static IcloudConnector_2FA getInstance() {
        if(instance==null)
            instance = new IcloudConnector_2FA();
        return instance;
    }

    public IcloudConnector_2FA() {
    }

    /**
     * Shuts down the dispatcher's executor and drops the client, so the next postJson builds a
     * fresh one using the current context and the partition header passed on that call.
     */
    public void clearHttpCache() {
        if(okHttpClient!=null) {
            okHttpClient.dispatcher().executorService().shutdown();
            okHttpClient = null;
        }
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns "LOGIN_SUCCESS" only for a 200 whose JSON holds webservices.findme.url, and
     * "LOGIN_CONN_ERROR" on any exception, including a network failure or unparsable JSON. Any
     * other case returns null, for example a 401 or a 200 without a find-me URL.
     */
    public String loginWithRestful(String iCloudLoginName, String iCloudLoginPassword) {
        Response response = null;
        try {
            // Both values go through Utils.escapeJson before being formatted in, so quotes in a
            // password cannot break the JSON template.
            String requestJson = String.format("{\"apple_id\":\"%s\",\"extended_login\":true,\"password\":\"%s\", \"trust_tokens\":{},\"remember_me\":true}",Utils.escapeJson(iCloudLoginName),Utils.escapeJson(iCloudLoginPassword));
            Headers.Builder builder = new Headers.Builder();
            builder.add("Content-Type", "application/json");
            builder.add("Origin","https://www.icloud.com");
            response = postJson(Utils.getString(context, R.string.iCloudLoginSetupURL), requestJson,builder.build(),null);
            if (response.code() == 200) {
                String responseText = response.body().string();

                JSONObject jsonRes = new JSONObject(responseText);
                if(jsonRes.has("dsInfo")) {
                    JSONObject dsInfo = jsonRes.getJSONObject("dsInfo");
                    if(dsInfo.has("dsid")) {
                        dsInfo.getString("dsid");
                    }
                    // Only read when dsInfo is present; otherwise the static flag keeps its
                    // earlier value, which is false at startup.
                    if(jsonRes.has("hsaChallengeRequired")) {
                        twoFormFactor = jsonRes.getBoolean("hsaChallengeRequired");
                    }
                }
                if(jsonRes.has("webservices")) {
                    JSONObject webservices = jsonRes.getJSONObject("webservices");
                    if(webservices.has("findme")) {
                        JSONObject findme = webservices.getJSONObject("findme");
                        if(findme.has("url")) {
                            findmeURL = findme.getString("url");
                            return "LOGIN_SUCCESS";
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return "LOGIN_CONN_ERROR";
        } finally {
            if (response != null)
                response.close();
        }
        return null;
    }
    /**
     * Sends no headers and discards both the response and any exception, so the caller never
     * learns whether logout worked.
     */
    public void logout() {
        Response response = null;
        try {
            response = postJson(Utils.getString(context, R.string.iCloudLogoutURL), "{\"trustBrowser\":true, \"allBrowsers\": false}",Headers.of(),null);
        } catch (Exception e) {
        } finally {
            if (response != null) response.close();
        }
    }
    private  final String jsonContentType = "application/json; charset=UTF-8";
    private final String partitionHeaderName = "X-Responding-Partition";

    /**
     * Returns the raw response body on a 200, and null on any other status or on any exception.
     */
    public String playSoundRestful(final String iCloudLoginUsername,final String iCloudLoginPassword,String partition,String theDevice) {
        Response response = null;
        try {
            Headers.Builder builder = new Headers.Builder();
            builder.add("Content-Type", "message/plain");
            builder.add("Origin","https://www.icloud.com");

            // The template has a single %s, for the device id.
            String reqJson = String.format(playSoundRequestJson,theDevice);
            // Replaces ":443" in findmeURL with the service path, so "host:443" becomes
            // "host/fmipservice/client/web/playSound". If findmeURL has no ":443", no path is
            // added. clientBuildNumber and clientMasteringNumber are both "1910Hotfix1".
            String requrl = String.format(findmeURL.replace(":443","/fmipservice/client/web/playSound") + "?clientBuildNumber=%s&clientId=%s&clientMasteringNumber=%s", "1910Hotfix1", clientId, "1910Hotfix1");
            response = postJson(requrl , reqJson,builder.build(),null);
            if (response.code() != 200)
                return null;
            return response.body().string();

        } catch (Exception e) {

        } finally {
            if (response != null) response.close();
        }
        return null;
    }

    String partitionBaseUrl = null;
    /**
     * execute() blocks until the server replies, so this must run off the Android main thread, and
     * the caller owns and must close the returned Response. partitionHeader only takes effect when
     * this call creates the client.
     */
    public Response postJson(String url, String json,Headers headers,String partitionHeader) throws IOException {
        if (okHttpClient== null)
            okHttpClient = CustomOkHttpClient.getOkHttpClient(context,partitionHeader,false);
        RequestBody body = RequestBody.create(JSON, json);
        Request.Builder builder = new Request.Builder();
        builder.url(url).post(body).headers(headers);
        Request request = builder.build();
        return okHttpClient.newCall(request).execute();
    }
    OkHttpClient okHttpClient = null;
    String authRequestJson = "{\"apple_id\":\"%s\",\"password\":\"%s\",\"rememberMe\":true,\"%s\":true,\"trustTokens\":[]}";

    /**
     * Sent unchanged on every refresh.
     */
    String refreshClientRequestJson = "{\"clientContext\":{\"appName\":\"FindMyiPhone\",\"appVersion\":\"3.0\",\"timezone\":\"US/Pacific\",\"inactiveTime\":1,\"apiVersion\":\"3.0\",\"fmly\":true,\"buildVersion\":\"376\",\"clientTimestamp\":0,\"deviceUDID\":null,\"inactiveTime\":1,\"osVersion\":\"14.0\",\"productType\":\"iPhone14,2\"}}";

    /**
     * A 200 or 330 returns the body text. A 403 maps to "LOGIN_ACCOUNT_DISABLED" and any status of
     * 500 or above to "LOGIN_SERVER_ERROR". Other statuses and IOExceptions return null, while
     * runtime exceptions propagate to the caller.
     */
    public String refreshClientRestful(String partition, final String iCloudLoginUsername, final String iCloudLoginPassword) {
        Response response = null;
        try {
            String loginURL  = String.format(findmeURL.replace(":443","/fmipservice/client/web/refreshClient") + "?clientBuildNumber=%s&clientId=%s&clientMasteringNumber=%s", "1910Hotfix1", clientId, "1910Hotfix1");
            Headers.Builder builder = new Headers.Builder();
            builder.add("Content-Type", "message/plain");
            builder.add("Origin","https://www.icloud.com");
            // The partition only matters if no client exists yet; see postJson.
            response = postJson(loginURL, refreshClientRequestJson, builder.build(),partition);
            if (response.code() == 200 || response.code() == 330) {
                String responseText = response.body().string();
                response.close();
                return responseText;
            } else if(response.code()==403) {
                return "LOGIN_ACCOUNT_DISABLED";
            } else if(response.code()>=500) {
                return "LOGIN_SERVER_ERROR";
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (response != null) response.close();
        }
    }

    String playSoundRequestJson = "{\"device\":\"%s\",\"subject\":\"Find My Device Alert\",\"serverContext\":{\"minTrackLocThresholdInMts\":100,\"prefsUpdateTime\":1388957765395,\"maxDeviceLoadTime\":60000,\"authToken\":null,\"classicUser\":false,\"sessionLifespan\":900000,\"serverTimestamp\":1389724347470,\"enableMapStats\":true,\"imageBaseUrl\":\"https://statici.icloud.com\",\"deviceLoadStatus\":\"200\",\"preferredLanguage\":\"en-us\",\"clientId\":\"Y2xpZW50XzI2Njg0MDIwN18xMzg5NzI0MzMwNzU0\",\"lastSessionExtensionTime\":null,\"trackInfoCacheDurationInSecs\":86400,\"isHSA\":false,\"timezone\":{\"tzCurrentName\":\"Eastern Standard Time\",\"previousTransition\":1383458399999,\"previousOffset\":-14400000,\"currentOffset\":-18000000,\"tzName\":\"America/New_York\"},\"callbackIntervalInMS\":2000,\"cloudUser\":true,\"validRegion\":true,\"maxLocatingTime\":90000,\"prsId\":266840207,\"macCount\":0,\"id\":\"server_ctx\"},\"clientContext\":{\"appName\":\"iCloud Find (Web)\",\"appVersion\":\"2.0\",\"timezone\":\"America/New_York\",\"inactiveTime\":6445,\"apiVersion\":\"3.0\",\"fmly\":\"true\"}}";
    /**
     * Treats 200 and 204 as accepted; any other status or an exception yields false.
     */
    public boolean validateCode(String validationCode) {
        String jsonRequest = String.format("{\"verificationCode\":\"%s\", \"trustBrowser\": true}", validationCode);
        Response response = null;
        boolean result = false;
        try {
            Headers.Builder builder = new Headers.Builder();
            builder.add("Content-Type", "application/json");
            builder.add("Origin","https://www.icloud.com");
            builder.add("Referer","https://www.icloud.com");
            response = postJson(Utils.getString(context, R.string.iCloudValidateCodeURL), jsonRequest, builder.build(),null);
            if (response.code() == 204 || response.code() == 200) result = true;
        } catch (Exception e) {
        } finally {
            if (response != null) response.close();
        }
        return result;
    }


}
