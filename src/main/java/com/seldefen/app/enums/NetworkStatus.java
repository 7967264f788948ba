/*
 * Names the possible network connection states: unknown, Wi-Fi, mobile, unconnected.
 */
package com.seldefen.app.enums;

public enum  NetworkStatus {
    UNKNOWN,
    WIFI,
    MOBILE,
    UNCONNECTED
}
