package org.norretro.raspcucco;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import stubserver.StubServer;

/**
 * Starts the server replacement on 127.0.0.1 over a folder and points the app's hosts at it with
 * JVM settings: the http proxy properties, an https-to-http URL handler, and a content handler that
 * returns the answer's stream as Android's URL.getContent does. No URL in the app changes.
 */
public final class StubNetwork {

    public static StubServer start(File folder) throws IOException {
        StubServer server = new StubServer(folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // The factories can be set once per JVM; the flag outlives Robolectric's class loaders.
        if (System.getProperty("stubnetwork.factories") == null) {
            System.setProperty("stubnetwork.factories", "set");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
                }
            });
            URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        }
        return server;
    }
}
