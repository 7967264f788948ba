package com.ixmerel.tools.bitmap.callback;

/**
 * Where a displayed bitmap came from.
 */
public enum BitmapLoadFrom {
    MEMORY_CACHE, DISK_CACHE, URI
}
