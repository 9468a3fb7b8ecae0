/*
 * Builds and sends JSON requests to an HTTP API at a configured base URL, with a per-request
 * timeout and an optional key header. Each public call goes through request, which builds the URI
 * and headers, and then send, which runs it asynchronously and turns any non-2xx status into an
 * ApiException. Failures reach callers through the returned future. fetchBuildJson checks the
 * share code before any request is made.
 */
package net.evlaria.core.http;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.evlaria.core.config.CoreConfig;

public final class ApiClient {

    public static final String KEY_HEADER = "X-EvlaRia-Key";
    /**
     * Matches exactly eight characters from the digits and the uppercase letters other than I, L,
     * O and U. No case-insensitive flag is set, so lowercase input is rejected.
     */
    public static final Pattern SHARE_CODE = Pattern.compile("^[0-9A-HJKMNP-TV-Z]{8}$");

    private final HttpClient http;
    private final URI baseUrl;
    private final String apiKey;
    private final Duration timeout;

    public ApiClient(CoreConfig.ApiSettings settings) {
        // Redirects are never followed, so a 3xx answer reaches send and fails there. The connect
        // timeout reuses the duration that also serves as the default request timeout.
        this(HttpClient.newBuilder().connectTimeout(settings.timeout()).followRedirects(HttpClient.Redirect.NEVER).build(), settings);
    }

    public ApiClient(HttpClient http, CoreConfig.ApiSettings settings) {
        this.http = Objects.requireNonNull(http);
        this.baseUrl = settings.baseUrl();
        this.apiKey = settings.key();
        this.timeout = settings.timeout();
    }

    public void shutdown() {
        http.shutdown();
    }

    public URI baseUrl() {
        return baseUrl;
    }

    public static boolean isShareCode(final String code) {
        return code != null && SHARE_CODE.matcher(code).matches();
    }

    public CompletableFuture<String> fetchBuildJson(String code) {
        // A bad or null code fails through the returned future instead of a throw, so callers
        // handle every error in one place.
        if (!isShareCode(code)) return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid share code: " + code));
        return getJson("/api/builds/" + code);
    }

    public CompletableFuture<String> getJson(String path) {
        return send(request(path, timeout).GET());
    }

    public CompletableFuture<String> postJson(String path, String json) {
        return postJson(path, json, timeout);
    }

    public CompletableFuture<String> postJson(String path, String json, Duration requestTimeout) {
        Objects.requireNonNull(json, "json");
        return send(request(path, requestTimeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)));
    }

    public boolean hasKey() {
        return !apiKey.isEmpty();
    }

    private HttpRequest.Builder request(String path, Duration requestTimeout) {
        if (!path.startsWith("/")) throw new IllegalArgumentException("path must start with /");
        // The path is appended as text to the base URL's string form, so a base that ends in a
        // slash yields a doubled slash.
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(requestTimeout)
                .header("Accept", "application/json");
        // The key header is sent only when a non-empty key is configured.
        if (!apiKey.isEmpty()) req.header(KEY_HEADER, apiKey);
        return req;
    }

    private CompletableFuture<String> send(HttpRequest.Builder req) {
        try {
            return http.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString())
                    .thenApply(res -> {
                        // Integer division groups the status codes: 204/100 is 2 and passes, while
                        // 301/100 is 3 and 404/100 is 4, which throw. thenApply turns the throw
                        // into an exceptional completion.
                        if (res.statusCode() / 100 != 2) throw new ApiException(res.statusCode(), res.body());
                        return res.body();
                    });
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

}
