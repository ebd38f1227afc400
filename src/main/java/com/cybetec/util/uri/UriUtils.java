package com.cybetec.util.uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class UriUtils
{
    public static String encodeURLComponent(String value)
    {
        try {
            // URLEncoder encodes form data and turns spaces into '+', so those are swapped for
            // %20, as a path or query component expects.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // the url without its last count path segments
    public static String subUrl(String url, int count)
    {
        String result = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        // Stops before a slash at index 0: for "a/b/c" with count 5 the loop cuts to "a/b" and
        // then "a", and stops there.
        for (int i = 0; i < count && result.lastIndexOf('/') > 0; i++) {
            result = result.substring(0, result.lastIndexOf('/'));
        }
        return result;
    }

    public static String getHost(String url)
    {
        try {
            return new URI(url).getHost();
        }
        catch (Exception e) {
            return null;
        }
    }
}
