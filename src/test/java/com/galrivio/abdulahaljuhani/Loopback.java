package com.galrivio.abdulahaljuhani;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/** Leads every HTTP request, such as those to the data's fixed 127.0.0.1:8642, to a loopback test server. */
class Loopback {

    /** Returns the selector it replaced, for the test to put back. */
    static ProxySelector route(InetSocketAddress server) {
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host or port, is sent to the server as an HTTP proxy and
                // matched there by path.
                return List.of(new Proxy(Proxy.Type.HTTP, server));
            }

            // Failures are neither retried nor reported.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The caller must restore this, or later tests keep the proxy.
        return previous;
    }
}
