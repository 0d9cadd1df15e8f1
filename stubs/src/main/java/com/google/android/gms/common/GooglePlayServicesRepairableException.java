/*
 * Stand-in for Play Services' exception (see GooglePlayServicesUtil): Play Services needs an
 * update; the stand-in never throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
