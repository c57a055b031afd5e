package com.ralnenor;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.BufferedSink;

/**
 * Supplies the request body for a HTTP request and describes its content type.
 */
public abstract class RequestBody extends okhttp3.RequestBody {
    /**
     * Returns the Content-Type header for this body.
     */
    public abstract MediaType contentType();

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call to {@link
     * #writeTo}, or -1 if that count is unknown.
     */
    public long contentLength() throws IOException {
        // -1 means the length is unknown. Bodies from create report their exact byte count.
        return -1;
    }

    /** Writes the content of this request to {@code sink}. */
    public abstract void writeTo(BufferedSink sink) throws IOException;

    /**
     * Returns a new request body that transmits {@code content}. If {@code contentType} lacks a charset,
     * {@code UTF-8} is used instead.
     */
    public static RequestBody create(MediaType contentType, String content) {
        // A null content type sends UTF-8 bytes with no type. A type without a charset gets ";
        // charset=utf-8" appended so the header matches the bytes.
        Charset charset = Util.UTF_8;
        if (contentType != null) {
            charset = contentType.charset();
            if (charset == null) {
                charset = Util.UTF_8;
                contentType = MediaType.parse(contentType + "; charset=utf-8");
            }
        }
        byte[] bytes = content.getBytes(charset);
        return create(contentType, bytes);
    }

    /** Returns a new request body that transmits {@code content}. */
    public static RequestBody create(final MediaType contentType, final byte[] content) {
        return create(contentType, content, 0, content.length);
    }

    /** Returns a new request body that transmits {@code content}. */
    public static RequestBody create(final MediaType mediaType, final byte[] content,
                                     final int offset, final int byteCount) {
        if (content == null)
            throw new NullPointerException("content == null");
        // The offset and count are checked here, so a bad slice fails when the body is created,
        // not when it is written.
        Util.checkOffsetAndCount(content.length, offset, byteCount);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return byteCount;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The array is not copied, so changes made to it before sending change what is
                // sent. Each write sends the same slice.
                sink.write(content, offset, byteCount);
            }
        };
    }
}
