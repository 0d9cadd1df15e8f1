/*
 * Holds one permission name string as a static constant.
 */
package com.priralia.runaway2;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.priralia.runaway2.permission.C2D_MESSAGE";
    }
}
