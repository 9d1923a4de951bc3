/*
 * Adds an Authorization header built from a scheme name and a token that is pulled from a supplier
 * each time applyToParams runs.
 */
package ai.melteria.tei4j.client.auth;

import java.util.Map;
import java.util.function.Supplier;

/**
 * HTTP bearer authentication. The token is read from its supplier on every request; a null or
 * empty token adds nothing.
 */
public class HttpBearerAuth implements Authentication {
    private final String scheme;
    /**
     * Not final and may stay null, in which case applyToParams adds no header.
     */
    private Supplier<String> tokenSupplier;

    public HttpBearerAuth(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Sets the supplier of the bearer token.
     *
     * @param tokenSupplier The supplier of bearer tokens
     */
    public void setBearerToken(Supplier<String> tokenSupplier) {
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    public void applyToParams(Map<String, String> headerParams) {
        // Calling the supplier on every request lets a rotated token take effect on the next call
        // without rebuilding this object.
        String bearerToken = tokenSupplier == null ? null : tokenSupplier.get();
        if (bearerToken == null || bearerToken.isEmpty()) {
            return;
        }
        // The scheme is written capitalized, e.g. "Bearer abc".
        String prefix = Character.toUpperCase(scheme.charAt(0)) + scheme.substring(1);
        // Map.put replaces any Authorization value already in the map.
        headerParams.put("Authorization", prefix + " " + bearerToken);
    }
}
