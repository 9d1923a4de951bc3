/*
 * Sends image OCR requests to a chat-completions HTTP endpoint and returns the model's text, a
 * parsed DotsLayout, the full response, or a stream of chunks. Each ocr and ocrLayout overload
 * turns its image source into a data URL through DotsImages, wraps it in a DotsRequest, and
 * reaches chatCompletionCall, which builds the JSON POST. An OkHttpDotsCall parses the HTTP
 * response into a ChatCompletionResponse, and MappedDotsCall layers then pick out the first
 * message content and, for layouts, parse it. Blocking methods call execute, while the async
 * methods go through toFuture, which enqueues the call and completes a DotsFuture. Streaming reads
 * server-sent "data:" lines into chunks for a listener, and an AtomicBoolean lets at most one
 * terminal callback fire.
 */
package ai.melteria.dots4j;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

/**
 * Client for DotsOCR-style chat completion requests (OpenAI-compatible base URL).
 */
public final class DotsClient {

    /**
     * Content type for every request body, so the JSON payload is declared as UTF-8.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Held without trailing slashes, so appending "/chat/completions" yields exactly one
     * separator.
     */
    private final String baseUrl;
    private final OkHttpClient httpClient;
    private final Gson gson;
    /**
     * A null or blank key means requests carry no Authorization header.
     */
    private final String apiKey;

    /**
     * Normalization runs before the blank check, so a URL such as "  /  " trims to "/", loses its
     * slash, becomes empty and is rejected.
     */
    private DotsClient(Builder builder) {
        String normalizedBaseUrl = normalizeBaseUrl(builder.baseUrl);
        if (normalizedBaseUrl.isEmpty()) {
            throw new IllegalArgumentException("baseUrl must not be blank");
        }
        this.baseUrl = normalizedBaseUrl;
        this.apiKey = builder.apiKey;
        this.gson = builder.gson == null ? new Gson() : builder.gson;
        // A caller-supplied OkHttpClient is used as is, and the builder's four timeout values are
        // then ignored.
        if (builder.httpClient != null) {
            this.httpClient = builder.httpClient;
        } else {
            // Under OkHttp a timeout of 0 means no limit, so by default only connecting is bounded
            // (10000 ms) and reads, writes and whole calls may run indefinitely.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(builder.connectTimeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(builder.readTimeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(builder.writeTimeoutMillis, TimeUnit.MILLISECONDS)
                    .callTimeout(builder.callTimeoutMillis, TimeUnit.MILLISECONDS);
            this.httpClient = clientBuilder.build();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each image-source overload encodes its input with DotsImages and then takes the same path as
     * the data-URL overload, so any encoding exception is thrown before a request is built.
     */
    public String ocr(Path imagePath, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(imagePath);
        return ocr(dataUrl, prompt);
    }

    public String ocr(BufferedImage image, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(image);
        return ocr(dataUrl, prompt);
    }

    public String ocr(BufferedImage image, String format, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(image, format);
        return ocr(dataUrl, prompt);
    }

    public String ocr(byte[] imageBytes, String contentType, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(imageBytes, contentType);
        return ocr(dataUrl, prompt);
    }

    public String ocr(InputStream inputStream, String contentType, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(inputStream, contentType);
        return ocr(dataUrl, prompt);
    }

    public String ocr(URL url, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(url);
        return ocr(dataUrl, prompt);
    }

    /**
     * Builds a DotsRequest with the builder's defaults. A blank data URL is rejected later in
     * chatCompletionCall with IllegalArgumentException, not with an IOException.
     */
    public String ocr(String imageDataUrl, String prompt) throws IOException {
        DotsRequest request = DotsRequest.builder(imageDataUrl, prompt).build();
        return ocr(request);
    }

    /**
     * Blocks until the HTTP call finishes, and throws DotsException when the reply has no first
     * message content.
     */
    public String ocr(DotsRequest request) throws IOException {
        return ocrCall(request).execute();
    }

    public ChatCompletionResponse chatCompletion(DotsRequest request) throws IOException {
        return chatCompletionCall(request).execute();
    }

    /**
     * Blocking; the layout parse sees only the first choice's text, so a reply without content
     * fails before any parsing.
     */
    public DotsLayout ocrLayout(DotsRequest request) throws IOException {
        return ocrLayoutCall(request).execute();
    }

    /**
     * Same conversions as the ocr overloads, but the first message content is also passed through
     * DotsLayout.parse.
     */
    public DotsLayout ocrLayout(Path imagePath, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(imagePath);
        return ocrLayout(DotsRequest.builder(dataUrl, prompt).build());
    }

    public DotsLayout ocrLayout(BufferedImage image, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(image);
        return ocrLayout(DotsRequest.builder(dataUrl, prompt).build());
    }

    public DotsLayout ocrLayout(BufferedImage image, String format, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(image, format);
        return ocrLayout(DotsRequest.builder(dataUrl, prompt).build());
    }

    public DotsLayout ocrLayout(byte[] imageBytes, String contentType, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(imageBytes, contentType);
        return ocrLayout(DotsRequest.builder(dataUrl, prompt).build());
    }

    public DotsLayout ocrLayout(InputStream inputStream, String contentType, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(inputStream, contentType);
        return ocrLayout(DotsRequest.builder(dataUrl, prompt).build());
    }

    public DotsLayout ocrLayout(URL url, String prompt) throws IOException {
        String dataUrl = DotsImages.toDataUrl(url);
        return ocrLayout(DotsRequest.builder(dataUrl, prompt).build());
    }

    /**
     * A null content becomes a DotsException, while an empty string passes through unchanged.
     * Cancel and state queries reach the underlying HTTP call.
     */
    public DotsCall<String> ocrCall(DotsRequest request) {
        DotsCall<ChatCompletionResponse> call = chatCompletionCall(request);
        return new MappedDotsCall<>(call, response -> {
            String content = response.firstContent();
            if (content == null) {
                throw new DotsException("Response missing message content");
            }
            return content;
        });
    }

    /**
     * Enqueues at once, and canceling the returned future also cancels the HTTP call.
     */
    public DotsFuture<String> ocrAsync(DotsRequest request) {
        return toFuture(ocrCall(request));
    }

    /**
     * Chains a second mapper over ocrCall, so one HTTP call is shared by both layers and a missing
     * content fails before DotsLayout.parse runs.
     */
    public DotsCall<DotsLayout> ocrLayoutCall(DotsRequest request) {
        return new MappedDotsCall<>(ocrCall(request), DotsLayout::parse);
    }

    public DotsFuture<DotsLayout> ocrLayoutAsync(DotsRequest request) {
        return toFuture(ocrLayoutCall(request));
    }

    /**
     * Validation and payload building happen when the call object is created, not when it runs.
     * The result wraps a single OkHttp Call, which can be executed or enqueued only once.
     */
    public DotsCall<ChatCompletionResponse> chatCompletionCall(DotsRequest request) {
        Objects.requireNonNull(request, "request");
        if (request.getImageDataUrl().isBlank()) {
            throw new IllegalArgumentException("imageDataUrl must not be blank");
        }
        Request httpRequest = buildRequest(request);
        return new OkHttpDotsCall<>(httpClient.newCall(httpRequest), this::parseChatCompletionResponse);
    }

    public DotsFuture<ChatCompletionResponse> chatCompletionAsync(DotsRequest request) {
        return toFuture(chatCompletionCall(request));
    }

    /**
     * The request is enqueued before this returns, so the listener may be called on an OkHttp
     * thread before the caller holds the returned stream; use that stream to cancel or close.
     */
    public DotsStream streamChatCompletion(DotsRequest request, DotsStreamListener listener) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(listener, "listener");
        if (request.getImageDataUrl().isBlank()) {
            throw new IllegalArgumentException("imageDataUrl must not be blank");
        }
        Request httpRequest = buildRequest(request, true);
        Call call = httpClient.newCall(httpRequest);
        OkHttpDotsStream stream = new OkHttpDotsStream(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Guarded so that a failure arriving after onComplete or another failure does not
                // produce a second terminal callback.
                if (stream.markCompleted()) {
                    listener.onFailure(stream.wrapException(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleStreamResponse(response, listener, stream);
            }
        });
        return stream;
    }

    /**
     * Reads the whole body first, so error replies can carry their text in the exception. For
     * example, a 500 status gives "Request failed with status 500" with the body attached, and a
     * 200 with an empty body makes Gson return null, which becomes "Empty response body".
     */
    private ChatCompletionResponse parseChatCompletionResponse(Response response) throws IOException {
        String body = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful()) {
            throw new DotsException("Request failed with status " + response.code(), response.code(), body);
        }
        ChatCompletionResponse parsed = gson.fromJson(body, ChatCompletionResponse.class);
        if (parsed == null) {
            throw new DotsException("Empty response body", response.code(), body);
        }
        return parsed;
    }

    /**
     * Either field, both, or neither may be sent. When max_tokens is requested without its own
     * value, it copies the completion limit, so a limit of 4096 with both flags set gives both
     * fields 4096.
     */
    private void addMaxTokens(JsonObject payload, DotsRequest request) {
        if (request.isIncludeMaxCompletionTokens()) {
            payload.addProperty("max_completion_tokens", request.getMaxCompletionTokens());
        }
        if (request.isIncludeMaxTokens()) {
            Integer maxTokens = request.getMaxTokens();
            int value = maxTokens == null ? request.getMaxCompletionTokens() : maxTokens;
            payload.addProperty("max_tokens", value);
        }
    }

    private Request buildRequest(DotsRequest request) {
        return buildRequest(request, false);
    }

    /**
     * Payload holds a single user message whose content array has the image part first and the
     * text part second. temperature and top_p are always sent, and "stream" appears only for
     * streaming calls.
     */
    private Request buildRequest(DotsRequest request, boolean stream) {
        JsonObject payload = new JsonObject();
        payload.addProperty("model", request.getModel());

        JsonObject message = new JsonObject();
        message.addProperty("role", "user");

        JsonArray content = new JsonArray();
        JsonObject imagePart = new JsonObject();
        imagePart.addProperty("type", "image_url");
        JsonObject imageUrl = new JsonObject();
        imageUrl.addProperty("url", request.getImageDataUrl());
        imagePart.add("image_url", imageUrl);
        content.add(imagePart);

        JsonObject textPart = new JsonObject();
        textPart.addProperty("type", "text");
        textPart.addProperty("text", request.resolvedPrompt());
        content.add(textPart);

        message.add("content", content);

        JsonArray messages = new JsonArray();
        messages.add(message);
        payload.add("messages", messages);

        addMaxTokens(payload, request);
        payload.addProperty("temperature", request.getTemperature());
        payload.addProperty("top_p", request.getTopP());
        if (stream) {
            payload.addProperty("stream", true);
        }

        // The key is checked again here because the builder may hold a blank value from the
        // environment.
        RequestBody body = RequestBody.create(gson.toJson(payload), JSON_MEDIA_TYPE);
        Request.Builder requestBuilder = new Request.Builder()
                .url(baseUrl + "/chat/completions")
                .post(body);
        if (apiKey != null && !apiKey.isBlank()) {
            requestBuilder.header("Authorization", "Bearer " + apiKey);
        }
        return requestBuilder.build();
    }

    /**
     * Turns a raw OkHttp response into a result; it may throw IOException, including DotsException
     * for HTTP errors.
     */
    private interface ResponseParser<T> {
        T parse(Response response) throws IOException;
    }

    /**
     * Converts one call's result into another type inside MappedDotsCall.
     */
    private interface ResponseMapper<S, T> {
        T map(S response) throws IOException;
    }

    /**
     * Adapts one OkHttp Call to DotsCall. Parsing always happens while the response is open, and
     * the response is closed afterwards.
     */
    private static final class OkHttpDotsCall<T> implements DotsCall<T> {
        private final Call call;
        private final ResponseParser<T> parser;

        private OkHttpDotsCall(Call call, ResponseParser<T> parser) {
            this.call = call;
            this.parser = parser;
        }

        @Override
        public T execute() throws IOException {
            // The response is closed even when parsing throws. IOExceptions become DotsException
            // unless they already are one, while runtime exceptions from the parser, such as Gson
            // syntax errors, propagate unchanged on this blocking path.
            try (Response response = call.execute()) {
                return parser.parse(response);
            } catch (IOException e) {
                throw wrapException(e);
            }
        }

        @Override
        public void enqueue(DotsCallback<T> callback) {
            Objects.requireNonNull(callback, "callback");
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failures reach the callback as DotsException "Request failed".
                    callback.onFailure(wrapException(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The response is closed after onSuccess returns, so the callback must not
                    // keep the raw response.
                    try (Response closeable = response) {
                        callback.onSuccess(parser.parse(closeable));
                    } catch (IOException e) {
                        // Parser IOExceptions, such as the HTTP-status DotsException, pass through
                        // unwrapped, while runtime parse errors are wrapped just below.
                        callback.onFailure(e);
                    } catch (RuntimeException e) {
                        callback.onFailure(new DotsException("Failed to parse response", e));
                    }
                }
            });
        }

        @Override
        public void cancel() {
            call.cancel();
        }

        @Override
        public boolean isCanceled() {
            return call.isCanceled();
        }

        @Override
        public boolean isExecuted() {
            return call.isExecuted();
        }

        /**
         * Keeps an existing DotsException as is, so the status code and body from parsing are not
         * buried under a second wrapper.
         */
        private IOException wrapException(IOException e) {
            if (e instanceof DotsException) {
                return e;
            }
            return new DotsException("Request failed", e);
        }
    }

    /**
     * Maps a delegate call's result to a new type. Cancel and state queries go straight to the
     * delegate, so stacked mappers all control the same HTTP call.
     */
    private static final class MappedDotsCall<S, T> implements DotsCall<T> {
        private final DotsCall<S> delegate;
        private final ResponseMapper<S, T> mapper;

        private MappedDotsCall(DotsCall<S> delegate, ResponseMapper<S, T> mapper) {
            this.delegate = delegate;
            this.mapper = mapper;
        }

        @Override
        public T execute() throws IOException {
            // The mapper runs only after the delegate succeeds, and its exceptions propagate
            // unchanged.
            return mapper.map(delegate.execute());
        }

        @Override
        public void enqueue(DotsCallback<T> callback) {
            Objects.requireNonNull(callback, "callback");
            // Exceptions from the mapper are routed to onFailure: IOExceptions as they are,
            // runtime ones wrapped as "Failed to map response".
            delegate.enqueue(new DotsCallback<S>() {
                @Override
                public void onSuccess(S response) {
                    try {
                        callback.onSuccess(mapper.map(response));
                    } catch (IOException e) {
                        callback.onFailure(e);
                    } catch (RuntimeException e) {
                        callback.onFailure(new DotsException("Failed to map response", e));
                    }
                }

                @Override
                public void onFailure(IOException exception) {
                    callback.onFailure(exception);
                }
            });
        }

        @Override
        public void cancel() {
            delegate.cancel();
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        public boolean isExecuted() {
            return delegate.isExecuted();
        }
    }

    /**
     * Reads a server-sent-event body line by line. Blank and "event:" lines are skipped, as is
     * anything not starting with "data:". A "[DONE]" payload completes the stream, and every other
     * payload is parsed as a ChatCompletionChunk and passed to onChunk in arrival order.
     */
    private void handleStreamResponse(Response response, DotsStreamListener listener, OkHttpDotsStream stream) {
        try (Response closeable = response) {
            if (!response.isSuccessful()) {
                // The error body is read before claiming completion, so the failure carries the
                // server's text.
                String body = response.body() == null ? "" : response.body().string();
                if (stream.markCompleted()) {
                    listener.onFailure(new DotsException(
                            "Request failed with status " + response.code(),
                            response.code(),
                            body));
                }
                return;
            }
            BufferedSource source = response.body() == null ? null : response.body().source();
            if (source == null) {
                if (stream.markCompleted()) {
                    listener.onFailure(new DotsException("Response missing body"));
                }
                return;
            }
            // readUtf8Line returns null only at end of input, which also ends the loop.
            while (!source.exhausted()) {
                String line = source.readUtf8Line();
                if (line == null) {
                    break;
                }
                if (line.isBlank() || line.startsWith("event:")) {
                    continue;
                }
                if (!line.startsWith("data:")) {
                    continue;
                }
                // For example "data: [DONE]" loses its 5-character prefix and is trimmed to
                // "[DONE]".
                String data = line.substring("data:".length()).trim();
                if (data.isEmpty()) {
                    continue;
                }
                if ("[DONE]".equals(data)) {
                    if (stream.markCompleted()) {
                        listener.onComplete();
                    }
                    return;
                }
                // Malformed JSON throws a runtime exception that ends the stream through the
                // parse-failure branch below, after any earlier chunks have already been
                // delivered.
                ChatCompletionChunk chunk = gson.fromJson(data, ChatCompletionChunk.class);
                listener.onChunk(chunk);
            }
            // A body that ends without "[DONE]" is still reported as a normal completion.
            if (stream.markCompleted()) {
                listener.onComplete();
            }
        } catch (IOException e) {
            if (stream.markCompleted()) {
                listener.onFailure(stream.wrapException(e));
            }
        } catch (RuntimeException e) {
            if (stream.markCompleted()) {
                listener.onFailure(new DotsException("Failed to parse stream response", e));
            }
        }
    }

    /**
     * Handle returned to stream callers. The completed flag is shared with the response callbacks,
     * so cancel and completion can race safely.
     */
    private static final class OkHttpDotsStream implements DotsStream {
        private final Call call;
        private final AtomicBoolean completed = new AtomicBoolean(false);

        private OkHttpDotsStream(Call call) {
            this.call = call;
        }

        @Override
        public void cancel() {
            call.cancel();
        }

        @Override
        public boolean isCanceled() {
            return call.isCanceled();
        }

        /**
         * Becomes true when a terminal callback is claimed; cancel alone does not set it.
         */
        @Override
        public boolean isCompleted() {
            return completed.get();
        }

        /**
         * Closing is the same as canceling, so try-with-resources ends a stream that is still
         * running.
         */
        @Override
        public void close() {
            cancel();
        }

        /**
         * compareAndSet succeeds for the first caller only, so exactly one of onComplete or
         * onFailure runs, even across threads.
         */
        private boolean markCompleted() {
            return completed.compareAndSet(false, true);
        }

        /**
         * The message separates a user cancel from other I/O failures, keeping the original
         * exception as the cause.
         */
        private IOException wrapException(IOException e) {
            if (e instanceof DotsException) {
                return e;
            }
            if (isCanceled()) {
                return new DotsException("Request canceled", e);
            }
            return new DotsException("Request failed", e);
        }
    }

    /**
     * Enqueues at once. The isDone checks skip completion once the future has been canceled or
     * completed, and DotsFuture.cancel also cancels the call.
     */
    private static <T> DotsFuture<T> toFuture(DotsCall<T> call) {
        DotsFuture<T> future = new DotsFuture<>(call);
        call.enqueue(new DotsCallback<T>() {
            @Override
            public void onSuccess(T response) {
                if (!future.isDone()) {
                    future.complete(response);
                }
            }

            @Override
            public void onFailure(IOException exception) {
                if (!future.isDone()) {
                    future.completeExceptionally(exception);
                }
            }
        });
        return future;
    }

    private static String normalizeBaseUrl(String baseUrl) {
        String normalized = Objects.requireNonNull(baseUrl, "baseUrl").trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Builder for {@link DotsClient}.
     */
    public static final class Builder {
        private String baseUrl = "http://localhost:8000/v1";
        /**
         * Read from the API_KEY environment variable when the builder is created; apiKey(null)
         * removes it.
         */
        private String apiKey = System.getenv("API_KEY");
        private OkHttpClient httpClient;
        private Gson gson;
        /**
         * 10 seconds is 10000 ms; the three zero values mean no limit under OkHttp.
         */
        private long connectTimeoutMillis = TimeUnit.SECONDS.toMillis(10);
        private long readTimeoutMillis = 0;
        private long writeTimeoutMillis = 0;
        private long callTimeoutMillis = 0;

        private Builder() {
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl");
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Supplying a client makes every timeout setter below have no effect.
         */
        public Builder httpClient(OkHttpClient httpClient) {
            this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
            return this;
        }

        public Builder gson(Gson gson) {
            this.gson = Objects.requireNonNull(gson, "gson");
            return this;
        }

        public Builder connectTimeoutMillis(long connectTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            return this;
        }

        public Builder readTimeoutMillis(long readTimeoutMillis) {
            this.readTimeoutMillis = readTimeoutMillis;
            return this;
        }

        public Builder writeTimeoutMillis(long writeTimeoutMillis) {
            this.writeTimeoutMillis = writeTimeoutMillis;
            return this;
        }

        public Builder callTimeoutMillis(long callTimeoutMillis) {
            this.callTimeoutMillis = callTimeoutMillis;
            return this;
        }

        public DotsClient build() {
            return new DotsClient(this);
        }
    }

    /**
     * Gson binds these public fields to the reply's JSON keys, and absent keys stay null.
     */
    public static final class ChatCompletionResponse {
        public String id;
        public String model;
        public List<Choice> choices;
        public Usage usage;

        /**
         * Reads only the first choice, and returns null when choices are missing or empty, or when
         * the first choice or its message is absent.
         */
        public String firstContent() {
            if (choices == null || choices.isEmpty()) {
                return null;
            }
            Choice first = choices.get(0);
            if (first == null || first.message == null) {
                return null;
            }
            return first.message.content;
        }
    }

    public static final class Choice {
        public int index;
        public Message message;
        public String finish_reason;
    }

    public static final class Message {
        public String role;
        public String content;
    }

    /**
     * Boxed so that counts the server leaves out stay null instead of 0.
     */
    public static final class Usage {
        public Integer prompt_tokens;
        public Integer completion_tokens;
        public Integer total_tokens;
    }

    /**
     * Streaming counterpart of ChatCompletionResponse; each choice carries a partial delta instead
     * of a full message.
     */
    public static final class ChatCompletionChunk {
        public String id;
        public String model;
        public List<ChunkChoice> choices;
        public Usage usage;

        /**
         * Returns null when a chunk has no choices, no first delta, or no content, so callers
         * joining text must skip nulls.
         */
        public String firstDeltaContent() {
            if (choices == null || choices.isEmpty()) {
                return null;
            }
            ChunkChoice first = choices.get(0);
            if (first == null || first.delta == null) {
                return null;
            }
            return first.delta.content;
        }
    }

    public static final class ChunkChoice {
        public int index;
        public Delta delta;
        public String finish_reason;
    }

    public static final class Delta {
        public String role;
        public String content;
    }
}
