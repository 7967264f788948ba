package com.ixmerel.tools.http.client.multipart.content;

/**
 * What the part headers say of a body: its MIME type, transfer encoding and length.
 */
public interface ContentDescriptor {

    String getMimeType();

    String getTransferEncoding();

    long getContentLength();
}
