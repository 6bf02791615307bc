/*
 * Stand-in for Google Play services' exception "Play services need an update or repair"
 * (com.google.android.gms.common). The advertising id stand-in never throws it; the SDK only
 * catches it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
