/*
 * Maps an RPC ChunkingConfig to a TextSplitter wrapped in a Result2, so callers get either a ready
 * splitter or a ServiceError instead of an exception. create picks a branch from the config's
 * strategy case: the shared whole-text splitter, a RecursiveTextSplitter built from the recursive
 * options, or a SentenceSplitter built from the sentence options. Zero or empty proto fields are
 * treated as unset so builder defaults apply, and enum fields go through ChunkingMappers in strict
 * mode. An IllegalArgumentException raised while building becomes an invalid-argument error.
 */
package com.lanvivio.doc.chunk;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert.ChunkingDefaults;
import com.lanvivio.store.ChunkingMappers;
import com.lanvivio.store.LengthMeasurement2;
import com.lanvivio.store.SeparatorKeepMode;

import lanvivio.v1.Common.ChunkingConfig;
import lanvivio.v1.Common.ChunkingConfig.RecursiveChunking;
import lanvivio.v1.Common.ChunkingConfig.SentenceChunking;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Converts RPC chunking configuration into a text splitter implementation.
 */
public final class ChunkerFactory {

  private ChunkerFactory() {}

  /**
   * Builds a {@link TextSplitter} based on the supplied chunking configuration.
   *
   * @param config chunking configuration; {@code null} yields an error result
   * @return result containing the splitter or an error when the config is invalid
   */
  public static Result2<TextSplitter> create(ChunkingConfig config) {
    if (config == null) {
      return Result2.error(ServiceError.invalidArgument("ChunkingConfig cannot be null"));
    }

    try {
      // Exhaustive switch expression over the strategy case; STRATEGY_NOT_SET is reported as
      // unimplemented rather than as an invalid argument.
      return switch (config.getStrategyCase()) {
        case NONE -> Result2.ok(WholeTextSplitter.getInstance());
        case RECURSIVE -> Result2.ok(toRecursiveSplitter(config.getRecursive()));
        case SENTENCE -> Result2.ok(toSentenceSplitter(config.getSentence()));
        case STRATEGY_NOT_SET -> Result2.error(ServiceError.unimplemented(
            "ChunkingConfig strategy not set - must specify none, recursive, or sentence"));
      };
    } catch (IllegalArgumentException e) {
      // Bad values rejected with IllegalArgumentException while building, such as a sentence
      // minimum that is not below its maximum, keep their message, and the exception is attached
      // as the cause.
      return Result2.error(ServiceError.invalidArgumentWithCause("Invalid ChunkingConfig: " + e.getMessage(), e));
    }
  }

  private static RecursiveTextSplitter toRecursiveSplitter(RecursiveChunking recursive) {
    // An all-default message means nothing was set, so the builder's own defaults are used
    // unchanged.
    if (recursive.equals(RecursiveChunking.getDefaultInstance())) {
      return new RecursiveTextSplitter.Builder().build();
    }

    RecursiveTextSplitter.Builder builder = new RecursiveTextSplitter.Builder();

    int chunkSize = recursive.getChunkSize();
    int chunkOverlap = recursive.getChunkOverlap();
    // Proto ints default to zero, so zero means unset: a positive size is applied together with
    // the overlap, even a zero overlap, while without a size only a positive overlap overrides the
    // builder default.
    if (chunkSize > 0) {
      builder.setChunkSize(chunkSize).setChunkOverlap(chunkOverlap);
    } else if (chunkOverlap > 0) {
      builder.setChunkOverlap(chunkOverlap);
    }

    if (recursive.getSeparatorIsRegex()) {
      builder.setRegex(true);
    }

    // STRICT parse mode is used for both the keep strategy and the length measurement.
    builder.setKeep(toKeepPosition(
        ChunkingMappers.toKeepStrategy(
            recursive.getKeepStrategy(),
            ChunkingMappers.ParseMode.STRICT)));
    builder.setLengthFn(toLengthFunction(
        ChunkingMappers.toLengthMeasurement(
            recursive.getLengthMeasurement(),
            ChunkingMappers.ParseMode.STRICT)));

    // An empty list leaves the builder's separators in place.
    List<String> separators = recursive.getSeparatorsList();
    if (!separators.isEmpty()) {
      builder.setSeparators(separators);
    }

    return builder.build();
  }

  private static SentenceSplitter toSentenceSplitter(SentenceChunking sentence) {
    SentenceSplitter.Config.Builder builder = SentenceSplitter.Config.builder();

    int maxChunk = sentence.getMaxChunkSize();
    int minChunk = sentence.getMinChunkSize();
    if (maxChunk > 0) {
      builder.setMaxChunkSize(maxChunk);
    }
    // When only a maximum is given, the minimum is forced to 0; otherwise a small maximum such as
    // 50 combined with the default minimum of 100 would fail SentenceSplitter.Config's min < max
    // check and surface as an invalid-argument error.
    if (minChunk > 0) {
      builder.setMinChunkSize(minChunk);
    } else if (maxChunk > 0) {
      builder.setMinChunkSize(0);
    }
    builder.setDetectLanguage(ChunkingDefaults.languageDetectionEnabled(sentence));
    builder.setLengthFunction(toLengthFunction(
        ChunkingMappers.toLengthMeasurement(
            sentence.getLengthMeasurement(),
            ChunkingMappers.ParseMode.STRICT)));

    return SentenceSplitter.create(builder.build());
  }

  /**
   * KEEP_NONE shares the END mapping with KEEP_END.
   */
  private static RecursiveTextSplitter.KeepMode toKeepPosition(SeparatorKeepMode keepMode) {
    return switch (keepMode) {
      case KEEP_START -> RecursiveTextSplitter.KeepMode.START;
      case KEEP_END, KEEP_NONE -> RecursiveTextSplitter.KeepMode.END;
    };
  }

  /**
   * Every measurement mode, including TOKEN_COUNT and CUSTOM, resolves to RecursiveTextSplitter's
   * default length function, for recursive and sentence splitters alike.
   */
  private static ToIntFunction<String> toLengthFunction(LengthMeasurement2 mode) {
    return switch (mode) {
      case CHARACTER_COUNT, TOKEN_COUNT, CUSTOM -> RecursiveTextSplitter.defaultLengthFn();
    };
  }
}
