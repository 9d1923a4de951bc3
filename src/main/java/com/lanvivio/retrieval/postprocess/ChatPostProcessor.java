package com.lanvivio.retrieval.postprocess;

import com.lanvivio.LanvivioResultSet.ResultHit;
import com.lanvivio.llm.ClientProvider;
import com.lanvivio.result.ServiceError;
import com.lanvivio.result.Result2;
import com.lanvivio.rerank.Reranker2;
import com.lanvivio.RetrieveEventSender;
import com.lanvivio.retrieval.postprocess.template.TemplateRetrievalItem;
import com.lanvivio.convert2.IdGenerator;
import com.lanvivio.store.LlmConfig;
import com.lanvivio.convert.StringSimilarity;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.protobuf.Struct;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionCreateParams;
import com.openai.models.chat.completions.ChatCompletionMessage;
import com.openai.models.completions.CompletionUsage;

import lanvivio.v1.Common;
import lanvivio.v1.Llm;
import lanvivio.v1.MemoryOuterClass;
import lanvivio.v1.MemoryOuterClass.MemoryChunk;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryEvent.RetrievedItem;
import lanvivio.v1.MemoryOuterClass.RetrieveMemoryRequest;

import io.grpc.Status;
import io.pebbletemplates.pebble.PebbleEngine;
import io.pebbletemplates.pebble.template.PebbleTemplate;

import java.io.StringWriter;
import java.io.Writer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Chat-focused post-processor that provides relevance-sorted results with chronological resorting.
 *
 * <p>Configuration parameters:
 *
 * <ul>
 *   <li>reranker_id: An optional ID of a reranker to apply to initial search results.
 *   <li>relevance_threshold: An optional quality filter, i.e., a <i>minimum</i> relevance score.
 *   <li>chronological_resort: Optional. When true, resort final results chronologically. Default:
 *       true.
 *   <li>llm_id: Optional. If provided, generate an abstractive summary and emit <code>
 *       AbstractReply</code>.
 *   <li>llm_temp: Sampling temperature for the LLM. Default: 0.3.
 *   <li>max_results: Final cap on number of results to return.
 *   <li>sys_prompt: System prompt for the LLM. A reasonable default will be used if not provided.
 *   <li>prompt: User prompt for the LLM. A reasonable default will be used if not provided.
 *   <li>gen_token_budget: Optional. Maximum number of output tokens to request from the LLM for the
 *       generated summary. If not provided, the implementation will use the LLM's default sampling
 *       parameters or a conservative built-in default.
 * </ul>
 *
 * <p>Example configuration: <code>
 * {
 *   "reranker_id": "123e4567-e89b-12d3-a456-426614174000",
 *   "relevance_threshold": 0.5,
 *   "chronological_resort": true,
 *   "llm_id": "987fcdeb-51d3-44a7-9876-543210987654",
 *   "max_results": 10,
 *  }
 * </code>
 *
 * <p>Chronological resorting sorts by memory creation time (oldest first) and uses the raw
 * relevance score as a tie-breaker.
 */
public class ChatPostProcessor extends BasePostProcessor {

  // Configuration keys
  public static final String CONFIG_RERANKER_ID = "reranker_id";
  public static final String CONFIG_RELEVANCE_THRESHOLD = "relevance_threshold";
  public static final String CONFIG_CHRONOLOGICAL_RESORT = "chronological_resort";
  public static final String CONFIG_LLM_ID = "llm_id";
  public static final String CONFIG_LLM_TEMP = "llm_temp";
  public static final String CONFIG_MAX_RESULTS = "max_results";
  public static final String CONFIG_SYSTEM_PROMPT = "sys_prompt";
  public static final String CONFIG_PROMPT = "prompt";
  public static final String CONFIG_GEN_TOKEN_BUDGET = "gen_token_budget";

  /**
   * Status details are keyed with the same names as the configuration keys.
   */
  private static final String DETAIL_LLM_ID = CONFIG_LLM_ID;
  private static final String DETAIL_RERANKER_ID = CONFIG_RERANKER_ID;

  // Default values
  private static final double DEFAULT_LLM_TEMPERATURE = 0.3;
  private static final boolean DEFAULT_CHRONOLOGICAL_RESORT = true;
  private static final int DEFAULT_MAX_RESULTS = 10;
  private static final int DEFAULT_GEN_TOKEN_BUDGET = 512;

  // Default prompts
  private static final String DEFAULT_SYSTEM_PROMPT_TEMPLATE =
      """
  You are an AI assistant helping to synthesize retrieved memory content to answer a specific user query.

  Your task is to analyze the retrieved data and provide insights that directly address the user's question.

  IMPORTANT GUIDELINES:
  - Preserve specific details, numbers, dates, and facts that are relevant to answering the query
  - Do NOT generalize or abstract away important specifics (e.g., "$788.45" should stay "$788.45", not "a lot of money")
  - Focus on information that would help the user make decisions or understand the answer to their query
  - If the retrieved data doesn't contain relevant information, simply state that the available data doesn't address the query
  - Do NOT offer suggestions, recommendations, or volunteer additional help beyond what's in the retrieved data
  - Do NOT suggest alternative sources or next steps - stick strictly to what's in the memory data
  - Keep the response under 4 sentences but prioritize completeness and accuracy over brevity
  - Use a conversational but informative tone
  """;

  private static final String DEFAULT_PROMPT_TEMPLATE =
      """
  {% if context|length > 0 -%}
  Previous conversation context:
  {%- for contextItem in context %}
  - {{ contextItem }}
  {%- endfor %}

  {% endif -%}
  User's Query: "{{ userQuery }}"

  Retrieved Memory Data:
  {{ dataSection }}

  Based on the retrieved memory data above, provide a targeted response that addresses the user's query.
  Include all relevant specific details, numbers, and facts that would help answer their question.
  """;

  @Override
  public void process(PostProcessorContext context, Struct configuration) {

    Logger.info("ChatPostProcessor processing {} results", context.resultSet().size());

    try {
      // Validate configuration and stream warnings
      validateConfiguration(configuration, context);

      // Extract configuration parameters using base class helpers
      UUID rerankerId = extractUuid(configuration, CONFIG_RERANKER_ID);
      Double relevanceThreshold = extractNullableDouble(configuration, CONFIG_RELEVANCE_THRESHOLD);
      boolean chronologicalResort =
          extractBoolean(configuration, CONFIG_CHRONOLOGICAL_RESORT, DEFAULT_CHRONOLOGICAL_RESORT);
      UUID llmId = extractUuid(configuration, CONFIG_LLM_ID);
      double llmTemperature =
          extractDouble(configuration, CONFIG_LLM_TEMP, DEFAULT_LLM_TEMPERATURE);
      String systemPrompt =
          extractStringOrDefault(configuration, CONFIG_SYSTEM_PROMPT, DEFAULT_SYSTEM_PROMPT_TEMPLATE);
      String promptTemplate =
          extractStringOrDefault(configuration, CONFIG_PROMPT, DEFAULT_PROMPT_TEMPLATE);
      // Left null when the key is absent. This lets resolveCompletionTokenBudget tell an unset
      // budget from one equal to the default and fall through to the LLM's own max tokens.
      Integer genTokenBudget =
          configuration.getFieldsMap().containsKey(CONFIG_GEN_TOKEN_BUDGET)
              ? extractInt(configuration, CONFIG_GEN_TOKEN_BUDGET, DEFAULT_GEN_TOKEN_BUDGET)
              : null;
      // Precedence: an explicit max_results wins, then the request's requested size when it is
      // positive, then 10. With no key and a requested size of 25, the cap is 25.
      int maxResults =
          extractInt(
              configuration,
              CONFIG_MAX_RESULTS,
              // If the caller provided a requested size in the RetrieveMemoryRequest, prefer it.
              // Otherwise fall back to the post-processor's DEFAULT_MAX_RESULTS.
              context.request().getRequestedSize() > 0
                  ? context.request().getRequestedSize()
                  : DEFAULT_MAX_RESULTS);
      Logger.debug(
          "ChatPostProcessor config: reranker={}, threshold={}, chronological={}, llm={},"
              + " maxResults={}",
          rerankerId,
          relevanceThreshold,
          chronologicalResort,
          llmId,
          maxResults);

      // Pipeline: rerank -> threshold -> chronological resort -> (flush retrieval summary if not
      // reranking) -> stream final results.
      List<ResultHit> results = context.resultSet().getHits();
      boolean rerankingApplied = false;

      // Step 1: Apply reranking (if configured)
      if (rerankerId != null) {
        // Each failure leads to RERANKING_FAILED with rerankingApplied left false: failing to
        // create the reranker, an error Result, or a thrown exception. The flow then continues as
        // if no reranker were configured.
        Result2<Reranker2> rerankerResult = context.rerankerInferenceFactory().getReranker(rerankerId);
        if (rerankerResult.isOk()) {
          Reranker2 reranker = rerankerResult.getValue();
          Logger.debug("Applying reranking with ID {}", rerankerId);

          try {
            // The request message serves as the rerank query here and later as userQuery in the
            // prompt.
            String searchQuery = context.request().getMessage();
            Stopwatch rerankTimer = Stopwatch.createStarted();
            Result2<List<ResultHit>> rerankResult = reranker.rerank(searchQuery, results);
            rerankTimer.stop();

            if (rerankResult.isOk()) {
              results = rerankResult.getValue();
              rerankingApplied = true;
              Logger.debug(
                  "Reranking completed in {}, reordered {} results",
                  rerankTimer,
                  results.size());
            } else {
              // On an error Result the hits come from getOrElse, with the current list as the
              // fallback. rerankingApplied stays false either way.
              results = rerankResult.getOrElse(results);
              context
                  .streamHelper()
                  .sendStatus(
                      Common.LanviVioStatusCode.RERANKING_FAILED,
                      "Reranking failed: " + rerankResult.getError().getMessage(),
                      Map.of(DETAIL_RERANKER_ID, rerankerId.toString()));
              Logger.warn(
                  "Reranking failed for reranker {}: {}",
                  rerankerId,
                  rerankResult.getError().getMessage());
            }

          } catch (Exception e) {
            // Reranking failed completely, send a warning, and continue with original order
            context
                .streamHelper()
                .sendStatus(
                    Common.LanviVioStatusCode.RERANKING_FAILED,
                    "Reranking failed: " + e.getMessage(),
                    Map.of(DETAIL_RERANKER_ID, rerankerId.toString()));
            Logger.warn("Reranking failed for reranker {}: {}", rerankerId, e.getMessage(), e);
          }
        } else {
          // Failed to create reranker client, send a warning, and continue with original order
          context
              .streamHelper()
              .sendStatus(
                  Common.LanviVioStatusCode.RERANKING_FAILED,
                  "Failed to create reranker client: " + rerankerResult.getError().getMessage(),
                  Map.of(DETAIL_RERANKER_ID, rerankerId.toString()));

          Logger.warn(
              "Failed to create reranker client for {}: {}",
              rerankerId,
              rerankerResult.getError().getMessage());
        }
      }

      // Step 2: Apply relevance threshold and result cap (only if reranking succeeded)
      if (rerankingApplied) {
        Stopwatch thresholdTimer = Stopwatch.createStarted();
        // The threshold is inclusive, so a score equal to it passes. The limit runs after the
        // filter, so the cap counts only passing hits. For example, threshold 0.5 with scores 0.9,
        // 0.5 and 0.4 and max_results 10 keeps two hits.
        List<ResultHit> filteredResults =
            results.stream()
                .filter(r -> relevanceThreshold == null || r.getScore() >= relevanceThreshold)
                .limit(maxResults)
                .toList();
        thresholdTimer.stop();

        if (relevanceThreshold != null) {
          Logger.debug(
              "Filtered to {} results above threshold {} in {}",
              filteredResults.size(),
              relevanceThreshold,
              thresholdTimer);
        } else {
          Logger.debug(
              "No relevance threshold applied; returning top {} reranked results in {}",
              filteredResults.size(),
              thresholdTimer);
        }

        results = filteredResults;
      }

      // Step 3: Apply chronological resort (if configured)
      if (chronologicalResort) {
        Stopwatch resortTimer = Stopwatch.createStarted();
        results = resortChronologically(results, rerankingApplied);
        resortTimer.stop();
        Logger.debug("Chronological resort completed in {}", resortTimer);
      }

      // Step 4: If reranking was NOT applied, flush the pending retrieval summary (stage = original)
      if (!rerankingApplied && !context.originalStageFlushed()) {
        // Without reranking, no new result set is streamed, and the abstract reply later points at
        // the original result set ID. The originalStageFlushed check keeps this stage from being
        // flushed twice.
        context.flushOriginalStage();
      }

      // Step 5: Send results using the "rerank" stage if reranking was performed
      UUID finalResultSetId;
      // The reranked list gets its own result set under the "rerank" stage. Memory definitions are
      // included only when the original stage was not flushed, so the client never receives the
      // same definitions from both stages.
      if (rerankingApplied) {
        // include memory definitions if we haven't already delivered them in an original stage
        boolean includeMemories = !context.originalStageFlushed();
        finalResultSetId = streamResults(results, context.streamHelper(), "rerank", includeMemories);
      } else {
        // Reuse the existing final result set ID from the original retrieval
        finalResultSetId = context.resultSet().getId();
      }

      // Step 6: Generate conversational abstract (if configured)
      if (llmId != null) {
        // The LLM client is created only after the results are final. A creation failure sends
        // SUMMARIZATION_FAILED, while the streamed results remain.
        Result2<ClientProvider> llmResult = context.llmInferenceFactory().getClient(llmId);

        if (llmResult.isOk()) {
          Stopwatch abstractTimer  = Stopwatch.createStarted();
          generateConversationalAbstract(
              finalResultSetId,
              results,
              context,
              llmResult.getValue(),
              systemPrompt,
              promptTemplate,
              llmTemperature,
              genTokenBudget);
          abstractTimer.stop();

          Logger.debug("Conversational abstract generation completed in {}", abstractTimer);
        } else {
          context
              .streamHelper()
              .sendStatus(
                  Common.LanviVioStatusCode.SUMMARIZATION_FAILED,
                  "Failed to create LLM inference client: " + llmResult.getError().getMessage(),
                  Map.of(DETAIL_LLM_ID, llmId.toString()));
        }
      }

      Logger.info("ChatPostProcessor completed processing");

    } catch (Exception e) {
      // Any exception that escapes the steps ends the call with INTERNAL, and statuses and results
      // already streamed are not withdrawn. Reranker and LLM failures are caught earlier and only
      // produce status events.
      Logger.error(e, "Error in ChatPostProcessor");
      context
          .responseObserver()
          .onError(
              Status.INTERNAL.withDescription("Error in chat post-processing").asRuntimeException());
    }
  }

  /**
   * Streams the provided results with a summary message, individual chunks, and memory definitions.
   * Each unique memory gets its own memoryIndex, and memory definitions are deduped. This preserves
   * the original result order.
   *
   * @param candidates the results to include in the stream
   * @param streamHelper the stream helper for sending events
   * @param summaryString the message for the result set summary
   * @param includeMemories whether to send the memory definitions if the result set has them
   * @return the result set ID for this streamed set
   */
  private UUID streamResults(
      List<ResultHit> candidates,
      RetrieveEventSender streamHelper,
      String summaryString,
      boolean includeMemories) {

    // Generate a new result set ID each time we send results
    UUID resultSetId = IdGenerator.generate();

    // Send result summary (before memory definitions and chunks)
    streamHelper.sendResultSetBegin(
        resultSetId,
        summaryString,
        candidates.size());

    // Track memory indices with deduping (one index per unique memory)
    Map<UUID, Integer> memoryIndexMap = new HashMap<>();
    int nextMemoryIndex = 0;

    Set<UUID> streamedMemories = includeMemories ? new HashSet<>() : Collections.emptySet();

    for (ResultHit candidate : candidates) {
      UUID memoryId = candidate.getChunkMemoryId();

      // Assign unique memory index and stream memory definitions (only if new)
      Integer memoryIndex = memoryIndexMap.get(memoryId);
      // Indices follow the order in which memories first appear and are reused for repeat
      // memories. Hits from memories A, B, A get indices 0, 1, 0. Indices are assigned even when
      // includeMemories is false; in that case no definition is sent with them here.
      if (memoryIndex == null) {
        memoryIndex = nextMemoryIndex++;
        memoryIndexMap.put(memoryId, memoryIndex);
      }

      // add() returns false for a memory already sent, so each definition goes out at most once,
      // before the first chunk that refers to it. When includeMemories is false the immutable
      // empty set is never touched, because && short-circuits.
      if (includeMemories && streamedMemories.add(memoryId)) {
        MemoryOuterClass.Memory memory = candidate.memory();
        // A hit without a Memory still streams its chunk with an index, but no definition is sent
        // for that index.
        if (memory != null) {
          streamHelper.sendMemory(memory);
        } else {
          Logger.warn(
              "Skipping memory definition streaming for memory {} because definition is missing",
              memoryId);
        }
      }

      // Convert chunk using aggregate's toProto method
      MemoryChunk chunk = candidate.chunk().toProto();

      // Send the chunk, using the index dedup map
      streamHelper.sendChunk(
          RetrievedItem.ChunkReference.newBuilder()
              .setChunk(chunk)
              .setMemoryIndex(memoryIndex)
              .setRelevanceScore(candidate.getScore())
              .setResultSetId(IdGenerator.toProtoId(resultSetId))
              .build());
    }
    // Every begin is paired with this end for the same fresh ID. The count announced at begin is
    // candidates.size(), which matches the chunks sent, since the loop skips none.
    streamHelper.sendResultSetEnd(resultSetId);
    return resultSetId;
  }

  /**
   * Resorts candidates chronologically (oldest first) with score as tie-breaker. If any candidate
   * lacks a memory payload or memory metadata (including creation timestamps), the original order
   * is preserved and a warning is logged.
   */
  private List<ResultHit> resortChronologically(
      List<ResultHit> candidates, boolean rerankingApplied) {
    // The rerankingApplied flag never changes the timestamp order, which is always ascending. It
    // only picks the direction of the score tie-break: descending when true, ascending otherwise.
    // Stream.sorted is stable, so hits equal on both keys keep their incoming order.
    try {
      boolean hasMissingMetadata =
          candidates.stream()
              .anyMatch(
                  candidate -> {
                    MemoryOuterClass.Memory memory = candidate.memory();
                    return memory == null || !memory.hasCreatedAt();
                  });

      // This check is all-or-nothing. A single hit without a Memory or without created_at keeps
      // the whole list in its incoming order instead of sorting part of it.
      if (hasMissingMetadata) {
        Logger.warn(
            "Skipping chronological resort because one or more results lack memory.created_at"
                + " metadata");
        return candidates;
      }

      return candidates.stream()
          .sorted(
              (o1, o2) -> {
                MemoryOuterClass.Memory m1 = o1.memory();
                MemoryOuterClass.Memory m2 = o2.memory();
                // Timestamps are compared at whole-second precision and nanos are ignored, so hits
                // created within the same second fall through to the score tie-break. The
                // Long.MIN_VALUE fallback would place a hit without created_at first.
                long t1 =
                    (m1 != null && m1.hasCreatedAt()) ? m1.getCreatedAt().getSeconds() : Long.MIN_VALUE;
                long t2 =
                    (m2 != null && m2.hasCreatedAt()) ? m2.getCreatedAt().getSeconds() : Long.MIN_VALUE;
                int c1 = Long.compare(t1, t2);
                if (c1 != 0) return c1;
                // If created_at comparison yields 0 (equal timestamps or both missing),
                // tie-break using the raw score order appropriate to the ranking stage.
                // Use different comparison directions depending on whether reranking was applied.
                if (rerankingApplied) {
                  return Double.compare(o2.getScore(), o1.getScore());
                } else {
                  return Double.compare(o1.getScore(), o2.getScore());
                }
              })
          .toList();
    } catch (Exception e) {
      // Any exception during sorting is logged and the incoming order is returned, so a failed
      // resort never aborts the post-processor.
      Logger.warn("Error during chronological resort, preserving original order", e);
      return candidates;
    }
  }

  /** Generates and streams a conversational abstract using LLM. */
  private void generateConversationalAbstract(
      UUID resultSetId,
      List<ResultHit> results,
      PostProcessorContext context,
      ClientProvider llmClient,
      String systemPrompt,
      String promptTemplate,
      double temperature,
      @Nullable Integer genTokenBudget) {

    // Step 1: Build the chronological data presentation
    ChronologicalTemplateData templateData = buildChronologicalTemplateData(results);

    // Step 2: Generate summary using LLM with proper error handling
    Result2<String> summaryResult =
        generateLLMSummary(
            llmClient,
            context,
            templateData.dataSection().toString(),
            templateData.items(),
            systemPrompt,
            promptTemplate,
            temperature,
            genTokenBudget);

    if (summaryResult.isOk()) {
      // Stream AbstractReply
      RetrieveMemoryEvent abstractResponse =
          RetrieveMemoryEvent.newBuilder()
              .setAbstractReply(
                  RetrieveMemoryEvent.AbstractReply.newBuilder()
                      .setResultSetId(IdGenerator.toProtoId(resultSetId))
                      .setText(summaryResult.getValue())
                      .build())
              .build();

      context.responseObserver().onNext(abstractResponse);

      Logger.debug("Generated conversational abstract with {} results", results.size());
    } else {
      // A failed summary is reported in-band as a SUMMARIZATION_FAILED status event. The stream
      // stays open and the results already streamed stand.
      RetrieveMemoryEvent abstractResponse =
          RetrieveMemoryEvent.newBuilder()
              .setStatus(
                  Common.LanviVioStatus.newBuilder()
                      .setCode(Common.LanviVioStatusCode.SUMMARIZATION_FAILED)
                      .setMessage(summaryResult.toString())
                      .build())
              .build();

      context.responseObserver().onNext(abstractResponse);
      Logger.debug("Conversational abstract failed. Returned status {}.", summaryResult.getError());
    }
  }

  /**
   * Builds chronological data section using StringBuilder and tracks ordering information, along
   * with relative item times for each included result.
   */
  private ChronologicalTemplateData buildChronologicalTemplateData(List<ResultHit> items) {
    StringBuilder dataBuilder = new StringBuilder();

    // Add header that includes the information about relative timestamps
    dataBuilder.append(
        "Relevant data from most recent to oldest (indices [1], [2], ... for citation reference):\n\n");

    // Capture 'now' once for consistent relative time calculations
    Instant now = Instant.now();

    // Skipped hits do not advance itemIndex. Citation numbers stay contiguous, and each
    // TemplateRetrievalItem carries the same number as its [n] label in dataSection.
    int itemIndex = 1;
    List<TemplateRetrievalItem> templateItems = new ArrayList<>();

    for (ResultHit item : items) {
      String content = item.getText();

      // Skip if no content
      if (Strings.isNullOrEmpty(content)) {
        continue;
      }
      Instant itemTime;
      if (item.memory() != null && item.memory().hasCreatedAt()) {
        itemTime =
            Instant.ofEpochSecond(
                item.memory().getCreatedAt().getSeconds(), item.memory().getCreatedAt().getNanos());
      } else {
        // A hit without created_at is presented as one hour old, so it renders as "1 hour ago"
        // instead of failing.
        itemTime = now.minus(1, ChronoUnit.HOURS);
      }

      String relativeTime = formatRelativeTime(now, itemTime);

      // Include relevance score in parentheses, formatted to three decimal places
      String content1 = "(" + String.format("%.3f", item.getScore()) + ") " + content;

      templateItems.add(new TemplateRetrievalItem(itemIndex, item, itemTime, relativeTime));

      // For chronology, use truncated ISO-8601 timestamp for clarity
      dataBuilder.append(
          String.format(
              "[%d] (%s at %s) %s\n\n",
              itemIndex, relativeTime, itemTime.truncatedTo(ChronoUnit.SECONDS).toString(), content1));

      itemIndex++;
    }

    // List.copyOf makes the item list handed to the templates unmodifiable.
    return new ChronologicalTemplateData(dataBuilder, List.copyOf(templateItems));
  }


  /** Generates conversational summary using the provided LLM client with Pebble templating. */
  private Result2<String> generateLLMSummary(
      ClientProvider clientProvider,
      PostProcessorContext context,
      String dataSection,
      List<TemplateRetrievalItem> items,
      String systemPromptTemplate,
      String promptTemplate,
      double temperature,
      @Nullable Integer genTokenBudget) {

    try {
      // Extract values from the retrieve request
      String primaryUserQuery = context.request().getMessage();
      LlmConfig llmConfig = clientProvider.getSettings();

      // Prepare template variables
      Map<String, Object> templateVars = new HashMap<>();
      // Custom sys_prompt and prompt templates can refer to these variable names. The system
      // prompt is rendered with the same map, so both templates see userQuery, dataSection,
      // context and results.
      templateVars.put("userQuery", primaryUserQuery);
      templateVars.put("dataSection", dataSection);
      templateVars.put("context", context.request().getContextList()); // For context-aware templates
      templateVars.put("results", items);

      RenderedPrompts rendered =
          renderPromptTemplates(
              context.templateEngine(),
              systemPromptTemplate,
              promptTemplate,
              templateVars);

      int completionTokenBudget =
          resolveCompletionTokenBudget(context.request(), llmConfig, genTokenBudget);

      // Build chat completion request
      ChatCompletionCreateParams.Builder paramsBuilder =
          ChatCompletionCreateParams.builder()
              .model(clientProvider.getSettings().getModelIdentifier())
              .maxCompletionTokens(completionTokenBudget);

      // Both flags default to false. An LLM without declared capabilities therefore gets no
      // temperature and a single combined user message.
      boolean supportsSamplingParams = false;
      boolean supportsSystemMessages = false;
      Llm.LLMCapabilities capabilities = llmConfig.getCapabilities();
      if (capabilities != null) {
        supportsSamplingParams = capabilities.getSupportsSamplingParameters();
        supportsSystemMessages = capabilities.getSupportsSystemMessages();
      }

      if (supportsSamplingParams) {
        paramsBuilder.temperature(temperature);
      }

      if (supportsSystemMessages) {
        paramsBuilder.addSystemMessage(rendered.systemPrompt());
        paramsBuilder.addUserMessage(rendered.userPrompt());
      } else {
        // Without system message support, the system prompt is placed before the user prompt with
        // a blank line between them, so its guidance still reaches the model.
        String combinedPrompt = rendered.systemPrompt() + "\n\n" + rendered.userPrompt();
        paramsBuilder.addUserMessage(combinedPrompt);
      }

      ChatCompletionCreateParams params = paramsBuilder.build();

      // Generate response
      ChatCompletion completion = clientProvider.getClient().chat().completions().create(params);

      // This check runs before the empty-choices and missing-content checks. A reasoning model
      // that spent the whole budget therefore gets a specific error instead of the generic "no
      // response" one.
      Optional<ServiceError> exhaustionError =
          maybeReasoningBudgetExhausted(completion, completionTokenBudget);
      if (exhaustionError.isPresent()) {
        return Result2.failure(exhaustionError.get());
      }

      if (completion.choices().isEmpty()) {
        return Result2.failure(ServiceError.internal("Unable to generate summary - no response from LLM."));
      }

      // Handle optional content according to OpenAI API specification
      ChatCompletionMessage message = completion.choices().getFirst().message();

      // Only text content counts. A choice without content yields the same failure as an empty
      // choices list.
      if (message.content().isPresent()) {
        return Result2.success(message.content().get());
      }

      // There may be other lists that are not-null depending on the request,
      // but we have set it up so that we want a text response.
      return Result2.failure(ServiceError.internal("Unable to generate summary - no response from LLM."));

    } catch (Exception e) {
      // Any exception becomes a failure Result, including template errors thrown by
      // renderPromptTemplates. The caller then streams SUMMARIZATION_FAILED instead of failing the
      // whole call.
      Logger.warn("Failed to generate LLM summary, using fallback", e);
      return Result2.failure(
          ServiceError.internal("Summary unavailable due to LLM processing error: " + e.toString(), e));
    }
  }

  /** Rendered system and user prompts. */
  record RenderedPrompts(String systemPrompt, String userPrompt) {}

  /** Renders the configured system and user prompt templates with the given variables. */
  static RenderedPrompts renderPromptTemplates(
      PebbleEngine pebbleEngine,
      String systemPromptTemplate,
      String promptTemplate,
      Map<String, Object> templateVars)
      throws Exception {

    // The template text itself is passed to getTemplate. Parse and evaluation errors propagate to
    // the caller.
    Writer systemWriter = new StringWriter();
    PebbleTemplate systemTemplate = pebbleEngine.getTemplate(systemPromptTemplate);
    systemTemplate.evaluate(systemWriter, templateVars);

    Writer userWriter = new StringWriter();
    PebbleTemplate userTemplate = pebbleEngine.getTemplate(promptTemplate);
    userTemplate.evaluate(userWriter, templateVars);

    return new RenderedPrompts(systemWriter.toString(), userWriter.toString());
  }

  /** Template data for chronological summarization. */
  private record ChronologicalTemplateData(
      StringBuilder dataSection, List<TemplateRetrievalItem> items) {}

  /**
   * Precedence, highest first: a positive token count in the request's output budget, then a
   * positive gen_token_budget, then the LLM's positive default max tokens, then 512. For example,
   * with no request budget, no config key and an LLM default of 2048, the result is 2048. The
   * value returned is always positive.
   */
  private int resolveCompletionTokenBudget(
      RetrieveMemoryRequest request,
      LlmConfig llmConfig,
      @Nullable Integer genTokenBudget) {

    if (request.hasOutputBudget() && request.getOutputBudget().getTokens() > 0) {
      return request.getOutputBudget().getTokens();
    }

    if (genTokenBudget != null && genTokenBudget > 0) {
      return genTokenBudget;
    }

    Integer llmDefault = extractLlmSamplingMaxTokens(llmConfig);
    if (llmDefault != null) {
      return llmDefault;
    }

    return DEFAULT_GEN_TOKEN_BUDGET;
  }

  private @Nullable Integer extractLlmSamplingMaxTokens(LlmConfig llmConfig) {
    if (llmConfig.getDefaultSamplingParams() == null
        || !llmConfig.getDefaultSamplingParams().hasMaxTokens()) {
      return null;
    }

    int value = llmConfig.getDefaultSamplingParams().getMaxTokens();
    return value > 0 ? value : null;
  }

  /**
   * Detects the special case where a reasoning model consumed the entire token budget but produced
   * no textual answer. In this case we surface a clear error telling the caller that:
   *
   * <ul>
   *   <li>The model spent all allocated completion tokens on internal reasoning tokens
   *   <li>No visible response text was produced
   *   <li>Resolution options: raise token budget, shorten/prune prompt/context, or switch to a
   *       non-reasoning model
   * </ul>
   */
  static Optional<ServiceError> maybeReasoningBudgetExhausted(
      ChatCompletion completion, Integer genTokenBudget) {
    if (completion == null) {
      return Optional.empty();
    }
    // Defensive: ensure we can inspect finish reason & usage breakdown.
    if (completion.choices().isEmpty()) {
      return Optional.empty();
    }
    ChatCompletion.Choice first = completion.choices().getFirst();

    String content = first.message().content().orElse("");
    // finishReason is compared by its string form, ignoring case.
    boolean lengthLimited = "length".equalsIgnoreCase(String.valueOf(first.finishReason()));

    CompletionUsage usage = completion.usage().orElse(null);
    long completionTokens = 0L;
    long reasoningTokens = 0L;
    Long acceptedPredictionTokens = null;
    if (usage != null) {
      completionTokens = usage.completionTokens();
      CompletionUsage.CompletionTokensDetails details =
          usage.completionTokensDetails().orElse(null);
      if (details != null) {
        reasoningTokens = details.reasoningTokens().orElse(0L);
        acceptedPredictionTokens = details.acceptedPredictionTokens().orElse(null);
      }
    }

    // Heuristic: we believe this is a reasoning exhaustion case when:
    //  1. Content is blank (no visible output)
    //  2. finish_reason == length (budget explicitly consumed)
    //  3. We have completion and reasoning token stats
    //  4. The reasoning tokens account for all completion tokens (reasoningTokens >=
    //     completionTokens)
    boolean reasoningExhaustion =
        content.isBlank()
            && lengthLimited
            && completionTokens > 0
            && reasoningTokens > 0
            && reasoningTokens >= completionTokens; // Model spent all of its tokens in reasoning.

    // All conditions must hold. Blank content, finish reason length, 512 completion tokens and 512
    // reasoning tokens count as exhaustion. 512 and 400 do not, since 112 tokens went elsewhere.
    // Missing usage leaves both counts at 0, which never matches.
    if (!reasoningExhaustion) {
      return Optional.empty();
    }

    long requestedBudgetForDisplay =
        genTokenBudget != null && genTokenBudget > 0
            ? genTokenBudget.longValue()
            : (completionTokens > 0 ? completionTokens : 64); // conservative suggestion fallback
    String budgetDisplay = genTokenBudget != null ? genTokenBudget.toString() : "the requested";

    String msg =
        "The selected model ("
            + completion.model()
            + ") used all "
            + completionTokens
            + " completion tokens for internal reasoning and returned no text. "
            + "Increase the output token budget (e.g., >"
            + requestedBudgetForDisplay
            + "), simplify the prompt/context, or switch to a non-reasoning model for short outputs. "
            + "(Requested: "
            + budgetDisplay
            + " tokens; reasoning tokens: "
            + reasoningTokens
            + (acceptedPredictionTokens != null
                ? ", accepted prediction tokens: " + acceptedPredictionTokens
                : "")
            + ").";

    return Optional.of(ServiceError.internal(msg));
  }

  /** Formats a relative time string for an item (e.g. "5 minutes ago"). */
  private String formatRelativeTime(Instant now, Instant itemTime) {
    // Months are fixed 30-day blocks (2592000 s) and years are 365 days (31536000 s). Each bucket
    // rounds down: 90000 s gives "1 day ago" and 5184000 s gives "2 months ago".
    long seconds = ChronoUnit.SECONDS.between(itemTime, now);

    if (seconds < 60) {
      return seconds + " seconds ago";
    } else if (seconds < 3600) {
      long minutes = seconds / 60;
      return minutes + " minute" + (minutes == 1 ? "" : "s") + " ago";
    } else if (seconds < 86400) {
      long hours = seconds / 3600;
      return hours + " hour" + (hours == 1 ? "" : "s") + " ago";
    } else if (seconds < 2592000) {
      long days = seconds / 86400;
      return days + " day" + (days == 1 ? "" : "s") + " ago";
    } else if (seconds < 31536000) {
      long months = seconds / 2592000;
      return months + " month" + (months == 1 ? "" : "s") + " ago";
    } else {
      long years = seconds / 31536000;
      return years + " year" + (years == 1 ? "" : "s") + " ago";
    }
  }

  /**
   * Validates the configuration and streams warnings for: invalid keys (with suggestions),
   * invalid parameter ranges, unresolvable IDs, and AI feature availability.
   */
  private void validateConfiguration(Struct configuration, PostProcessorContext context) {
    // Define known configuration parameters
    Set<String> knownParams =
        Set.of(
            CONFIG_RERANKER_ID,
            CONFIG_RELEVANCE_THRESHOLD,
            CONFIG_CHRONOLOGICAL_RESORT,
            CONFIG_LLM_ID,
            CONFIG_LLM_TEMP,
            CONFIG_MAX_RESULTS,
            CONFIG_SYSTEM_PROMPT,
            CONFIG_PROMPT,
            CONFIG_GEN_TOKEN_BUDGET);

    // Check for unknown parameters and provide suggestions
    Set<String> providedKeys = configuration.getFieldsMap().keySet();
    List<String> invalidKeys = new ArrayList<>();

    for (String key : providedKeys) {
      if (!knownParams.contains(key)) {
        invalidKeys.add(key);
      }
    }

    // Unknown keys only trigger an INVALID_ARGUMENT status. They are otherwise ignored and
    // processing continues.
    if (!invalidKeys.isEmpty()) {
      List<String> suggestions = new ArrayList<>();
      for (String invalidKey : invalidKeys) {
        String closest = StringSimilarity.closestMatch(invalidKey, knownParams, 3);
        if (closest != null) {
          suggestions.add(String.format("'%s' -> '%s'", invalidKey, closest));
        } else {
          suggestions.add(String.format("'%s' (unknown)", invalidKey));
        }
      }

      // knownParams comes from Set.of, whose iteration order is unspecified, so the list of valid
      // names is sorted to keep the message stable.
      String warningMessage =
          String.format(
              "Unknown configuration parameters detected: %s. Valid parameters are: %s",
              String.join(", ", suggestions),
              String.join(", ", knownParams.stream().sorted().toList()));

      context
          .streamHelper()
          .sendStatus(
              Common.LanviVioStatusCode.INVALID_ARGUMENT,
              warningMessage,
              Map.of("invalid_parameters", String.join(",", invalidKeys)));
    }

    // Validate parameter ranges and types
    validateParameterRanges(configuration, context);

    // Perform early UUID validation (fail-fast for obvious typos)
    performEarlyUuidValidation(configuration, context);

    // Check for AI summarization availability (feature disabled, not invalid parameter)
    String llmIdString = extractStringOrDefault(configuration, CONFIG_LLM_ID, "");
    // This status is sent on every call without a non-blank llm_id. It reports a disabled feature,
    // not an error.
    if (!configuration.getFieldsMap().containsKey(CONFIG_LLM_ID) || llmIdString.trim().isEmpty()) {
      context
          .streamHelper()
          .sendStatus(
              Common.LanviVioStatusCode.FEATURE_DISABLED,
              "Abstract reply generation disabled: no LLM configured. Add '"
                  + CONFIG_LLM_ID
                  + "' parameter to enable AI-generated summaries.",
              Map.of("feature", "summarization", "required_param", CONFIG_LLM_ID));
    }
  }

  /** Validates numeric parameters are within sensible ranges. */
  private void validateParameterRanges(Struct configuration, PostProcessorContext context) {
    List<String> rangeErrors = new ArrayList<>();

    // Validate temperature range (0.0 to 2.0)
    if (configuration.getFieldsMap().containsKey(CONFIG_LLM_TEMP)) {
      double temp = extractDouble(configuration, CONFIG_LLM_TEMP, 0.3);
      if (temp < 0.0 || temp > 2.0) {
        rangeErrors.add(String.format("%s=%.2f (valid range: 0.0-2.0)", CONFIG_LLM_TEMP, temp));
      }
    }

    // Validate max_results is positive
    if (configuration.getFieldsMap().containsKey(CONFIG_MAX_RESULTS)) {
      int maxResults = extractInt(configuration, CONFIG_MAX_RESULTS, 10);
      if (maxResults <= 0) {
        rangeErrors.add(String.format("%s=%d (must be positive)", CONFIG_MAX_RESULTS, maxResults));
      }
    }

    // Validate gen_token_budget is positive
    if (configuration.getFieldsMap().containsKey(CONFIG_GEN_TOKEN_BUDGET)) {
      int genTokenBudget =
          extractInt(configuration, CONFIG_GEN_TOKEN_BUDGET, DEFAULT_GEN_TOKEN_BUDGET);
      if (genTokenBudget <= 0) {
        rangeErrors.add(
            String.format("%s=%d (must be positive)", CONFIG_GEN_TOKEN_BUDGET, genTokenBudget));
      }
    }

    // Range problems are reported together in one status and do not stop processing. Nothing here
    // clamps or replaces the offending values.
    if (!rangeErrors.isEmpty()) {
      context
          .streamHelper()
          .sendStatus(
              Common.LanviVioStatusCode.INVALID_ARGUMENT,
              "Invalid parameter ranges: " + String.join(", ", rangeErrors), Map.of());
    }
  }

  /**
   * Extracts a nullable double value from configuration. Returns null if the key is not present,
   * logs a warning for type mismatches.
   */
  private @Nullable Double extractNullableDouble(Struct config, String key) {
    if (!config.getFieldsMap().containsKey(key)) {
      return null;
    }

    var value = config.getFieldsMap().get(key);
    if (value.hasNumberValue()) {
      return value.getNumberValue();
    }

    // A non-numeric threshold is only logged, not streamed, and is treated as no threshold at all.
    Logger.warn("Config key '{}' is not a number, ignoring value", key);
    return null;
  }

  /**
   * Performs early UUID validation to catch obvious typos and mistakes. Uses the stream helper for
   * consistent status reporting.
   */
  private void performEarlyUuidValidation(Struct configuration, PostProcessorContext context) {
    // Validate LLM ID if present
    String llmIdString = extractString(configuration, CONFIG_LLM_ID, null);
    // Resolving the IDs here reports NOT_FOUND early. process() creates the clients again and
    // sends its own failure status if creation still fails. A null from extractUuid skips the
    // check.
    if (llmIdString != null && !llmIdString.trim().isEmpty()) {
      UUID llmId = extractUuid(configuration, CONFIG_LLM_ID);
      if (llmId != null) {
        Result2<ClientProvider> llmResult = context.llmInferenceFactory().getClient(llmId);
        if (llmResult.isError()) {
          context
              .streamHelper()
              .sendStatus(
                  Common.LanviVioStatusCode.NOT_FOUND,
                  String.format(
                      "LLM validation failed: %s (ID: %s). Verify the LLM exists and is accessible.",
                      llmResult.getError().getMessage(), llmId),
                  Map.of(CONFIG_LLM_ID, llmId.toString()));
        }
      }
    }

    // Validate Reranker ID if present
    String rerankerIdString = extractString(configuration, CONFIG_RERANKER_ID, null);
    if (rerankerIdString != null && !rerankerIdString.trim().isEmpty()) {
      UUID rerankerId = extractUuid(configuration, CONFIG_RERANKER_ID);
      if (rerankerId != null) {
        Result2<Reranker2> rerankerResult =
            context.rerankerInferenceFactory().getReranker(rerankerId);
        if (rerankerResult.isError()) {
          context
              .streamHelper()
              .sendStatus(
                  Common.LanviVioStatusCode.NOT_FOUND,
                  String.format(
                      "Reranker validation failed: %s (ID: %s). Verify the reranker exists and is accessible.",
                      rerankerResult.getError().getMessage(), rerankerId),
                  Map.of(CONFIG_RERANKER_ID, rerankerId.toString()));
        }
      }
    }
  }

}
