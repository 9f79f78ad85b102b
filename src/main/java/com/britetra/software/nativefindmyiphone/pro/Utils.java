/*
 * Static helpers: a fixed client id derived from an e-mail, a cookie jar kept in the given
 * SharedPreferences, escaping of JSON string bodies, and error logging of a non-fatal exception
 * through MyExceptionParser.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import okhttp3.CookieJar;

public class Utils {
    private static final String TAG = "Utils";

    public static String getString(Context ctx, int id) {
        return ctx.getString(id);
    }

    // The same e-mail always gives the same id
    public static String getClientId(String email) {
        // nameUUIDFromBytes hashes the UTF-8 bytes with MD5 into a version 3 UUID, and a null
        // e-mail throws NullPointerException.
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static CookieJar getCookieJar(SharedPreferences prefs) {
        return new CustomPersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(prefs));
    }

    // Escapes a value for use inside a JSON string
    public static String escapeJson(String s) {
        String quoted = JSONObject.quote(s);
        // JSONObject.quote adds surrounding double quotes, and cutting the first and last
        // character leaves only the escaped body, so a"b gives a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }

    public static void sendNoneFatalException(Exception e, Context ctx) {
        // The text is built from the label Non-fatal exception plus the parsed exception, and is
        // written only to the error log under tag Utils.
        Log.e(TAG, new MyExceptionParser().getDescription("Non-fatal exception", e));
    }
}
