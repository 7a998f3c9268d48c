/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.cyribex.cloud.mueblesalba;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyribex.cloud.mueblesalba.permission.C2D_MESSAGE";
    }
}
