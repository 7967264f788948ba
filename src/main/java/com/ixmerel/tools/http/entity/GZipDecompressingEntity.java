package com.ixmerel.tools.http.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * An HTTP response contains gzip data, this is a gz response decorator
 */
public class GZipDecompressingEntity extends DecompressingEntity {
    /**
     * Creates a new {@link GZipDecompressingEntity} which will wrap the specified wrapped entity.
     *
     * @param wrapped the non-null {@link HttpEntity} to be wrapped
     */
    public GZipDecompressingEntity(HttpEntity wrapped) {
        super(wrapped);
    }

    @Override
    InputStream decorate(InputStream wrapped) throws IOException {
        // GZIPInputStream reads the gzip header here, so a non-gzip body fails with an IOException
        // at this point.
        return new GZIPInputStream(wrapped);
    }

    @Override
    public Header getContentEncoding() {
        // The content handed on is already decompressed, so no encoding is reported for it.
        return null;
    }
}
