/*
 * Converts in both directions between the lanvivio.v1 protobuf enums and the store enums, and
 * between those protobuf enums and upper-case name strings. Provider type, distribution type,
 * modality, processing status and LLM provider each get a FromProto, ToProto, FromName and Name
 * style method. Fallbacks differ by direction. Most FromProto methods default to a concrete value
 * (OPENAI, DENSE, TEXT). ToProto and FromName default to the UNSPECIFIED constant, and Name
 * defaults to "". Round trips through an unknown value therefore do not return the starting value.
 * The enum switches throw NullPointerException on a null argument; only the FromName methods check
 * for null.
 */
package com.lanvivio.convert;

import com.lanvivio.store.DistributionType2;
import com.lanvivio.store.LlmProviderType;
import com.lanvivio.store.MemoryRecord;
import com.lanvivio.store.MediaType2;
import com.lanvivio.store.ProviderType2;

import lanvivio.v1.Common;
import lanvivio.v1.EmbedderOuterClass;
import lanvivio.v1.Llm;
import lanvivio.v1.MemoryOuterClass;

import java.util.Locale;

public final class ProtoConverter {
    private ProtoConverter() {}

    /**
     * Any proto value without a case, PROVIDER_TYPE_UNSPECIFIED included, becomes OPENAI, so an
     * unset provider reads back as OpenAI rather than failing.
     */
    public static ProviderType2 providerKindFromProto(Common.ProviderType type) {
        return switch (type) {
            case PROVIDER_TYPE_OPENAI -> ProviderType2.OPENAI;
            case PROVIDER_TYPE_VLLM -> ProviderType2.VLLM;
            case PROVIDER_TYPE_TEI -> ProviderType2.TEI;
            case PROVIDER_TYPE_LLAMA_CPP -> ProviderType2.LLAMA_CPP;
            case PROVIDER_TYPE_VOYAGE -> ProviderType2.VOYAGE;
            case PROVIDER_TYPE_COHERE -> ProviderType2.COHERE;
            case PROVIDER_TYPE_JINA -> ProviderType2.JINA;
            default -> ProviderType2.OPENAI;
        };
    }

    /**
     * Any ProviderType2 constant not listed gives PROVIDER_TYPE_UNSPECIFIED, and passing that
     * through providerKindFromProto yields OPENAI, not the original constant.
     */
    public static Common.ProviderType providerKindToProto(ProviderType2 kind) {
        return switch (kind) {
            case OPENAI -> Common.ProviderType.PROVIDER_TYPE_OPENAI;
            case VLLM -> Common.ProviderType.PROVIDER_TYPE_VLLM;
            case TEI -> Common.ProviderType.PROVIDER_TYPE_TEI;
            case LLAMA_CPP -> Common.ProviderType.PROVIDER_TYPE_LLAMA_CPP;
            case VOYAGE -> Common.ProviderType.PROVIDER_TYPE_VOYAGE;
            case COHERE -> Common.ProviderType.PROVIDER_TYPE_COHERE;
            case JINA -> Common.ProviderType.PROVIDER_TYPE_JINA;
            default -> Common.ProviderType.PROVIDER_TYPE_UNSPECIFIED;
        };
    }

    /**
     * Matching is case-insensitive through Locale.ROOT upper-casing, which avoids locale-specific
     * rules such as Turkish dotted i. For example, "llama_cpp" and "Llama_Cpp" both give
     * PROVIDER_TYPE_LLAMA_CPP, while "llama-cpp" gives UNSPECIFIED.
     */
    public static Common.ProviderType providerTypeFromName(String name) {
        if (name == null || name.isEmpty()) {
            return Common.ProviderType.PROVIDER_TYPE_UNSPECIFIED;
        }
        return switch (name.toUpperCase(Locale.ROOT)) {
            case "OPENAI" -> Common.ProviderType.PROVIDER_TYPE_OPENAI;
            case "VLLM" -> Common.ProviderType.PROVIDER_TYPE_VLLM;
            case "TEI" -> Common.ProviderType.PROVIDER_TYPE_TEI;
            case "LLAMA_CPP" -> Common.ProviderType.PROVIDER_TYPE_LLAMA_CPP;
            case "VOYAGE" -> Common.ProviderType.PROVIDER_TYPE_VOYAGE;
            case "COHERE" -> Common.ProviderType.PROVIDER_TYPE_COHERE;
            case "JINA" -> Common.ProviderType.PROVIDER_TYPE_JINA;
            default -> Common.ProviderType.PROVIDER_TYPE_UNSPECIFIED;
        };
    }

    /**
     * Returns exactly the strings providerTypeFromName accepts, so known values survive a name
     * round trip. UNSPECIFIED and any other value become "", which providerTypeFromName maps back
     * to UNSPECIFIED.
     */
    public static String providerTypeName(Common.ProviderType type) {
        return switch (type) {
            case PROVIDER_TYPE_OPENAI -> "OPENAI";
            case PROVIDER_TYPE_VLLM -> "VLLM";
            case PROVIDER_TYPE_TEI -> "TEI";
            case PROVIDER_TYPE_LLAMA_CPP -> "LLAMA_CPP";
            case PROVIDER_TYPE_VOYAGE -> "VOYAGE";
            case PROVIDER_TYPE_COHERE -> "COHERE";
            case PROVIDER_TYPE_JINA -> "JINA";
            default -> "";
        };
    }

    /**
     * An unset or unlisted distribution type is read as DENSE.
     */
    public static DistributionType2 distributionKindFromProto(EmbedderOuterClass.DistributionType type) {
        return switch (type) {
            case DISTRIBUTION_TYPE_DENSE -> DistributionType2.DENSE;
            case DISTRIBUTION_TYPE_SPARSE -> DistributionType2.SPARSE;
            default -> DistributionType2.DENSE;
        };
    }

    /**
     * Any DistributionType2 constant other than DENSE and SPARSE maps to
     * DISTRIBUTION_TYPE_UNSPECIFIED.
     */
    public static EmbedderOuterClass.DistributionType distributionTypeToProto(DistributionType2 kind) {
        return switch (kind) {
            case DENSE -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE;
            case SPARSE -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_SPARSE;
            default -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_UNSPECIFIED;
        };
    }

    /**
     * Same case-insensitive scheme: "sparse" gives DISTRIBUTION_TYPE_SPARSE, while null, empty or
     * any other name gives UNSPECIFIED.
     */
    public static EmbedderOuterClass.DistributionType distributionTypeFromName(String name) {
        if (name == null || name.isEmpty()) {
            return EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_UNSPECIFIED;
        }
        return switch (name.toUpperCase(Locale.ROOT)) {
            case "DENSE" -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_DENSE;
            case "SPARSE" -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_SPARSE;
            default -> EmbedderOuterClass.DistributionType.DISTRIBUTION_TYPE_UNSPECIFIED;
        };
    }

    /**
     * Inverse of distributionTypeFromName for DENSE and SPARSE; every other value gives "".
     */
    public static String distributionTypeName(EmbedderOuterClass.DistributionType type) {
        return switch (type) {
            case DISTRIBUTION_TYPE_DENSE -> "DENSE";
            case DISTRIBUTION_TYPE_SPARSE -> "SPARSE";
            default -> "";
        };
    }

    /**
     * An unset or unlisted modality is read as TEXT, so MODALITY_UNSPECIFIED does not survive a
     * conversion to MediaType2.
     */
    public static MediaType2 modalityKindFromProto(Common.Modality modality) {
        return switch (modality) {
            case MODALITY_TEXT -> MediaType2.TEXT;
            case MODALITY_IMAGE -> MediaType2.IMAGE;
            case MODALITY_AUDIO -> MediaType2.AUDIO;
            case MODALITY_VIDEO -> MediaType2.VIDEO;
            default -> MediaType2.TEXT;
        };
    }

    /**
     * MediaType2 constants other than the four listed map to MODALITY_UNSPECIFIED.
     */
    public static Common.Modality modalityToProto(MediaType2 kind) {
        return switch (kind) {
            case TEXT -> Common.Modality.MODALITY_TEXT;
            case IMAGE -> Common.Modality.MODALITY_IMAGE;
            case AUDIO -> Common.Modality.MODALITY_AUDIO;
            case VIDEO -> Common.Modality.MODALITY_VIDEO;
            default -> Common.Modality.MODALITY_UNSPECIFIED;
        };
    }

    /**
     * Case-insensitive, so "Image" gives MODALITY_IMAGE; null, empty or unknown names give
     * MODALITY_UNSPECIFIED.
     */
    public static Common.Modality modalityFromName(String name) {
        if (name == null || name.isEmpty()) {
            return Common.Modality.MODALITY_UNSPECIFIED;
        }
        return switch (name.toUpperCase(Locale.ROOT)) {
            case "TEXT" -> Common.Modality.MODALITY_TEXT;
            case "IMAGE" -> Common.Modality.MODALITY_IMAGE;
            case "AUDIO" -> Common.Modality.MODALITY_AUDIO;
            case "VIDEO" -> Common.Modality.MODALITY_VIDEO;
            default -> Common.Modality.MODALITY_UNSPECIFIED;
        };
    }

    /**
     * Produces the names modalityFromName accepts; unspecified or unknown modalities give "".
     */
    public static String modalityName(Common.Modality modality) {
        return switch (modality) {
            case MODALITY_TEXT -> "TEXT";
            case MODALITY_IMAGE -> "IMAGE";
            case MODALITY_AUDIO -> "AUDIO";
            case MODALITY_VIDEO -> "VIDEO";
            default -> "";
        };
    }

    /**
     * Unlike the other Name methods, the fallback here is "PENDING", not "".
     * PROCESSING_STATUS_UNSPECIFIED becomes "PENDING", and processingStatusFromName turns that
     * back into PENDING, so the unspecified state is lost on a name round trip.
     */
    public static String processingStatusName(MemoryOuterClass.ProcessingStatus status) {
        return switch (status) {
            case PENDING -> "PENDING";
            case PROCESSING -> "PROCESSING";
            case COMPLETED -> "COMPLETED";
            case FAILED -> "FAILED";
            default -> "PENDING";
        };
    }

    /**
     * Null or empty input gives PROCESSING_STATUS_UNSPECIFIED, and so does an unknown name such as
     * "DONE"; known names match in any case.
     */
    public static MemoryOuterClass.ProcessingStatus processingStatusFromName(String value) {
        if (value == null || value.isEmpty()) {
            return MemoryOuterClass.ProcessingStatus.PROCESSING_STATUS_UNSPECIFIED;
        }
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "PENDING" -> MemoryOuterClass.ProcessingStatus.PENDING;
            case "PROCESSING" -> MemoryOuterClass.ProcessingStatus.PROCESSING;
            case "COMPLETED" -> MemoryOuterClass.ProcessingStatus.COMPLETED;
            case "FAILED" -> MemoryOuterClass.ProcessingStatus.FAILED;
            default -> MemoryOuterClass.ProcessingStatus.PROCESSING_STATUS_UNSPECIFIED;
        };
    }

    /**
     * There is no default branch, so this switch expression must cover every
     * MemoryRecord.ProcessingStatus constant. Adding a constant there stops compilation until a
     * case is added here.
     */
    public static MemoryOuterClass.ProcessingStatus processingStatusToProto(MemoryRecord.ProcessingStatus kind) {
        return switch (kind) {
            case PENDING -> MemoryOuterClass.ProcessingStatus.PENDING;
            case PROCESSING -> MemoryOuterClass.ProcessingStatus.PROCESSING;
            case COMPLETED -> MemoryOuterClass.ProcessingStatus.COMPLETED;
            case FAILED -> MemoryOuterClass.ProcessingStatus.FAILED;
            case UNSPECIFIED -> MemoryOuterClass.ProcessingStatus.PROCESSING_STATUS_UNSPECIFIED;
        };
    }

    /**
     * Also exhaustive, with no default. UNRECOGNIZED is what protobuf returns for wire numbers
     * missing from the schema; it and the unset value both collapse to UNSPECIFIED.
     */
    public static MemoryRecord.ProcessingStatus processingStatusFromProto(MemoryOuterClass.ProcessingStatus status) {
        return switch (status) {
            case PENDING -> MemoryRecord.ProcessingStatus.PENDING;
            case PROCESSING -> MemoryRecord.ProcessingStatus.PROCESSING;
            case COMPLETED -> MemoryRecord.ProcessingStatus.COMPLETED;
            case FAILED -> MemoryRecord.ProcessingStatus.FAILED;
            case PROCESSING_STATUS_UNSPECIFIED, UNRECOGNIZED -> MemoryRecord.ProcessingStatus.UNSPECIFIED;
        };
    }

    /**
     * An unset or unlisted LLM provider is read as OPENAI, matching providerKindFromProto.
     */
    public static LlmProviderType llmProviderFromProto(Llm.LLMProviderType type) {
        return switch (type) {
            case LLM_PROVIDER_TYPE_OPENAI -> LlmProviderType.OPENAI;
            case LLM_PROVIDER_TYPE_LITELLM_PROXY -> LlmProviderType.LITELLM_PROXY;
            case LLM_PROVIDER_TYPE_OPEN_ROUTER -> LlmProviderType.OPEN_ROUTER;
            case LLM_PROVIDER_TYPE_VLLM -> LlmProviderType.VLLM;
            case LLM_PROVIDER_TYPE_OLLAMA -> LlmProviderType.OLLAMA;
            case LLM_PROVIDER_TYPE_LLAMA_CPP -> LlmProviderType.LLAMA_CPP;
            case LLM_PROVIDER_TYPE_CUSTOM_OPENAI_COMPATIBLE -> LlmProviderType.CUSTOM_OPENAI_COMPATIBLE;
            default -> LlmProviderType.OPENAI;
        };
    }

    /**
     * LlmProviderType constants not listed map to LLM_PROVIDER_TYPE_UNSPECIFIED.
     */
    public static Llm.LLMProviderType llmProviderToProto(LlmProviderType type) {
        return switch (type) {
            case OPENAI -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPENAI;
            case LITELLM_PROXY -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_LITELLM_PROXY;
            case OPEN_ROUTER -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPEN_ROUTER;
            case VLLM -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_VLLM;
            case OLLAMA -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OLLAMA;
            case LLAMA_CPP -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_LLAMA_CPP;
            case CUSTOM_OPENAI_COMPATIBLE -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_CUSTOM_OPENAI_COMPATIBLE;
            default -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_UNSPECIFIED;
        };
    }

    /**
     * Case-insensitive but otherwise exact: "open_router" gives LLM_PROVIDER_TYPE_OPEN_ROUTER,
     * while "openrouter" gives UNSPECIFIED because the underscore must match.
     */
    public static Llm.LLMProviderType llmProviderFromName(String name) {
        if (name == null || name.isEmpty()) {
            return Llm.LLMProviderType.LLM_PROVIDER_TYPE_UNSPECIFIED;
        }
        return switch (name.toUpperCase(Locale.ROOT)) {
            case "OPENAI" -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPENAI;
            case "LITELLM_PROXY" -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_LITELLM_PROXY;
            case "OPEN_ROUTER" -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OPEN_ROUTER;
            case "VLLM" -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_VLLM;
            case "OLLAMA" -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_OLLAMA;
            case "LLAMA_CPP" -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_LLAMA_CPP;
            case "CUSTOM_OPENAI_COMPATIBLE" -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_CUSTOM_OPENAI_COMPATIBLE;
            default -> Llm.LLMProviderType.LLM_PROVIDER_TYPE_UNSPECIFIED;
        };
    }

    /**
     * Produces the names llmProviderFromName accepts; anything else gives "".
     */
    public static String llmProviderName(Llm.LLMProviderType type) {
        return switch (type) {
            case LLM_PROVIDER_TYPE_OPENAI -> "OPENAI";
            case LLM_PROVIDER_TYPE_LITELLM_PROXY -> "LITELLM_PROXY";
            case LLM_PROVIDER_TYPE_OPEN_ROUTER -> "OPEN_ROUTER";
            case LLM_PROVIDER_TYPE_VLLM -> "VLLM";
            case LLM_PROVIDER_TYPE_OLLAMA -> "OLLAMA";
            case LLM_PROVIDER_TYPE_LLAMA_CPP -> "LLAMA_CPP";
            case LLM_PROVIDER_TYPE_CUSTOM_OPENAI_COMPATIBLE -> "CUSTOM_OPENAI_COMPATIBLE";
            default -> "";
        };
    }
}
