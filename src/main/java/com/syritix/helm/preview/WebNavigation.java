/*
 * Classifies URLs for the app's web content. PAGE is the bundled page on a host under the .invalid
 * suffix, which never resolves publicly. remote admits only plain https URLs to other hosts, and
 * preview and userLink narrow that further to named, dotted hosts.
 */
package com.syritix.helm.preview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class WebNavigation {

    static final String HOST = "mobile.helm.invalid";
    static final String PAGE = "https://" + HOST + "/index.html";

    private WebNavigation() {
    }

    static boolean trustedPage(String value) {
        // Only the exact page, optionally with a fragment, passes; any query fails.
        return value != null && (PAGE.equals(value) || value.startsWith(PAGE + "#"));
    }

    private static URI remote(String value) {
        if (value == null) {
            return null;
        }
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            int port = uri.getPort();
            return "https".equals(uri.getScheme())
                    && host != null
                    && uri.getRawUserInfo() == null
                    && port != 0
                    && port <= 65535
                    && !host.endsWith(".")
                    && !HOST.equalsIgnoreCase(host)
                    && (host + (port == -1 ? "" : ":" + port))
                    .equalsIgnoreCase(uri.getRawAuthority()) ? uri : null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    static boolean networkRequest(String value) {
        return remote(value) != null;
    }

    private static boolean visitorHost(URI uri) {
        if (uri == null) {
            return false;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // Rejects dotless names, .localhost names, bracketed IPv6 hosts and dotted-digit addresses
        // such as 10.0.0.1.
        return host.contains(".") && !host.endsWith(".localhost") && !host.contains(":")
                && !host.matches("[0-9.]+");
    }

    static boolean preview(String value) {
        URI uri = remote(value);
        return visitorHost(uri) && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }

    static boolean userLink(String value, boolean mainFrame, boolean userInvoked,
                            boolean redirect, String method) {
        // Requires a user-started, main-frame GET that is not a redirect.
        return userInvoked && mainFrame && !redirect && "GET".equals(method) && visitorHost(remote(value));
    }
}
