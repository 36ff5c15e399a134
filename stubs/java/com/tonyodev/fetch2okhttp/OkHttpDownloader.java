// Small replacement for Fetch's OkHttp module (not served here): hands each transfer to OkHttp.
// Every transfer runs in one piece, whichever FileDownloaderType is asked for.
package com.tonyodev.fetch2okhttp;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpDownloader implements Downloader {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    public OkHttpDownloader(FileDownloaderType fileDownloaderType) {
    }

    @Override
    public Downloader.Response execute(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        final okhttp3.Response response = CLIENT.newCall(builder.build()).execute();
        return new Downloader.Response() {
            @Override
            public int getCode() {
                return response.code();
            }

            @Override
            public long getContentLength() {
                return response.body().contentLength();
            }

            @Override
            public InputStream getByteStream() {
                return response.body().byteStream();
            }

            @Override
            public void close() {
                response.close();
            }
        };
    }
}
