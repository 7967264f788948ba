/*
 * Streams a file into a multipart body in 4096-byte chunks. Each chunk is added to the
 * CallBackInfo that MultipartEntity hands over before writing, and the write stops when the report
 * returns false. The file's name and length feed the part header and the total.
 */
package com.ixmerel.tools.http.client.multipart.content;

import com.ixmerel.tools.http.client.multipart.MultipartEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file part; reports the bytes it writes through the entity's CallBackInfo.
 */
public class FileBody implements ContentBody {

    private final File file;
    private final String mimeType;
    /**
     * Starts as the shared DEFAULT, which has no handler, so a write outside a MultipartEntity
     * reports nowhere and is never cancelled.
     */
    private MultipartEntity.CallBackInfo callBackInfo = MultipartEntity.CallBackInfo.DEFAULT;

    public FileBody(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);
                callBackInfo.pos += l;
                // A false return becomes an InterruptedIOException, so the cancellation unwinds
                // the whole write; the finally below still closes the file.
                if (!callBackInfo.doCallBack(false)) {
                    throw new InterruptedIOException("cancel");
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public String getFilename() {
        return file.getName();
    }

    @Override
    public void setCallBackInfo(MultipartEntity.CallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public long getContentLength() {
        return file.length();
    }
}
