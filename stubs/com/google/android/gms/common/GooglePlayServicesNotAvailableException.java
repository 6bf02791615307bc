/*
 * Stand-in for Google Play services' exception "Play services missing or unusable"
 * (com.google.android.gms.common). The advertising id stand-in never throws it; the SDK only
 * catches it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
