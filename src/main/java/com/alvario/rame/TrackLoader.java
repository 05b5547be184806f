package com.alvario.rame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** Loads a live stream's metadata from the SHOUTcast /7.html page of its server. */
final class TrackLoader {
    /** The stream URI is not an http(s) address with a host. Final: retrying can't help. */
    static final int ERROR_BAD_URI = -1;
    /** Connecting or reading failed, or the server answered with an error status. May pass. */
    static final int ERROR_IO = -2;
    /** The server's answer is not a 7.html line (not a SHOUTcast server). Final. */
    static final int ERROR_PARSE = -3;

    /** Told on the main thread how a load ended. */
    interface LoadCallback {
        void onMetadataLoaded(StreamMetadata metadata);

        /** @param code one of the ERROR_ constants */
        void onLoadError(String uri, int code);
    }

    /** A failed load, with its ERROR_ code. */
    static final class LoadException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        LoadException(int code, Throwable cause) {
            super("error " + code, cause);
            this.code = code;
        }
    }

    private TrackLoader() {
    }

    /** {@code scheme://host:port/7.html} of the stream's server. */
    static URL statusUrl(String uri) throws LoadException {
        try {
            URL url = new URL(uri);
            String scheme = url.getProtocol();
            if ((!"http".equals(scheme) && !"https".equals(scheme)) || url.getHost().length() == 0)
                throw new LoadException(ERROR_BAD_URI, null);
            return new URL(scheme, url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            throw new LoadException(ERROR_BAD_URI, e);
        }
    }

    /** Fetches and parses the 7.html of the stream's server (blocking; not on the main thread). */
    static StreamMetadata load(String uri) throws LoadException {
        URL url = statusUrl(uri);
        String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers answer 7.html only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new LoadException(ERROR_IO, null);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < 16384 && (n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            body = out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            throw new LoadException(ERROR_IO, e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        StreamMetadata metadata = StreamMetadata.parse(body);
        if (metadata == StreamMetadata.empty())
            throw new LoadException(ERROR_PARSE, null);
        return metadata;
    }
}
