/*
 * Rewrites an http or https URL so that its host part becomes a numeric address.
 * getIpUrlFromRealmInUrl uses hostEnd to cut the host out after the scheme. It keeps the host if
 * isIpAdress matches it, and otherwise resolves it through DNS with url2Ip. It then joins scheme,
 * address and the remaining port and path. An empty string returned from it means the host could
 * not be resolved.
 */
package com.ralvalor.safekeyjar.util;

import android.util.Log;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlToIpUtils {
    public static String TAG = "UrlToIpUtils";

    public static String url2Ip(String realmHost) {
        String IPAddress = null;
        InetAddress ReturnStr1 = null;
        Log.v(TAG, "url2Ip start()!");
        try {
            Log.v(TAG, "url2Ip before InetAddress.getByName()");
            // This call blocks for a DNS lookup, and any exception (for example an unknown host)
            // is caught so that null is returned. The text from getHostAddress may be IPv4 or
            // IPv6, depending on which address the lookup returns.
            ReturnStr1 = InetAddress.getByName(realmHost);
            Log.v(TAG, "url2Ip before getHostAddress()");
            IPAddress = ReturnStr1.getHostAddress();
        } catch (Exception e) {
            Log.v(TAG, "url2Ip error()!");
            e.printStackTrace();
            return IPAddress;
        }
        Log.v(TAG, "IPAddress = " + IPAddress);
        return IPAddress;
    }

    public static boolean isIpAdress(String inputString) {
        Pattern p = Pattern
                .compile("^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5]|[*])$");
        Matcher m = p.matcher(inputString);
        return m.matches();
    }
    public static String getIpUrlFromRealmInUrl(String oldUrl)
    {
        String realmString = "";
        String realmIpString = "";
        int startPos = -1;
        int endPos = -1;
        Log.v(TAG, "getIpUrlFromRealmInUrl() start! url =[" + oldUrl);

        StringBuilder ipUrl = new StringBuilder();
        // A URL with any other prefix leaves realmString empty and appends no scheme, so the
        // result contains none of the original URL.
        if (oldUrl.startsWith("https://"))
        {
            startPos = "https://".length();
            endPos = hostEnd(oldUrl, startPos);
            if (endPos == -1) {
                realmString = oldUrl.substring(startPos);
            } else {
                realmString = oldUrl.substring(startPos, endPos);
            }
            ipUrl.append("https://");
            Log.v(TAG, "https realm = [" + realmString);
        } else if (oldUrl.startsWith("http://"))
        {
            startPos = "http://".length();
            endPos = hostEnd(oldUrl, startPos);
            if (endPos == -1)
            {
                realmString = oldUrl.substring(startPos);
            } else
            {
                realmString = oldUrl.substring(startPos, endPos);
            }
            ipUrl.append("http://");
            Log.v(TAG, "http realm = [" + realmString);
        }
        if (!isIpAdress(realmString))
        {
            Log.v(TAG, "isIpAdress = [" + "false");
            // A failed lookup returns null; the empty result tells the caller the URL is unusable.
            realmIpString = url2Ip(realmString);
            if (realmIpString == null)
            {
                return "";
            }
        } else
        {
            realmIpString = realmString;
            Log.v(TAG, "isIpAdress = [" + "true");
        }
        Log.v(TAG, "Ip = [" + realmIpString);
        ipUrl.append(realmIpString);
        // 没有端口和路径时域名之后没有剩余部分
        if (endPos != -1) {
            // The rest keeps its leading ':' or '/', so ":8443/a" is appended directly after the
            // address.
            ipUrl.append(oldUrl.substring(endPos));
        }
        Log.v(TAG, "ipUrl = [" + ipUrl.toString());
        return ipUrl.toString();
    }

    /** The host ends at the first ':' of a port or the first '/' of a path; -1 when neither follows. */
    private static int hostEnd(String url, int startPos) {
        int portPos = url.indexOf(":", startPos);
        int pathPos = url.indexOf("/", startPos);
        if (pathPos != -1 && (portPos == -1 || pathPos < portPos)) {
            return pathPos;
        }
        return portPos;
    }
}
