/*
 * A multipart body part that writes its bytes to a stream, may report a file name, and takes
 * callback info from MultipartEntity.
 */
package com.ixmerel.tools.http.client.multipart.content;

import com.ixmerel.tools.http.client.multipart.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody extends ContentDescriptor {

    void writeTo(OutputStream out) throws IOException;

    String getFilename();

    void setCallBackInfo(MultipartEntity.CallBackInfo callBackInfo);
}
