// Stand-in for JxBrowser's com.teamdev.jxbrowser.permission.PermissionType (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.permission;

public enum PermissionType {
    CLIPBOARD_READ_WRITE,
    CLIPBOARD_SANITIZED_WRITE,
    GEOLOCATION,
    NOTIFICATIONS,
    OTHER
}
