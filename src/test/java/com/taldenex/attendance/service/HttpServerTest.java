/*
 * Runs the embedded HttpServer on a system-chosen port (0) and talks to it over HttpURLConnection.
 * A POST passes the request path, the appSecret header and the body text to the listener, and the
 * listener's return string comes back as JSON with status 200. A plain GET gets status 700 and a
 * fixed message instead. stop sits in finally so a failed assertion does not leave the server
 * running.
 */
package com.taldenex.attendance.service;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpServerTest {

    @Test
    public void postGoesToTheListenerAndGetIsRefused() throws Exception {
        String[] seen = new String[3];
        // The listener records its three arguments in seen so they can be checked after the
        // response.
        HttpServer server = new HttpServer(0, (uri, appSecret, body) -> {
            seen[0] = uri;
            seen[1] = appSecret;
            seen[2] = body;
            return "{\"errCode\":0}";
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getListeningPort() + "/attend/push");
            HttpURLConnection post = (HttpURLConnection) url.openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("appSecret", "s3cret");
            post.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = post.getOutputStream()) {
                out.write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, post.getResponseCode());
            assertEquals("application/json", post.getContentType());
            assertEquals("{\"errCode\":0}", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("/attend/push", seen[0]);
            assertEquals("s3cret", seen[1]);
            assertEquals("{\"a\":1}", seen[2]);

            // A new connection with no method set defaults to GET.
            HttpURLConnection get = (HttpURLConnection) url.openConnection();
            assertEquals(700, get.getResponseCode());
            assertEquals("not use post", get.getResponseMessage());
        } finally {
            server.stop();
        }
    }
}
