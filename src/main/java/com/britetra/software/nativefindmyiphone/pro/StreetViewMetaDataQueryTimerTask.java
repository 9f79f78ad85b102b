/*
 * One-shot TimerTask that fetches Street View metadata JSON from a URL, parses it with Gson and
 * sends the result to a Handler. When the fetch or parse fails, or the metadata has no location,
 * it sends metadata holding the coordinates from setOrigLatLng instead. The handler therefore
 * always receives a non-null object with a location. Set the URL, the handler and the coordinates
 * before scheduling the task.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.os.Handler;
import android.os.Message;

import com.britetra.software.nativefindmyiphone.json.StreetViewLocation;
import com.britetra.software.nativefindmyiphone.json.StreetViewMetaData;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URL;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StreetViewMetaDataQueryTimerTask extends TimerTask {
    URL url;
    Handler handler;
    String json;

    GoogleMap map;

    StreetViewMetaData streetViewMetaData = null;

    public  StreetViewMetaDataQueryTimerTask() {

    }

    public StreetViewMetaDataQueryTimerTask(URL url,Handler handler) {
        this.url=url;
        this.handler=handler;
    }

    /**
     * Returns the trimmed body for any status code, including error pages, and an empty string if
     * the request throws.
     */
    public static String makeCall(URL url) {
        StringBuffer buf = new StringBuffer(url.toString());
        String result = "";
        Request request = new Request.Builder().url(buf.toString()).build();
        try {
            OkHttpClient client = Utils.getReusableHttpClient();
            Response response = client.newCall(request).execute();
            result = response.body().string();
        }catch(Exception e) {
            e.printStackTrace();

        }
        return result.trim();
    }

    private static StreetViewMetaData parseGoogleParse(final String response) {
        GsonBuilder bldr = new GsonBuilder();
        bldr.disableHtmlEscaping();
        Gson gson =  bldr.create();
        return gson.fromJson(response, StreetViewMetaData.class);
    }

    public Handler getHandler() {
        return handler;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public void run() {
        // An empty body from a failed call either parses to null or throws; both cases lead to the
        // fallback below.
        json = makeCall(url);
        try {
            streetViewMetaData = parseGoogleParse(json);
        } catch (Exception ex) {

        }
        // Example: with setOrigLatLng(48.1, 11.5), a failed query still delivers a location of
        // 48.1, 11.5.
        if(streetViewMetaData ==null || streetViewMetaData.getLocation()==null) {
            streetViewMetaData = new StreetViewMetaData();
            StreetViewLocation location = new StreetViewLocation();
            location.setLat(origLat);
            location.setLng(orgLng);
            streetViewMetaData.setLocation(location);
        }
        Message msg = Message.obtain();
        msg.obj = streetViewMetaData;
        msg.setTarget(handler);
        msg.sendToTarget();
        // Cancelling here means the task runs only once, even if the timer schedules it to repeat.
        this.cancel();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setUrl(URL url) {
        this.url = url;
    }
    /**
     * Both stay 0.0 if setOrigLatLng is never called, so the fallback location would be 0, 0.
     */
    double origLat;
    double orgLng;
    public void setOrigLatLng(double lat,double lng) {
        origLat = lat;
        orgLng = lng;
    }
}
