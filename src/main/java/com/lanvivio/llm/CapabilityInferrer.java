package com.lanvivio.llm;

import lanvivio.v1.Common;
import lanvivio.v1.Llm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Resolves explicit capability configuration while inferring missing flags from model names.
 */
public class CapabilityInferrer {

  /**
   * Resolve effective capabilities based on explicit configuration and model inference.
   * 
   * @param explicitCapabilities The explicitly provided capabilities (may inherit inferred values when only some flags
   *           are set)
   * @param modelName The model name for inference
   * @return The effective capabilities and any status messages about inference
   */
  public CapabilityResult resolveCapabilities(Llm.@Nullable LLMCapabilities explicitCapabilities,
      @Nullable String modelName) {

    // Used only as the "model_family" detail in statuses. Null for a null name and "" for a blank
    // one.
    final String normalizedModelName = normalizeModelName(modelName);
    final List<Common.LanviVioStatus> statuses = new ArrayList<>();
    // Computed once even when every flag is explicit. Each flag below falls back to it on its own.
    Llm.LLMCapabilities inferredCapabilities = inferCapabilities(modelName);
    Llm.LLMCapabilities.Builder builder = Llm.LLMCapabilities.newBuilder();

    // A presence check, so an explicit false is kept. Only unset flags are inferred, and each one
    // adds a status in this fixed order: chat, completion, function calling, system messages,
    // streaming, sampling.
    if (explicitCapabilities != null && explicitCapabilities.hasSupportsChat()) {
      builder.setSupportsChat(explicitCapabilities.getSupportsChat());
    } else {
      builder.setSupportsChat(inferredCapabilities.getSupportsChat());
      statuses.add(inferredStatus("supports_chat", String.valueOf(inferredCapabilities.getSupportsChat()),
          normalizedModelName));
    }

    if (explicitCapabilities != null && explicitCapabilities.hasSupportsCompletion()) {
      builder.setSupportsCompletion(explicitCapabilities.getSupportsCompletion());
    } else {
      builder.setSupportsCompletion(inferredCapabilities.getSupportsCompletion());
      statuses.add(inferredStatus("supports_completion", String.valueOf(inferredCapabilities.getSupportsCompletion()),
          normalizedModelName));
    }

    if (explicitCapabilities != null && explicitCapabilities.hasSupportsFunctionCalling()) {
      builder.setSupportsFunctionCalling(explicitCapabilities.getSupportsFunctionCalling());
    } else {
      builder.setSupportsFunctionCalling(inferredCapabilities.getSupportsFunctionCalling());
      statuses.add(inferredStatus("supports_function_calling",
          String.valueOf(inferredCapabilities.getSupportsFunctionCalling()), normalizedModelName));
    }

    if (explicitCapabilities != null && explicitCapabilities.hasSupportsSystemMessages()) {
      builder.setSupportsSystemMessages(explicitCapabilities.getSupportsSystemMessages());
    } else {
      builder.setSupportsSystemMessages(inferredCapabilities.getSupportsSystemMessages());
      statuses.add(inferredStatus("supports_system_messages",
          String.valueOf(inferredCapabilities.getSupportsSystemMessages()), normalizedModelName));
    }

    if (explicitCapabilities != null && explicitCapabilities.hasSupportsStreaming()) {
      builder.setSupportsStreaming(explicitCapabilities.getSupportsStreaming());
    } else {
      builder.setSupportsStreaming(inferredCapabilities.getSupportsStreaming());
      statuses.add(inferredStatus("supports_streaming",
          String.valueOf(inferredCapabilities.getSupportsStreaming()), normalizedModelName));
    }

    if (explicitCapabilities != null && explicitCapabilities.hasSupportsSamplingParameters()) {
      builder.setSupportsSamplingParameters(explicitCapabilities.getSupportsSamplingParameters());
    } else {
      builder.setSupportsSamplingParameters(inferredCapabilities.getSupportsSamplingParameters());
      statuses.add(inferredStatus("supports_sampling_parameters",
          String.valueOf(inferredCapabilities.getSupportsSamplingParameters()), normalizedModelName));
    }

    // Statuses is empty when all six flags were set explicitly.
    return new CapabilityResult(builder.build(), statuses);
  }

  /**
   * Create a status message for capability inference.
   */
  private Common.LanviVioStatus inferredStatus(@Nullable String capability, @Nullable String inferredValue, @Nullable String modelFamily) {
    Map<String, String> details = new HashMap<>();
    details.put("capability", capability);
    details.put("inferred_value", inferredValue);
    if (modelFamily != null) {
      details.put("model_family", modelFamily);
    }

    // Example message: "LLM capability 'supports_chat' was automatically inferred as 'true' for
    // model family 'gpt-4o'".
    return Common.LanviVioStatus.newBuilder()
        .setCode(Common.LanviVioStatusCode.LLM_CAPABILITY_INFERRED)
        .setMessage("LLM capability '" + capability + "' was automatically inferred as '" + inferredValue
            + "' for model family '" + modelFamily + "'")
        .putAllDetails(details)
        .build();
  }

  /**
   * Infer capabilities based on model name patterns.
   */
  Llm.LLMCapabilities inferCapabilities(@Nullable String modelName) {
    // A null or blank name gets this fixed set, not the per-flag helper defaults. Those helpers
    // return true for system messages and streaming on a blank name.
    if (modelName == null || modelName.trim().isEmpty()) {
      // No model name: fall back to minimal defaults.
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(false)
          .setSupportsFunctionCalling(false)
          .setSupportsSystemMessages(false)
          .setSupportsStreaming(false)
          .setSupportsSamplingParameters(true)
          .build();
    }

    // Every helper below sees the normalized family, not the raw name. For example,
    // "gpt-5.1-chat-latest" is checked as "gpt-5.1-chat".
    final String lowerModelName = normalizeModelName(modelName);
    final boolean samplingSupported = supportsSamplingParameters(lowerModelName);
    final boolean functionCallingSupported = supportsFunctionCalling(lowerModelName);
    final boolean systemMessagesSupported = supportsSystemMessages(lowerModelName);
    final boolean streamingSupported = supportsStreaming(lowerModelName);

    // OpenAI Models
    if (hasPrefix(lowerModelName, "gpt-")) {
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(true)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // Any name beginning with 'o' lands here, even outside the o-digit series. The helper flags
    // still apply their own stricter "o" plus digits test.
    if (hasPrefix(lowerModelName, "o")) {
      // o1-preview, o1-mini, etc. - specialized reasoning models
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(false)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // Anthropic Models
    if (hasPrefix(lowerModelName, "claude-")) {
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(true)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // Meta/Llama families
    if (hasPrefix(lowerModelName, "llama-")) {
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(true)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // Mistral families
    if (hasPrefix(lowerModelName, "mistral")) {
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(true)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // Google Gemini
    if (hasPrefix(lowerModelName, "gemini")) {
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(true)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // DeepSeek
    if (hasPrefix(lowerModelName, "deepseek")) {
      // On a normalized name, "-r" can only come from "deepseek-r<digits>". Other deepseek names
      // normalize to "deepseek-v<digits>" or "deepseek".
      boolean isReasoningModel = containsText(lowerModelName, "-r");

      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(!isReasoningModel)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // Qwen models
    if (hasPrefix(lowerModelName, "qwen")) {
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(true)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // Moonshot Kimi
    if (hasPrefix(lowerModelName, "kimi")) {
      return Llm.LLMCapabilities.newBuilder()
          .setSupportsChat(true)
          .setSupportsCompletion(true)
          .setSupportsFunctionCalling(functionCallingSupported)
          .setSupportsSystemMessages(systemMessagesSupported)
          .setSupportsStreaming(streamingSupported)
          .setSupportsSamplingParameters(samplingSupported)
          .build();
    }

    // Default: Most modern models support chat and completions
    return Llm.LLMCapabilities.newBuilder()
        .setSupportsChat(true)
        .setSupportsCompletion(true)
        .setSupportsFunctionCalling(functionCallingSupported)
        .setSupportsSystemMessages(systemMessagesSupported)
        .setSupportsStreaming(streamingSupported)
        .setSupportsSamplingParameters(samplingSupported)
        .build();
  }
  
  /**
   * Result of capability resolution containing the resolved capabilities and status messages about inference.
   */
  public static record CapabilityResult(Llm.LLMCapabilities capabilities, List<Common.LanviVioStatus> statuses) {
  }


  /**
   * Normalizes a model name to its family by removing version numbers and specific identifiers,
   * keeping the core family structure. Returns null if input is null, empty if input is empty.
   * 
   * Examples:
   * "gpt-4.1" -> "gpt-4.1"
   * "gpt-4-turbo" -> "gpt-4-turbo"
   * "gpt-4o-mini" -> "gpt-4o-mini"
   * "gpt-5-chat" -> "gpt-5-chat"
   * "gpt-5.1-chat-latest" -> "gpt-5.1-chat"
   * "o3" -> "o3"
   * "o4-mini" -> "o4-mini"
   * "o1-preview" -> "o1-preview"
   * "claude-4.5-sonnet" -> "claude-4-sonnet"
   * "claude-4-sonnet-20250929" -> "claude-4-sonnet"
   * "gemini-2.5-pro" -> "gemini-2.5-pro"
   * "gemini-2.5-pro-preview-05-06" -> "gemini-2.5-pro"
   * "gemini-2.5-flash-preview" -> "gemini-2.5-flash"
   */
  @Nullable String normalizeModelName(@Nullable String modelName) {
    // Null stays null and a blank name becomes "". Everything else is lowercased and trimmed
    // before matching.
    if (modelName == null) {
      return null;
    }

    final String trimmed = modelName.trim();
    if (trimmed.isEmpty()) {
      return trimmed;
    }

    // Locale.ROOT keeps case folding independent of the default locale.
    final String lower = trimmed.toLowerCase(Locale.ROOT);

    // OpenAI GPT models - handle all GPT variants
    if (lower.startsWith("gpt-")) {
      // This must precede the gpt-5 branch. That branch's replacement needs "chat" right after
      // "gpt-5", so it would return "gpt-5.1-chat-latest" unchanged.
      if (lower.matches("gpt-5\\.1.*chat.*")) {
        return lower.replaceAll("(gpt-5\\.1-?chat).*", "$1");
      }
      // If "chat" does not follow "gpt-5" directly, the replacement finds nothing and the name is
      // returned as is.
      if (lower.matches("gpt-5.*chat.*")) {
        return lower.replaceAll("(gpt-5-?chat).*", "$1");
      }
      if (lower.startsWith("gpt-oss")) {
        return lower.replaceAll("(gpt-oss).*", "$1");
      }

      // Checked before the generic rule, which would cut "gpt-4.1" to "gpt-4".
      if (lower.matches("gpt-4\\.1.*")) {
        return lower.replaceAll("(gpt-4\\.1).*", "$1");
      }

      // "gpt-3.5-turbo-0125" becomes "gpt-3.5-turbo".
      if (lower.matches("gpt-\\d+(\\.\\d+)?-turbo.*")) {
        return lower.replaceAll("(gpt-\\d+(?:\\.\\d+)?-turbo).*", "$1");
      }

      // "gpt-4o-mini-x" becomes "gpt-4o-mini", and "gpt-4o-x" becomes "gpt-4o".
      if (lower.matches("gpt-\\d+o(-mini)?.*")) {
        if (lower.contains("-mini")) {
          return lower.replaceAll("(gpt-\\d+o-mini).*", "$1");
        }
        return lower.replaceAll("(gpt-\\d+o).*", "$1");
      }

      // Keeps only the major number: "gpt-4-0613" becomes "gpt-4", and "gpt-3.5-instruct" becomes
      // "gpt-3". A name with no digits after "gpt-" is returned unchanged.
      return lower.replaceAll("(gpt-\\d+).*", "$1");
    }

    // OpenAI O-series models - handle o1, o3, o4, etc.
    if (lower.startsWith("o") && lower.matches("o\\d+.*")) {
      if (lower.contains("-preview")) {
        return lower.replaceAll("(o\\d+-preview).*", "$1");
      }
      if (lower.contains("-mini")) {
        return lower.replaceAll("(o\\d+-mini).*", "$1");
      }
      return lower.replaceAll("(o\\d+).*", "$1");
    }

    // Anthropic Claude models - handle various version formats
    if (lower.startsWith("claude-")) {
      // "claude-opus-4-5-x" becomes "claude-4-opus", moving the version in front of the tier.
      if (lower.matches("claude-(opus|sonnet|haiku)-4-5.*")) {
        return lower.replaceAll("claude-(opus|sonnet|haiku)-4-5.*", "claude-4-$1");
      }

      // The minor version is dropped: "claude-3.5-haiku-x" becomes "claude-3-haiku".
      if (lower.matches("claude-\\d+(\\.\\d+)?-(opus|sonnet|haiku).*")) {
        return lower.replaceAll("(claude-\\d+)(?:\\.\\d+)?-(opus|sonnet|haiku).*", "$1-$2")
            .replaceAll("claude-\\d+\\.\\d+-", "claude-3-");
      }

      // "claude-2.1" becomes "claude-2". A name with no digit after "claude-" is returned
      // unchanged.
      return lower.replaceAll("(claude-\\d+).*", "$1");
    }

    // Meta Llama models
    if (lower.contains("llama")) {
      return lower.replaceAll(".*(llama-\\d+).*", "$1");
    }

    // Mistral models - handle various formats
    if (lower.startsWith("mistral")) {
      // "mistral-7b-instruct" becomes "mistral-7b". Unrecognised mistral names collapse to
      // "mistral".
      if (lower.matches("mistral-\\d+b.*")) {
        return lower.replaceAll("(mistral-\\d+b).*", "$1");
      }

      if (lower.contains("mistral-large")) {
        return "mistral-large";
      }

      if (lower.contains("mistral-medium")) {
        return "mistral-medium";
      }

      if (lower.contains("mistral-small")) {
        return "mistral-small";
      }
      // Default fallback for mistral models
      return "mistral";
    }

    // The hyphen is required, so a bare "magistral" falls through to the general cleanup.
    if (lower.startsWith("magistral-")) {
      if (lower.matches("magistral-(small|medium).*")) {
        return lower.replaceAll("(magistral-(?:small|medium)).*", "$1");
      }
      return "magistral";
    }

    if (lower.startsWith("devstral-")) {
      if (lower.matches("devstral-(small|medium).*")) {
        return lower.replaceAll("(devstral-(?:small|medium)).*", "$1");
      }
      return "devstral";
    }

    // Google Gemini models
    if (lower.startsWith("gemini")) {
      // "gemini-2.5-pro-preview" becomes "gemini-2.5-pro". A name with no "<digits>.<digits>"
      // version is returned unchanged.
      if (lower.matches("gemini-\\d+\\.\\d+-(pro|flash|ultra).*")) {
        return lower.replaceAll("(gemini-\\d+\\.\\d+-(?:pro|flash|ultra)).*", "$1");
      }
      return lower.replaceAll("(gemini-\\d+\\.\\d+).*", "$1");
    }

    // DeepSeek models
    if (lower.startsWith("deepseek")) {
      // The minor version is dropped ("deepseek-v3.1" becomes "deepseek-v3"). Names like
      // "deepseek-chat" become plain "deepseek".
      if (lower.matches("deepseek-v\\d+.*")) {
        return lower.replaceAll("(deepseek-v\\d+).*", "$1");
      }
      if (lower.matches("deepseek-r\\d+.*")) {
        return lower.replaceAll("(deepseek-r\\d+).*", "$1");
      }

      // Default fallback for deepseek models
      return "deepseek";
    }

    // Qwen models
    if (lower.startsWith("qwen")) {
      // qwen-max -> qwen-2.5-max
      if (lower.startsWith("qwen-max")) {
        return "qwen-2.5-max";
      }

      // "-max" is checked before "-vl". "qwen-2.5-vl-7b" becomes "qwen-2.5-vl". A name without a
      // hyphen before the version becomes "qwen".
      if (lower.matches("qwen-\\d+(\\.\\d+)?.*")) {
        String base = lower.replaceAll("(qwen-\\d+(?:\\.\\d+)?).*", "$1");

        if (lower.contains("-max")) {
          return base + "-max";
        }
        if (lower.contains("-vl")) {
          return base + "-vl";
        }
        return base;
      }
      return "qwen";
    }

    // Kimi models
    if (lower.startsWith("kimi")) {
      // "kimi-k2-instruct" becomes "kimi-k2".
      if (lower.matches("kimi-k\\d+(\\.\\d+)?.*")) {
        return lower.replaceAll("(kimi-k\\d+(?:\\.\\d+)?).*", "$1");
      }

      // Default fallback for kimi models
      return "kimi";
    }

    // Fallback: apply general cleanup to catch date patterns and common suffixes
    String result = lower
        .replaceAll("-?\\d{4}-?\\d{2}-?\\d{2}$", "")
        .replaceAll("-?\\d{4}-?\\d{2}$", "")
        .replaceAll("-?\\d{8}$", "")
        .replaceAll("-?v\\d+(\\.\\d+)*$", "")
        .replaceAll("(-preview|-latest|-instruct|-chat|-base)$", "")
        .replaceAll("-?(\\d+b|\\d+m)(-instruct|-chat|-base)?$", "")
        .trim();

    // Each cleanup step runs once, in order: dates, version, suffix, then size.
    // "model-7b-instruct" loses "-instruct" and then "-7b", leaving "model".
    return result;
  }

  /**
   * Check if a model supports sampling parameters (like temperature).
   * Returns true for most models, false for o-series reasoning models.
   */
  boolean supportsSamplingParameters(@Nullable String modelName) {
    // A blank name counts as supporting sampling. The name is lowercased here, so raw names work
    // too.
    if (modelName == null || modelName.trim().isEmpty()) {
      return true;
    }

    // Lowercase and trim the model name
    final String lowercaseModel = modelName.toLowerCase(Locale.ROOT).trim();

    // gpt-5 family disallows sampling parameters except the chat variants.
    if ((lowercaseModel.startsWith("gpt-5.1") && lowercaseModel.contains("chat")) ||
        (lowercaseModel.startsWith("gpt-5") && lowercaseModel.contains("chat"))) {
      return true;
    }
    // Runs after the chat exception and before the general gpt rule. Moving it below that rule
    // would let every gpt-5 model allow sampling.
    if (lowercaseModel.startsWith("gpt-5")) {
      return false;
    }

    // All other gpt models support sampling parameters.
    if (lowercaseModel.startsWith("gpt-")) {
      return true;
    }

    // ALL o-series models (o1, o2, o3, o4, etc.) - these do not support sampling parameters in the API
    if (lowercaseModel.startsWith("o") && lowercaseModel.matches("o\\d+.*")) {
      return false;
    }

    // Claude sonnet models support sampling
    if (lowercaseModel.contains("claude") && lowercaseModel.contains("sonnet")) {
      return true;
    }

    // All other claude models support sampling
    if (lowercaseModel.startsWith("claude-")) {
      return true;
    }

    // Google Gemini - sampling is allowed.
    if (lowercaseModel.startsWith("gemini")) {
      return true;
    }

    // All llama models support sampling
    if (lowercaseModel.startsWith("llama-")) {
      return true;
    }

    // All mistral models support sampling
    if (lowercaseModel.startsWith("mistral")) {
      return true;
    }

    // DeepSeek models - all except reasoning models support sampling
    if (lowercaseModel.startsWith("deepseek")) {
      // DeepSeek-R models (reasoning) don't use temperature
      if (lowercaseModel.contains("-r")) {
        // Any "-r" in the name counts, including on raw, non-normalized input.
        return false;
      }
      return true;
    }

    // Qwen models - all support sampling
    if (lowercaseModel.startsWith("qwen")) {
      return true;
    }

    // Kimi models - all support sampling
    if (lowercaseModel.startsWith("kimi")) {
      return true;
    }

    // Default - most models support sampling parameters
    return true;
  }

  /**
   * Check if a model supports function calling based on family defaults.
   */
  boolean supportsFunctionCalling(@Nullable String modelName) {
    // Unlike the other helpers, a blank name and any unrecognised family default to false here.
    if (modelName == null || modelName.trim().isEmpty()) {
      return false;
    }

    final String lowercaseModel = modelName.toLowerCase(Locale.ROOT).trim();

    // Other gpt names, such as "gpt-3", do not match any prefix here and end at the false default.
    if (lowercaseModel.startsWith("gpt-4") ||
        lowercaseModel.startsWith("gpt-3.5") ||
        lowercaseModel.startsWith("gpt-5") ||
        lowercaseModel.startsWith("gpt-oss")) {
      return true;
    }

    if (lowercaseModel.startsWith("o") && lowercaseModel.matches("o\\d+.*")) {
      return false;
    }

    if (lowercaseModel.startsWith("claude-")) {
      return true;
    }

    if (lowercaseModel.startsWith("gemini")) {
      return true;
    }

    // "command" anywhere in the name matches, ahead of the later family checks.
    if (lowercaseModel.startsWith("cohere") || lowercaseModel.contains("command")) {
      return true;
    }

    if (lowercaseModel.startsWith("mistral")) {
      return true;
    }
    if (lowercaseModel.startsWith("codestral")) {
      return true;
    }
    if (lowercaseModel.startsWith("magistral")) {
      return true;
    }
    if (lowercaseModel.startsWith("devstral")) {
      return true;
    }

    if (lowercaseModel.startsWith("llama-")) {
      return false;
    }

    if (lowercaseModel.startsWith("kimi")) {
      return true;
    }

    if (lowercaseModel.startsWith("qwen")) {
      return true;
    }

    if (lowercaseModel.startsWith("deepseek")) {
      // - Reasoning models (-r*): Don't support function calling
      // - Chat models: v3 and later (v3, v3.1, v3.2, etc.) support function calling
      // - Older chat models (v1, v2, etc.): Don't support function calling
      if (lowercaseModel.contains("-r")) {
        return false;
      }
      // Check for v3 or later (3, 3.1, 3.2, etc.)
      if (lowercaseModel.matches("deepseek-v[3-9].*") ||
          lowercaseModel.matches("deepseek-v\\d{2,}.*")) {
        return true;
      }
      return false;
    }

    return false;
  }

  /**
   * Check if a model supports system messages based on family defaults.
   */
  boolean supportsSystemMessages(@Nullable String modelName) {
    // A blank name and any unrecognised family both default to true.
    if (modelName == null || modelName.trim().isEmpty()) {
      return true;
    }

    final String lowercaseModel = modelName.toLowerCase(Locale.ROOT).trim();

    // All gpt models support system messages.
    if (lowercaseModel.startsWith("gpt-")) {
      return true;
    }

    // ALL o-series models (o1, o2, o3, o4, etc.) - these do not support system messages directly in the API.
    if (lowercaseModel.startsWith("o") && lowercaseModel.matches("o\\d+.*")) {
      return false;
    }

    // All claude models support system messages
    if (lowercaseModel.startsWith("claude-")) {
      return true;
    }

    // Google's Gemini and PaLM models support system messages
    if (lowercaseModel.startsWith("gemini") || lowercaseModel.startsWith("palm")) {
      return true;
    }

    // All Cohere models support system messages
    if (lowercaseModel.startsWith("cohere") || lowercaseModel.contains("command")) {
      return true;
    }

    // All mistral models support system messages
    if (lowercaseModel.startsWith("mistral")) {
      return true;
    }

    // All llama models support system messages
    if (lowercaseModel.startsWith("llama-")) {
      return true;
    }

    // All kimi models support system messages
    if (lowercaseModel.startsWith("kimi")) {
      return true;
    }

    // All qwen models support system messages
    if (lowercaseModel.startsWith("qwen")) {
      return true;
    }

    if (lowercaseModel.startsWith("deepseek")) {
      // DeepSeek-R models (reasoning) don't use system messages
      if (lowercaseModel.contains("-r")) {
        return false;
      }
      return true;
    }

    // Default: modern models support system messages
    return true;
  }

  /**
   * Check if a model supports streaming responses based on family defaults.
   */
  boolean supportsStreaming(@Nullable String modelName) {
    // A blank name and any unrecognised family both default to true.
    if (modelName == null || modelName.trim().isEmpty()) {
      return true;
    }

    final String lowercaseModel = modelName.toLowerCase(Locale.ROOT).trim();

    // All gpt models support streaming.
    if (lowercaseModel.startsWith("gpt-")) {
      return true;
    }

    // o-series models do NOT support streaming.
    if (lowercaseModel.startsWith("o") && lowercaseModel.matches("o\\d+.*")) {
      return false;
    }

    // All Anthropic Claude models support streaming
    if (lowercaseModel.startsWith("claude-")) {
      return true;
    }

    // Google's Gemini models do support streaming
    if (lowercaseModel.startsWith("gemini") || lowercaseModel.startsWith("palm")) {
      return true;
    }

    // All Cohere models support streaming
    if (lowercaseModel.startsWith("cohere") || lowercaseModel.contains("command")) {
      return true;
    }

    // All mistral models support streaming
    if (lowercaseModel.startsWith("mistral")) {
      return true;
    }

    // All llama models support streaming
    if (lowercaseModel.startsWith("llama-")) {
      return true;
    }

    // All kimi models support streaming
    if (lowercaseModel.startsWith("kimi")) {
      return true;
    }

    // All qwen models support streaming
    if (lowercaseModel.startsWith("qwen")) {
      return true;
    }

    if (lowercaseModel.startsWith("deepseek")) {
      // DeepSeek-R models (reasoning) dont support streaming
      if (lowercaseModel.contains("-r")) {
        return false;
      }
      return true;
    }

    // Default: modern models support streaming
    return true;
  }

  /**
   * False for null rather than throwing.
   */
  private static boolean hasPrefix(@Nullable String value, String prefix) {
    return value != null && value.startsWith(prefix);
  }

  private static boolean containsText(@Nullable String value, String fragment) {
    return value != null && value.contains(fragment);
  }
}
