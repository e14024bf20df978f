package com.cynovik.downloader.network;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Cookies of this process, kept per host, and the URL helpers HttpConn uses.
 */
public class CookieMgr {
    private static final Map<String, Map<String, String>> sCookies = new HashMap<>();

    /**
     * The "name=value; name2=value2" header for the request's host, or null if it has none.
     */
    public static synchronized String getCookies(HttpConn.Request req) {
        Map<String, String> cookies = sCookies.get(getHostFromURL(req.url));
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return sb.toString();
    }

    /**
     * Keeps the name=value part of one Set-Cookie value; the attributes after it are dropped.
     */
    public static synchronized void setCookies(HttpConn.Request req, String cookie) {
        String pair = cookie.split(";")[0].trim();
        int eq = pair.indexOf('=');
        if (eq <= 0) {
            return;
        }
        String host = getHostFromURL(req.url);
        Map<String, String> cookies = sCookies.get(host);
        if (cookies == null) {
            cookies = new HashMap<>();
            sCookies.put(host, cookies);
        }
        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
    }

    public static String getHostFromURL(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * The explicit port, else 443 for https and 80 otherwise.
     */
    public static int getPortFromURL(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    public static String getPathFromURL(String url) {
        String path = Uri.parse(url).getPath();
        return path == null || path.length() == 0 ? "/" : path;
    }

    /**
     * The URL a request really addresses: the one in its post data if any, the target of a
     * convert.cgi?url= proxy URL, written with http:// (secure[0] tells whether it was https);
     * bBaseUrl[0] tells whether it is a site root.
     */
    public static void getEffectiveURL(HttpConn.Request req, String[] url, boolean[] secure, boolean[] bBaseUrl) {
        String u = req.urlInPostData != null && req.urlInPostData.length() > 0 ? req.urlInPostData : req.url;
        if (u.contains("/cgi-bin/convert.cgi") && Uri.parse(u).getQueryParameter("url") != null) {
            u = Uri.parse(u).getQueryParameter("url");
        }
        secure[0] = u.regionMatches(true, 0, "https://", 0, 8);
        url[0] = secure[0] ? "http://" + u.substring(8) : u;
        bBaseUrl[0] = "/".equals(getPathFromURL(url[0]));
    }
}
