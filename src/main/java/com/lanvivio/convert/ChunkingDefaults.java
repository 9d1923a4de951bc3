/*
 * Decides whether sentence chunking uses language detection: a field the config sets explicitly
 * wins, and an unset field falls back to LANGUAGE_DETECTION_DEFAULT, which is true.
 */
package com.lanvivio.convert;

import lanvivio.v1.Common;

public final class ChunkingDefaults {
    private ChunkingDefaults() {}

    public static final boolean LANGUAGE_DETECTION_DEFAULT = true;

    public static boolean languageDetectionEnabled(Common.ChunkingConfig.SentenceChunking sentenceChunking) {
        if (sentenceChunking.hasEnableLanguageDetection()) {
            return sentenceChunking.getEnableLanguageDetection();
        }
        return LANGUAGE_DETECTION_DEFAULT;
    }
}
