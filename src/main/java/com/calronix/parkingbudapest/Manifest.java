/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.calronix.parkingbudapest;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calronix.parkingbudapest.permission.C2D_MESSAGE";
    }
}
