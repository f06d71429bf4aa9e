/*
 * Registers a gateway-wide filter that records each incoming request in a tracing span before
 * forwarding it. The filter chooses a body type from the request's Content-Type and hands a
 * rewrite function to a ModifyRequestBodyGatewayFilterFactory. That function calls auditLog with
 * the decoded body and returns the same body, so the route receives the content as it was sent.
 * auditLog tags the span with headers, query parameters, client address headers and a masked form
 * of the body, built by prepareHeaders and prepareRequestBody. Multipart bodies first go through
 * parseFormData to become a nested field map.
 */
package com.github.draralia.auditgateway.filter;

import brave.Span;
import brave.Tracer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.filter.factory.rewrite.ModifyRequestBodyGatewayFilterFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class GatewayRequestFilter {

    /**
     * Source of the span that auditLog opens for each logged request.
     */
    @Autowired
    private Tracer tracer;

    /**
     * Order -2 runs this filter ahead of filters with higher order values; the response filter
     * uses the same value.
     */
    @Order(-2)
    @Bean
    public GlobalFilter apply() {
        // A fresh rewrite configuration is built for each request. Only the four recognised
        // content types get a rewrite function; every other request, including one without a
        // Content-Type, goes to the chain untouched.
        return (exchange, chain) -> {
            MediaType contentType = exchange.getRequest().getHeaders().getContentType();
            ModifyRequestBodyGatewayFilterFactory.Config modifyRequestConfig = new ModifyRequestBodyGatewayFilterFactory.Config();

            if (contentType == null) {
                return chain.filter(exchange);
            }

            if(contentType.includes(MediaType.APPLICATION_JSON)) {
                // The JSON body is decoded as a plain Object. prepareRequestBody later casts it to
                // LinkedHashMap, so a top-level JSON array fails that cast and the span records
                // the error instead of a body tag.
                modifyRequestConfig.setRewriteFunction(Object.class, Object.class,
                        (serverExchange, requestBody) -> {
                            auditLog(serverExchange, requestBody);
                            // Returning the same body object leaves the forwarded content as
                            // received.
                            return Mono.just(requestBody);
                        });
            } else if(contentType.includes(MediaType.TEXT_PLAIN)
                    || contentType.includes(MediaType.APPLICATION_XML)) {
                modifyRequestConfig.setRewriteFunction(String.class, String.class,
                        (serverExchange, requestBody) -> {
                            auditLog(serverExchange, requestBody);
                            return Mono.just(requestBody);
                        });
            } else if(contentType.includes(MediaType.MULTIPART_FORM_DATA)){
                // Multipart bodies are read as raw bytes and decoded to a String only for the log.
                // The original bytes are what gets forwarded.
                modifyRequestConfig.setRewriteFunction(byte[].class, byte[].class,
                        (serverExchange, requestBody) -> {
                            // The parsed field map is what gets logged and masked;
                            // prepareRequestBody's multipart branch expects exactly this nested
                            // map shape.
                            auditLog(serverExchange, parseFormData(new String(requestBody, StandardCharsets.UTF_8)));
                            return Mono.just(requestBody);
                        });
            } else if(contentType.includes(MediaType.APPLICATION_FORM_URLENCODED)){
                // Form fields arrive already decoded into a MultiValueMap, so no manual parsing is
                // needed.
                modifyRequestConfig.setRewriteFunction(MultiValueMap.class, MultiValueMap.class,
                        (serverExchange, requestBody) -> {
                            auditLog(serverExchange, requestBody);
                            return Mono.just(requestBody);
                        });
            } else {
                return chain.filter(exchange);
            }

            // The factory runs the rewrite function when the body is read, so logging happens at
            // that point, and the factory then continues down the chain.
            return new ModifyRequestBodyGatewayFilterFactory()
                    .apply(modifyRequestConfig).filter(exchange, chain);
        };
    }

    // Splits a raw multipart body on its boundaries into field name -> (file name / value)
    private Map<String, Map<String, String>> parseFormData(String originalRequestBody) {
        // Splitting on the body's first line, the boundary delimiter, cuts at each boundary line.
        // The first line of each piece is the rest of the boundary line and the next is
        // Content-Disposition.
        List<String> formData = new ArrayList<>(Arrays.asList(originalRequestBody.split(
                Pattern.quote(originalRequestBody.substring(0, originalRequestBody.indexOf('\n')).trim()))));

        // Keys are field names. Each value map holds "file name" for file parts and "value" for
        // parts without their own Content-Type line.
        Map<String, Map<String, String>> result = new HashMap<>();
        formData.forEach((inData) -> {
            // Skips the empty piece before the first boundary and the closing "--" piece, whose
            // text after its first newline is blank.
            if(inData != null && !inData.isEmpty() && !inData.substring(inData.indexOf('\n')).trim().equals("")) {
                Map<String, String> eachField = new HashMap<>();
                int ind = inData.indexOf('\n');
                // Drops the rest of the boundary line, so procData starts at the
                // Content-Disposition header.
                String procData = inData.substring(ind + 1);
                ind = procData.indexOf('\n');
                // Example: Content-Disposition: form-data; name="f"; filename="a.txt" loses its
                // prefix and splits into f" and filename="a.txt".
                List<String> firstLine = new ArrayList<>(Arrays.asList(procData.substring(0, ind + 1)
                        .replace("Content-Disposition: form-data; name=\"", "").trim().split("; ")));
                // Cuts the closing quote left after the name, turning f" into f.
                String fieldName = firstLine.get(0).substring(0, firstLine.get(0).length() - 1);

                if(firstLine.size() > 1) {
                    // Removes the filename=" prefix and cuts at the last quote, so
                    // filename="a.txt" becomes a.txt.
                    String fileName = firstLine.get(1).trim().replace("filename=\"", "");
                    int fileNameInd = fileName.lastIndexOf('\"');
                    fileName = fileName.substring(0, fileNameInd);
                    eachField.put("file name", fileName);
                }
                // Moves past the Content-Disposition line to whatever follows it.
                ind = procData.indexOf('\n');
                procData = procData.substring(ind + 1).replace("------\\w", "");
                ind = procData.indexOf('\n');
                // For a plain field the next line is the blank separator, so this trims to an
                // empty string. A file part has its Content-Type header here instead.
                String partContentType = procData.substring(0, ind + 1).trim();
                // Only plain fields store a value, so file contents stay out of the log. Trace:
                // after the header, the text \r\nbob\r\n gives an empty first line, and the value
                // is bob.
                if(partContentType.equals(""))
                    eachField.put("value", procData.trim());
                // A repeated field name is stored under a suffixed key name--N, where N is a
                // random number from 0 to 511.
                if (result.get(fieldName) != null) {
                    result.put(fieldName + "--" + new Random().nextInt(512), eachField);
                } else {
                    result.put(fieldName, eachField);
                }
            }
        });
        return result;
    }

    /**
     * Opens one span per logged request and finishes it in finally, so the span is closed even
     * when tagging throws.
     */
    private void auditLog(ServerWebExchange exchange, Object originalRequestBody) {
        Span span = tracer.nextSpan().name("request").start();
        try {
            Map<String, Object> headers = prepareHeaders(exchange);
            String queryParam = exchange.getRequest().getQueryParams().toString();
            MediaType contentType = exchange.getRequest().getHeaders().getContentType();
            // Only the first value of each client address header is tagged.
            List<String> realIp = exchange.getRequest().getHeaders().get("X-Real-IP");
            List<String> forwardIp = exchange.getRequest().getHeaders().get("X-Forwarded-For");

            if (contentType != null)
                span.tag("content-type", contentType.toString());
            if (realIp != null && !realIp.isEmpty())
                span.tag("X-Real-IP", realIp.get(0));
            if (forwardIp != null && !forwardIp.isEmpty())
                span.tag("X-Forwarded-For", forwardIp.get(0));

            span.tag("headers", headers.toString());
            span.tag("query-param", queryParam);
            // The body is tagged last. A failure in prepareRequestBody, such as a cast error,
            // keeps the earlier tags and records the error on the span.
            span.tag("request-body", prepareRequestBody(contentType, originalRequestBody));
        } catch (Exception e) {
            span.error(e);
        } finally {
            span.finish();
        }
    }

    /**
     * Masks entries whose key contains client_secret, password or refresh_token, ignoring case, so
     * a key userPassword logs as ***. Text, XML and other bodies are logged in their string form
     * without masking.
     */
    private String prepareRequestBody(MediaType contentType, Object originalRequestBody) {
        if (contentType == null)
            return originalRequestBody.toString();

        if (contentType.includes(MediaType.APPLICATION_JSON)) {
            // Edits a new map built from the body, not the body object itself, which is the object
            // returned for forwarding.
            Map<String, Object> body = new LinkedHashMap<>((LinkedHashMap) originalRequestBody);
            body.forEach((key, value) -> {
                if (key.toLowerCase().contains("client_secret")
                        || key.toLowerCase().contains("password")
                        || key.toLowerCase().contains("refresh_token")) {
                    body.put(key, "***");
                }
            });
            return body.toString();
        }
        if (contentType.includes(MediaType.MULTIPART_FORM_DATA)) {
            // For a matching field, every entry of its inner map becomes ***, file name and value
            // alike. These inner maps belong to the parsed map, which exists only for the log.
            Map<String, Map<String, String>> body = new HashMap<>((Map) originalRequestBody);
            body.forEach((key, value) -> {
                value.forEach((key1, value1) -> {
                    if (key.toLowerCase().contains("client_secret")
                            || key.toLowerCase().contains("password")
                            || key.toLowerCase().contains("refresh_token")) {
                        body.get(key).put(key1, "***");
                    }
                });
            });
            return body.toString();
        }
        if (contentType.includes(MediaType.APPLICATION_FORM_URLENCODED)) {
            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>((LinkedMultiValueMap) originalRequestBody);
            body.forEach((key, value) -> {
                if (key.toLowerCase().contains("client_secret")
                        || key.toLowerCase().contains("password")
                        || key.toLowerCase().contains("refresh_token")) {
                    // The whole value list is replaced by a single *** entry.
                    body.put(key, List.of("***"));
                }
            });
            return body.toString();
        }
        return originalRequestBody.toString();
    }

    /**
     * Copies headers into a case-insensitive map, so the check matches Authorization in any
     * casing. The header value is replaced by *** in this copy only.
     */
    private Map<String, Object> prepareHeaders(ServerWebExchange exchange) {
        Map<String, Object> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(exchange.getRequest().getHeaders());
        if (headers.containsKey("authorization"))
            headers.put("authorization", "***");
        return headers;
    }

}
