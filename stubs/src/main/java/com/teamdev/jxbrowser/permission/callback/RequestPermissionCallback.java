// Stand-in for JxBrowser's com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.permission.callback;

import com.teamdev.jxbrowser.permission.PermissionType;

@FunctionalInterface
public interface RequestPermissionCallback {
    void on(Params params, Action tell);

    final class Params {
        private final PermissionType permissionType;

        public Params(PermissionType permissionType) {
            this.permissionType = permissionType;
        }

        public PermissionType permissionType() {
            return permissionType;
        }
    }

    interface Action {
        void grant();

        void deny();
    }
}
