/*
 * Wraps every response in a decorator that copies each body buffer as it is written. For each
 * buffer it tags a tracing span with the body, response headers and status, then passes the copied
 * bytes on. Before the chain runs, filter adds a correlation-id response header holding the
 * current trace id. prepareResponseBody decides from the request's headers, not the response's,
 * whether the body is logged in full, blanked, or parsed as JSON with token fields masked.
 */
package com.github.draralia.auditgateway.filter;

import brave.Span;
import brave.Tracer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class GatewayResponseFilter implements GlobalFilter, Ordered {

    @Autowired
    private Tracer tracer;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpResponse originalResponse = exchange.getResponse();
        DataBufferFactory bufferFactory = originalResponse.bufferFactory();
        // The decorator only takes effect because the mutated exchange built below carries it
        // downstream.
        ServerHttpResponseDecorator decoratedResponse = new ServerHttpResponseDecorator(originalResponse) {

            @Override
            public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
                // Only Flux bodies are intercepted; any other publisher is written as is, without
                // a span.
                if (body instanceof Flux) {
                    Flux<? extends DataBuffer> fluxBody = (Flux<? extends DataBuffer>) body;
                    // Each buffer gets its own span. A body written in several chunks therefore
                    // produces several response spans, each logging just its own chunk.
                    return super.writeWith(fluxBody.map(dataBuffer -> {
                        Span span = tracer.nextSpan().name("response").start();
                        byte[] responseContent = new byte[dataBuffer.readableByteCount()];
                        // Reading drains the buffer, so the bytes are copied out, the pooled buffer
                        // is released and a new buffer wrapping the copy is passed on.
                        dataBuffer.read(responseContent);
                        DataBufferUtils.release(dataBuffer);
                        String responseText = new String(responseContent, StandardCharsets.UTF_8);
                        span.tag("response-body", prepareResponseBody(exchange, responseText));
                        span.tag("headers", originalResponse.getHeaders().toString());
                        span.tag("status", String.valueOf(originalResponse.getStatusCode()));
                        span.finish();
                        // Wraps the copied bytes in a new buffer from the response's factory, so
                        // the client receives the same content.
                        return bufferFactory.wrap(responseContent);
                    }));
                }

                return super.writeWith(body);
            }
        };

        // Set before the chain runs, while headers can still be changed. The value is the trace id
        // of the span current for this request.
        exchange.getResponse().getHeaders().add("correlation-id", tracer.currentSpan().context().traceIdString());

        return chain.filter(exchange.mutate().response(decoratedResponse).build());
    }

    @Override
    public int getOrder() {
        return -2;
    }

    private String prepareResponseBody(ServerWebExchange exchange, String originalContent) {
        MediaType contentType = exchange.getRequest().getHeaders().getContentType();
        List<MediaType> acceptType = exchange.getRequest().getHeaders().getAccept();
        List<String> acceptEncode = exchange.getRequest().getHeaders().get("Accept-Encoding");
        long contentLength = exchange.getRequest().getHeaders().getContentLength();

        // Full text is logged only when the request has a Content-Type, a known Content-Length
        // under 5250 bytes, and XML, HTML or plain text named in that type or in Accept. For
        // example, a 200-byte text/plain request qualifies.
        if(contentType != null && contentLength != -1 && contentLength < 5250
                && (contentType.includes(MediaType.APPLICATION_XML)
                || contentType.includes(MediaType.TEXT_HTML)
                || contentType.includes(MediaType.TEXT_PLAIN)
                || acceptType.contains(MediaType.APPLICATION_XML)
                || acceptType.contains(MediaType.TEXT_HTML)
                || acceptType.contains(MediaType.TEXT_PLAIN))) {
            return originalContent;
        }
        // Otherwise the body is blanked when there is no Accept-Encoding header, when it mentions
        // deflate, or when neither Content-Type nor Accept is JSON. For example, a JSON request
        // sent with Accept-Encoding: gzip reaches the parser below.
        if(acceptEncode == null || acceptEncode.toString().contains("deflate") || ((contentType == null
                || !contentType.includes(MediaType.APPLICATION_JSON)) && !acceptType.contains(MediaType.APPLICATION_JSON))) {
            return "";
        }
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<HashMap<String, Object>> typeRef
                = new TypeReference<HashMap<String, Object>>() {};
        try {
            // The chunk must parse as a JSON object. Keys containing refresh_token or
            // access_token, ignoring case, are masked.
            HashMap<String, Object> responseBody = mapper.readValue(originalContent, typeRef);
            responseBody.forEach((key, val) -> {
                if(key.toLowerCase().contains("refresh_token")
                        || key.toLowerCase().contains("access_token")) {
                    responseBody.put(key, "***");
                }
            });
            return responseBody.toString();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return "";
        }
    }

}
