package com.google.android.gms.common;

/*
 * Stand-in for Google Play services' ConnectionResult (Play services is a host app not present
 * here): the outcome of a connection attempt.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
