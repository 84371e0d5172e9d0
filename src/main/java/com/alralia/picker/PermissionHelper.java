/*
 * Forwards permission checks and requests to the given MainActivity's own platform methods,
 * keeping both calls in one place.
 */
package com.alralia.picker;

public final class PermissionHelper {

    public static int checkPermission(MainActivity activity, String permission) {
        // Available from API 23
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        // Available from API 23
        activity.requestPermissions(permissions, requestCode);
    }
}
