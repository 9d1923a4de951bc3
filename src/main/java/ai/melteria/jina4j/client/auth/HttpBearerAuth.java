/*
 * Adds an Authorization header built from the scheme name and the token whenever ApiClient applies
 * its authentications to a request.
 */
package ai.melteria.jina4j.client.auth;

import ai.melteria.jina4j.client.Pair;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * HTTP bearer authentication. A null or empty token adds nothing.
 */
public class HttpBearerAuth implements Authentication {
    private final String scheme;
    /**
     * Mutable and read on every request, so a token set once applies to all later calls.
     */
    private String bearerToken;

    public HttpBearerAuth(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Sets the token, which together with the scheme, will be sent as the value of the
     * Authorization header.
     *
     * @param bearerToken The bearer token to send in the Authorization header
     */
    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    @Override
    public void applyToParams(List<Pair> queryParams, Map<String, String> headerParams,
            Map<String, String> cookieParams, String payload, String method, URI uri) {
        if (bearerToken == null || bearerToken.isEmpty()) {
            return;
        }
        // The scheme is written capitalized, e.g. "Bearer abc".
        String prefix = Character.toUpperCase(scheme.charAt(0)) + scheme.substring(1);
        headerParams.put("Authorization", prefix + " " + bearerToken);
    }
}
