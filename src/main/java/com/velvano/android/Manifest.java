/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.velvano.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.velvano.android.permission.C2D_MESSAGE";
    }
}
