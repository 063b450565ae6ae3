/*
 * Declares one permission-name constant inside a nested permission class.
 */
package com.sysafen.videochat;

public final class Manifest {
    public static final class permission {
        public static final String androiduserstorage = "com.sysafen.androiduserstorage";
    }
}
