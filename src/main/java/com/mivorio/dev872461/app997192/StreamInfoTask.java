package com.mivorio.dev872461.app997192;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html of the Shoutcast server on a live stream's host and port into a
 * ShoutcastInfo. No answer, an error status or a page that is not a status line gives null.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    /** Hears a stream's info, or the HTML received with an error code when there is none. */
    interface Listener {
        void onStreamInfo(ShoutcastInfo shoutcastInfo);

        void onError(String html, int code);
    }

    StreamInfoTask(AsyncTaskCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Only the protocol, host and port of the stream uri are kept, and its path and query
            // give way to /7.html. With no port in the uri getPort() is -1, and URL then uses the
            // protocol's default.
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers give the status page to browsers only; other clients get audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // With no answer within 10 s a SocketTimeoutException, an IOException, ends in null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // The page is one short line; reading at most 4 KB stops at audio sent instead.
            StringBuilder page = new StringBuilder();
            try(Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                // The limit is checked before each read, so the page can end up to 1023 chars past
                // 4096.
                for(int n; page.length() < 4096 && (n = reader.read(buffer)) != -1; ) {
                    page.append(buffer, 0, n);
                }
            }

            return ShoutcastInfo.parse(page.toString());
        } catch(IOException e) {
            return null;
        } finally {
            // This runs on every way out, the early return for a non-OK status included.
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
