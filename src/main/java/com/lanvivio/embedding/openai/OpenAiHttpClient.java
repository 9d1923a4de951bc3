/*
 * Implements the OpenAI SDK's HttpClient on one shared OkHttpClient, so every SDK call passes
 * through the interceptors installed in the constructor. buildCall copies URL, path, query
 * parameters, headers, method and body into an OkHttp request. It runs that request on a client
 * derived from the shared one, which shares its pool and dispatcher but can carry per-request
 * timeouts. execute and executeAsync wrap the result in an HttpResponse view the caller must
 * close, and both close the SDK request body once the call ends.
 */
package com.lanvivio.embedding.openai;

import com.openai.core.RequestOptions;
import com.openai.core.Timeout;
import com.openai.core.http.Headers;
import com.openai.core.http.HttpClient;
import com.openai.core.http.HttpRequest;
import com.openai.core.http.HttpRequestBody;
import com.openai.core.http.HttpResponse;
import com.openai.errors.OpenAIIoException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

/**
 * Adapts OkHttp to the OpenAI SDK's {@link HttpClient} SPI so that the SDK
 * runs through our own OkHttp instance and its interceptors.
 */
final class OpenAiHttpClient implements HttpClient {
    private final OkHttpClient okHttp;

    OpenAiHttpClient() {
        // Application interceptors see the request in this order and the response in reverse.
        // ErrorResponseNormalizer therefore rewrites the raw error first, and
        // VoyageErrorInterceptor and VoyageRequestInterceptor see its output.
        this.okHttp = new OkHttpClient.Builder()
                .addInterceptor(new VoyageRequestInterceptor())
                .addInterceptor(new VoyageErrorInterceptor())
                .addInterceptor(new ErrorResponseNormalizer())
                .build();
    }

    @Override
    public @NotNull HttpResponse execute(@NotNull HttpRequest request, @NotNull RequestOptions options) {
        Call call = buildCall(request, options);
        try {
            // The response is not closed here; ownership passes to the returned HttpResponse,
            // whose close() closes the body.
            return toHttpResponse(call.execute());
        } catch (IOException e) {
            throw new OpenAIIoException("Request failed", e);
        } finally {
            if (request.body() != null) {
                request.body().close();
            }
        }
    }

    @Override
    public @NotNull CompletableFuture<HttpResponse> executeAsync(HttpRequest request, @NotNull RequestOptions options) {
        CompletableFuture<HttpResponse> completable = new CompletableFuture<>();
        // The callback completes the inner future, while callers get the derived one, which
        // completes only after the body has been closed.
        CompletableFuture<HttpResponse> future = completable;
        if (request.body() != null) {
            // Ensure we close the body once the future completes (success or failure).
            future = completable.whenComplete((response, throwable) -> request.body().close());
        }

        buildCall(request, options).enqueue(new Callback() {
            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                completable.complete(toHttpResponse(response));
            }

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                completable.completeExceptionally(new OpenAIIoException("Request failed", e));
            }
        });

        return future;
    }

    @Override
    public void close() {
        // Clients derived in buildCall share this dispatcher and connection pool, so their
        // asynchronous calls enqueued afterwards fail as well.
        okHttp.dispatcher().executorService().shutdown();
        okHttp.connectionPool().evictAll();
        // Failure to close a cache is ignored so shutdown still completes.
        if (okHttp.cache() != null) {
            try {
                okHttp.cache().close();
            } catch (IOException ignored) {
            }
        }
    }

    private Call buildCall(HttpRequest request, RequestOptions options) {
        // An unparseable base URL makes parse return null, so newBuilder throws
        // NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(request.baseUrl()).newBuilder();
        for (String segment : request.pathSegments()) {
            // Each segment is percent-encoded, so a slash inside one becomes %2F instead of a
            // separator.
            urlBuilder.addPathSegment(segment);
        }
        // All values of each key are added, so repeated parameters keep every occurrence.
        request.queryParams().keys().forEach(key ->
                request.queryParams().values(key).forEach(value -> urlBuilder.addQueryParameter(key, value)));

        Request.Builder requestBuilder = new Request.Builder()
                .url(urlBuilder.build());

        // addHeader appends, keeping multi-valued headers instead of overwriting them.
        request.headers().names().forEach(name ->
                request.headers().values(name).forEach(value -> requestBuilder.addHeader(name, value)));

        if (request.body() != null) {
            RequestBody okBody = toOkHttpBody(request.body());
            requestBuilder.method(request.method().toString(), okBody);
        } else {
            // OkHttp rejects a null body for methods such as POST that require one, throwing
            // IllegalArgumentException.
            requestBuilder.method(request.method().toString(), null);
        }

        OkHttpClient.Builder clientBuilder = okHttp.newBuilder();
        // Without SDK timeouts the call inherits the shared client's settings.
        if (options.getTimeout() != null) {
            Timeout timeout = options.getTimeout();
            clientBuilder.connectTimeout(timeout.connect())
                    .readTimeout(timeout.read())
                    .writeTimeout(timeout.write())
                    .callTimeout(timeout.request());
        }

        return clientBuilder.build().newCall(requestBuilder.build());
    }

    private RequestBody toOkHttpBody(HttpRequestBody body) {
        String contentType = body.contentType();
        MediaType mediaType = contentType != null ? MediaType.parse(contentType) : null;
        // Streams the SDK body lazily when OkHttp writes the request.
        return new RequestBody() {
            @Override
            public @Nullable MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return body.contentLength();
            }

            @Override
            public boolean isOneShot() {
                // A non-repeatable body is marked one-shot so OkHttp will not try to send it a
                // second time.
                return !body.repeatable();
            }

            @Override
            public void writeTo(@NotNull BufferedSink sink) {
                body.writeTo(sink.outputStream());
            }
        };
    }

    private HttpResponse toHttpResponse(Response response) {
        return new HttpResponse() {
            @Override
            public int statusCode() {
                return response.code();
            }

            @Override
            public @NotNull Headers headers() {
                Headers.Builder builder = Headers.builder();
                // Headers are copied into a new SDK Headers object on each call.
                response.headers().forEach(pair -> builder.put(pair.getFirst(), pair.getSecond()));
                return builder.build();
            }

            @Override
            public @NotNull InputStream body() {
                ResponseBody body = response.body();
                // A response without a body reads as an empty stream.
                return body != null ? body.byteStream() : InputStream.nullInputStream();
            }

            @Override
            public void close() {
                if (response.body() != null) {
                    response.body().close();
                }
            }
        };
    }
}
