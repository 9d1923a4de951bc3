/*
 * Decides whether an Accept header asks for server-sent events. It parses the media types, sorts
 * them by specificity, and returns true only if a type in the leading run sharing the first
 * entry's quality value is compatible with text/event-stream. Blank or unparseable headers give
 * false.
 */
package com.lanvivio.rest.http;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.MimeTypeUtils;

public final class StreamContentNegotiation {

    private StreamContentNegotiation() {
    }

    public static boolean clientWantsSse(@Nullable String acceptHeader) {
        if (acceptHeader == null || acceptHeader.isBlank()) {
            return false;
        }
        List<MediaType> types;
        try {
            types = MediaType.parseMediaTypes(acceptHeader);
        } catch (InvalidMediaTypeException ignored) {
            return false;
        }
        if (types.isEmpty()) {
            return false;
        }
        MimeTypeUtils.sortBySpecificity(types);
        double topQuality = types.getFirst().getQualityValue();
        return types.stream()
                .takeWhile(type -> type.getQualityValue() == topQuality)
                .anyMatch(type -> type.isCompatibleWith(MediaType.TEXT_EVENT_STREAM));
    }
}
