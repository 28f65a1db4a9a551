// Stand-in for the host platform's com.garvozo.ignition.gateway.util.MimeTypeUtils (not in the repository).
package com.garvozo.ignition.gateway.util;

import javax.servlet.http.HttpServletRequest;
public class MimeTypeUtils {

    /** True when the request body is multipart (content type "multipart/..."). */
    public static boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase(java.util.Locale.ROOT).startsWith("multipart/");
    }
}
