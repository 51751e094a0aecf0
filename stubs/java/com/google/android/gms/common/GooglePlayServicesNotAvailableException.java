package com.google.android.gms.common;

/** Stand-in for the ad service's exception: the service is not on the device. */
public class GooglePlayServicesNotAvailableException extends Exception {
}
