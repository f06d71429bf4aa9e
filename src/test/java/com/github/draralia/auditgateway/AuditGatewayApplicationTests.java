/*
 * Runs the gateway on a random port against a Reactor Netty echo server, which is bound when the
 * class loads and handed to the gateway as UPSTREAM_URI. Each test posts through WebTestClient and
 * checks that the echoed body came back unchanged. It then reads the audit spans that a Brave
 * SpanHandler has gathered into a shared static queue. A span is found when its trace id equals
 * the correlation-id response header and its name is "request" or "response", and span() fails
 * unless exactly one matches. The echo server is disposed after all tests.
 */
package com.github.draralia.auditgateway;

import static org.assertj.core.api.Assertions.assertThat;

import brave.handler.MutableSpan;
import brave.handler.SpanHandler;
import brave.propagation.TraceContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * RANDOM_PORT starts a real server, so requests cross HTTP to the gateway, and with Zipkin
 * reporting switched off the spans are read only from SPANS.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.zipkin.enabled=false")
class AuditGatewayApplicationTests {

    /**
     * Concurrent because spans end on server threads while tests read them; it is never cleared,
     * so lookups depend on each request getting its own trace id.
     */
    private static final Queue<MutableSpan> SPANS = new ConcurrentLinkedQueue<>();

    // The upstream answers with the body and Content-Type it received.
    private static final DisposableServer UPSTREAM = HttpServer.create().host("localhost").port(0)
            .handle((request, response) -> {
                // Copying the header only when present lets an untyped request come back with no
                // Content-Type, which logsTextRawAndSkipsBodiesOfOtherOrNoType checks.
                String contentType = request.requestHeaders().get(HttpHeaders.CONTENT_TYPE);
                if (contentType != null)
                    response.header(HttpHeaders.CONTENT_TYPE, contentType);
                // Aggregates the whole body before replying, so the echo matches byte for byte,
                // binary multipart parts included.
                return response.sendByteArray(request.receive().aggregate().asByteArray());
            })
            .bindNow();

    @TestConfiguration
    static class CollectSpans {
        @Bean
        SpanHandler collectingSpanHandler() {
            return new SpanHandler() {
                @Override
                public boolean end(TraceContext context, MutableSpan span, Cause cause) {
                    // Keeps every finished span, whatever the cause.
                    SPANS.add(span);
                    // Returning true passes the span on to any later handlers instead of dropping
                    // it.
                    return true;
                }
            };
        }
    }

    @DynamicPropertySource
    static void upstream(DynamicPropertyRegistry registry) {
        // Registered before the context starts, so UPSTREAM_URI resolves to the echo server's
        // port, which bindNow has already bound.
        registry.add("UPSTREAM_URI", () -> "http://localhost:" + UPSTREAM.port());
    }

    @AfterAll
    static void stopUpstream() {
        // Frees the port once every test in the class has run.
        UPSTREAM.disposeNow();
    }

    @Autowired
    private WebTestClient client;

    @Test
    void forwardsUnchangedAndAuditsInTheTraceOfTheCorrelationId() {
        String json = "{\"user\":\"ann\",\"password\":\"pw\"}";
        EntityExchangeResult<String> result = post(MediaType.APPLICATION_JSON, json);

        // The password travels unchanged to the upstream and back; masking only touches the audit
        // tags.
        assertThat(result.getResponseBody()).isEqualTo(json);
        String correlationId = correlationId(result);
        // The correlation-id header doubles as the trace id that span() filters on.
        assertThat(correlationId).isNotBlank();
        // span() asserts that exactly one span of each name exists in the trace; a positive start
        // timestamp shows that it was started.
        assertThat(span(correlationId, "request").startTimestamp()).isGreaterThan(0);
        assertThat(span(correlationId, "response").startTimestamp()).isGreaterThan(0);
    }

    @Test
    void masksSecretsAndAuthorizationInTheRequestSpan() {
        // The JSON body is rendered as a map with secret fields replaced by ***, while the form
        // body below renders values as lists such as [***].
        EntityExchangeResult<String> json = post(MediaType.APPLICATION_JSON,
                "{\"user\":\"ann\",\"password\":\"pw\",\"client_secret\":\"cs\",\"refresh_token\":\"rt\"}",
                headers -> {
                    // Authorization shows masked inside the headers tag, while X-Real-IP gets a
                    // tag of its own.
                    headers.set(HttpHeaders.AUTHORIZATION, "Bearer abc");
                    headers.set("X-Real-IP", "127.0.0.2");
                });
        assertThat(json.getResponseBody()).contains("\"password\":\"pw\"");
        // query-param comes from the ?scope=read that post() always appends.
        assertThat(span(json, "request").tags())
                .containsEntry("request-body", "{user=ann, password=***, client_secret=***, refresh_token=***}")
                .containsEntry("query-param", "{scope=[read]}")
                .containsEntry("content-type", "application/json")
                .containsEntry("X-Real-IP", "127.0.0.2")
                .hasEntrySatisfying("headers", headers -> assertThat(headers)
                        .contains("Authorization=***").doesNotContain("abc"));

        EntityExchangeResult<String> form = post(MediaType.APPLICATION_FORM_URLENCODED,
                "user=ann&password=pw&client_secret=cs&refresh_token=rt");
        assertThat(form.getResponseBody()).contains("password=pw");
        assertThat(span(form, "request").tags()).containsEntry("request-body",
                "{user=[ann], password=[***], client_secret=[***], refresh_token=[***]}");
    }

    @Test
    void logsTextRawAndSkipsBodiesOfOtherOrNoType() {
        // Plain text is logged as sent, so password=pw stays unmasked in the tag.
        assertThat(span(post(MediaType.TEXT_PLAIN, "password=pw"), "request").tags())
                .containsEntry("request-body", "password=pw");

        // A byte array with no contentType sends no Content-Type header; this call bypasses post()
        // for that reason.
        EntityExchangeResult<String> untyped = client.post().uri("/raw").bodyValue("plain".getBytes())
                .exchange().expectBody(String.class).returnResult();
        EntityExchangeResult<String> binary = post(MediaType.APPLICATION_OCTET_STREAM, "bytes");
        assertThat(untyped.getResponseHeaders().getContentType()).isNull();
        assertThat(untyped.getResponseBody()).isEqualTo("plain");
        assertThat(binary.getResponseBody()).isEqualTo("bytes");
        // Neither the untyped nor the octet-stream body produces a request span, though both still
        // pass through the gateway.
        assertThat(spans(correlationId(untyped), "request")).isEmpty();
        assertThat(spans(correlationId(binary), "request")).isEmpty();
    }

    @Test
    void masksPasswordFieldOfMultipartBody() {
        // A binary file part with a line of six dashes in it, sent under a browser's and a plain
        // boundary.
        for (String boundary : List.of("----WebKitFormBoundary7MA4YWxkTrZu0gW", "7MA4YWxkTrZu0gW")) {
            // ISO-8859-1 maps each char to a single byte, so the high characters become raw single
            // bytes inside the file part.
            byte[] body = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"user\"\r\n\r\nann\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"doc\"; filename=\"a.bin\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n------\r\n\r\n\u00ff\u00d8\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"password\"\r\n\r\npw1\r\n"
                    + "--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1);
            // Sent as byte[] so the gateway receives exactly the bytes built above.
            EntityExchangeResult<byte[]> result = client.post().uri("/upload")
                    .contentType(MediaType.parseMediaType("multipart/form-data; boundary=" + boundary))
                    .bodyValue(body).exchange().expectStatus().isOk().expectBody(byte[].class).returnResult();

            // The whole multipart body, boundary lines and binary bytes included, must come back
            // unchanged.
            assertThat(result.getResponseBody()).isEqualTo(body);
            // Text fields render as value entries, the file part only by its file name, and the
            // password value as ***.
            assertThat(span(result, "request").tags().get("request-body"))
                    .contains("user={value=ann}", "doc={file name=a.bin}", "password={value=***}")
                    .doesNotContain("pw1");
        }
    }

    @Test
    void auditsResponseBodyByTheRequestHeaders() {
        String token = "{\"access_token\":\"at\"}";
        // The response tag follows the request's Accept-Encoding: with gzip the token appears
        // masked.
        EntityExchangeResult<String> json = post(MediaType.APPLICATION_JSON, token,
                headers -> headers.set(HttpHeaders.ACCEPT_ENCODING, "gzip"));
        assertThat(span(json, "response").tags())
                .containsEntry("response-body", "{access_token=***}")
                .containsEntry("status", "200 OK")
                .hasEntrySatisfying("headers", headers -> assertThat(headers).contains("correlation-id"));

        EntityExchangeResult<String> deflate = post(MediaType.APPLICATION_JSON, token,
                headers -> headers.set(HttpHeaders.ACCEPT_ENCODING, "deflate"));
        // With deflate the response-body tag is empty, though the request still succeeds.
        assertThat(span(deflate, "response").tags()).containsEntry("response-body", "");

        // Plain-text responses are logged as they are.
        assertThat(span(post(MediaType.TEXT_PLAIN, "hello"), "response").tags())
                .containsEntry("response-body", "hello");
    }

    private EntityExchangeResult<String> post(MediaType contentType, String body) {
        // Sends no extra headers.
        return post(contentType, body, headers -> { });
    }

    private EntityExchangeResult<String> post(MediaType contentType, String body, Consumer<HttpHeaders> headers) {
        // Every helper post goes to /echo?scope=read and fails the test unless the status is 200.
        return client.post().uri("/echo?scope=read").contentType(contentType).headers(headers).bodyValue(body)
                .exchange().expectStatus().isOk().expectBody(String.class).returnResult();
    }

    private static String correlationId(EntityExchangeResult<?> result) {
        // Returns null when the gateway sent no correlation-id header; no span then matches, so
        // span() fails.
        return result.getResponseHeaders().getFirst("correlation-id");
    }

    private static List<MutableSpan> spans(String traceId, String name) {
        // Scans every span collected so far; spans from earlier tests stay in the queue but carry
        // other trace ids.
        return SPANS.stream().filter(span -> span.traceId().equals(traceId) && name.equals(span.name()))
                .collect(Collectors.toList());
    }

    private static MutableSpan span(EntityExchangeResult<?> result, String name) {
        return span(correlationId(result), name);
    }

    private static MutableSpan span(String traceId, String name) {
        List<MutableSpan> found = spans(traceId, name);
        // Zero or duplicate matches fail with a message naming the span name and trace.
        assertThat(found).as("%s spans of trace %s", name, traceId).hasSize(1);
        return found.get(0);
    }

}
