package ai.melteria.tei4j.client.auth;

import java.util.Map;

/**
 * An authentication scheme that adds its credentials to the headers of each request.
 */
public interface Authentication {
    /**
     * Apply authentication settings to the header parameters; changes the map in place.
     *
     * @param headerParams The header parameters for the request
     */
    void applyToParams(Map<String, String> headerParams);
}
