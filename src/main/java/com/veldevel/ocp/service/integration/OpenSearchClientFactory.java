/*
 * Builds an OpenSearch HTTP transport from a URL plus optional basic-auth user and password. It
 * splits the URL into host and path prefix and attaches credentials only when a user is given.
 */
package com.veldevel.ocp.service.integration;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.core5.http.HttpHost;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;

/**
 * Transports to an OpenSearch / Elasticsearch service, as configured in an ES credential.
 */
public final class OpenSearchClientFactory {

    /**
     * Static factory only.
     */
    private OpenSearchClientFactory() {
    }

    /**
     * url: scheme://host:port[/path prefix]; the user and password (basic auth) may be empty.
     */
    public static ApacheHttpClient5Transport createTransport(String url, String username, String password) {
        URI uri = URI.create(url.contains("://") ? url : "http://" + url);
        // uri.getPort() is -1 when the URL names no port; that value is passed on as is.
        HttpHost host = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
        ApacheHttpClient5TransportBuilder builder = ApacheHttpClient5TransportBuilder.builder(host);
        if (StringUtils.isNotEmpty(uri.getPath()) && !"/".equals(uri.getPath())) {
            builder.setPathPrefix(uri.getPath());
        }
        // With an empty or null user no credentials provider is set. A null password is sent as an
        // empty one.
        if (StringUtils.isNotEmpty(username)) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // The credentials are scoped to this one host.
            credentials.setCredentials(new AuthScope(host),
                    new UsernamePasswordCredentials(username, Objects.toString(password, "").toCharArray()));
            builder.setHttpClientConfigCallback(client -> client.setDefaultCredentialsProvider(credentials));
        }
        return builder.build();
    }
}
