/*
 * Opens one HttpURLConnection, copies its input stream into memory in 8192-byte chunks and decodes
 * the result once at the end. The connection is always disconnected in the finally block, whether
 * the read succeeds or fails.
 */
package com.bridaro.airquality;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkUtils {

    /**
     * Downloads the body of an HTTP GET as UTF-8 text. Any failure, an error status among them,
     * gives an empty string, which the callers fail to parse and report as no data.
     */
    public static String getJsonString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15000 ms, so a dead host fails after about 15 s to connect, and a
            // stalled read fails after at most 15 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // For a status of 400 or above, getInputStream throws, and the catch turns that into
            // the empty result.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Decoding only after every byte is read keeps a multi-byte UTF-8 character that
                // is split across two reads intact.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
