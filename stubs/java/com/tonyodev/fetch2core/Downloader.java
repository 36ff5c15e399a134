// Small replacement for Fetch's core module (not served here): the HTTP client that a download
// manager hands each transfer to.
package com.tonyodev.fetch2core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface Downloader {

    /** Whether a file is fetched in one piece or in parallel parts. */
    enum FileDownloaderType {
        SEQUENTIAL, PARALLEL
    }

    /** Sends a GET for url with the given headers and returns the open response. */
    Response execute(String url, Map<String, String> headers) throws IOException;

    interface Response extends Closeable {
        int getCode();

        /** The body's length in bytes, or -1 when the server did not say. */
        long getContentLength();

        InputStream getByteStream();
    }
}
