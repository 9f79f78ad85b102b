package com.britetra.software.nativefindmyiphone.pro;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * CookieJar that keeps cookies in a cache and persists the persistent ones
 */
public class CustomPersistentCookieJar implements ClearableCookieJar {

    private CookieCache cache;
    private CookiePersistor persistor;

    public CustomPersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;

        this.cache.addAll(persistor.loadAll());
    }

    private static List<Cookie> filterPersistentCookies(List<Cookie> cookies) {
        List<Cookie> persistentCookies = new ArrayList<>();

        for (Cookie cookie : cookies) {
            if (cookie.persistent()) {
                persistentCookies.add(cookie);
            }
        }
        return persistentCookies;
    }

    // A cookie only counts as expired a year after its expiry date
    private static boolean isCookieExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis() - (365L * 24 * 60 * 60 * 1000);
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);

        // Only persistent cookies are saved in the persistor
        persistor.saveAll(filterPersistentCookies(cookies));
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookiesToRemoveFromPersistor = new ArrayList<>();
        List<Cookie> validCookies = new ArrayList<>();

        // Iterate against all cookies stored in the cache
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie currentCookie = it.next();

            // If the cookie is expired it should be removed in cache and persistor
            if (isCookieExpired(currentCookie)) {
                cookiesToRemoveFromPersistor.add(currentCookie);
                it.remove();

                // If the cookie matches the url add it to the list to be returned
            } else if (currentCookie.matches(url)) {
                validCookies.add(currentCookie);
            }
        }

        // Remove the expired cookies from the persistor in one call
        persistor.removeAll(cookiesToRemoveFromPersistor);

        return validCookies;
    }

    @Override
    public synchronized void clearSession() {
        // Remove all session cookies
        cache.clear();
        cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }
}
