/*
 * Percent-encodes each path segment of a string while keeping "/" separators, and writes spaces as
 * "%20" rather than the "+" that URLEncoder would produce.
 */
package com.nordeto.simplecast.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class UriUtils {

    public static String encodeUri(String uri) {
        StringBuilder newUri = new StringBuilder();
        // With returnDelims set, "/" and " " come back as tokens of their own: "/my file.jpg"
        // splits into "/", "my", " ", "file.jpg" and is rebuilt as "/my%20file.jpg".
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);

        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            switch (tok) {
                case "/":
                    newUri.append("/");
                    break;
                case " ":
                    newUri.append("%20");
                    break;
                default: {
                    try {
                        // Form encoding leaves letters, digits and . - * _ as they are and turns
                        // other characters into UTF-8 %XX bytes, so "ä" becomes "%C3%A4".
                        newUri.append(URLEncoder.encode(tok, "UTF-8"));
                    } catch (UnsupportedEncodingException uee) {
                        // the token is skipped
                    }
                }
            }
        }

        return newUri.toString();
    }
}
