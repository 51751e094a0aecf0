package com.google.android.gms.common;

/** Stand-in for the ad service's exception: the service needs an update or repair. */
public class GooglePlayServicesRepairableException extends Exception {
}
