/*
 * Presents a compressed entity as its decompressed bytes. getContent wraps the raw stream with the
 * subclass's decorate, and writeTo copies that decompressed stream out.
 */
package com.ixmerel.tools.http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a compressed response entity; subclasses decorate the raw stream with a decompressor.
 */
abstract class DecompressingEntity extends HttpEntityWrapper {

    private InputStream content;

    DecompressingEntity(final HttpEntity wrapped) {
        super(wrapped);
    }

    abstract InputStream decorate(final InputStream wrapped) throws IOException;

    @Override
    public InputStream getContent() throws IOException {
        // A streaming entity yields one underlying stream, so its decorator is built once and
        // returned on every call. A non-streaming one gets a fresh decorator each time.
        if (wrappedEntity.isStreaming()) {
            if (content == null) {
                content = decorate(wrappedEntity.getContent());
            }
            return content;
        }
        return decorate(wrappedEntity.getContent());
    }

    @Override
    public long getContentLength() {
        // the decompressed length is not known in advance
        return -1;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        InputStream in = getContent();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } finally {
            // Closing the decompressing stream here ends this use of the content once it has been
            // copied.
            in.close();
        }
    }
}
