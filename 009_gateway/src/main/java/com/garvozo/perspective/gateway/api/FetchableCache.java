/*
 * Registers per-session response writers and returns a String for each one. The two default
 * methods wrap a JSON tree or a text body into a Fetchable that writes UTF-8 bytes into the
 * servlet response, so every content path funnels into the abstract addFetchable.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.internal.Streams;
import com.garvozo.ignition.common.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public interface FetchableCache {

    @FunctionalInterface
    interface Fetchable {
        void fetch(HttpServletResponse resp) throws IOException;
    }

    String addFetchable(Session session, Fetchable fetchable);

    default String addFetchable(Session session, JsonElement json) {
        // The cast makes the call go to the abstract Fetchable overload rather than back into one
        // of the defaults.
        return addFetchable(session, (Fetchable) resp -> {
            // The content type and charset are set before the output stream is opened, so the
            // declared encoding matches the UTF-8 bytes written below.
            resp.setContentType("application/json");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // Try-with-resources closes the JsonWriter and the writer in turn, flushing buffered
            // text into the response before fetch returns.
            try (OutputStreamWriter binary = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8);
                 JsonWriter jsonWriter = new JsonWriter(binary)) {
                Streams.write(json, jsonWriter);
            }
        });
    }

    default String addFetchable(Session session, String contentType, String content) {
        return addFetchable(session, (Fetchable) resp -> {
            resp.setContentType(contentType);
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // Closing the writer flushes the content; the caller's contentType is used unchanged,
            // with UTF-8 always as the charset.
            try (OutputStreamWriter binary = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8)) {
                IOUtils.write(content, binary);
            }
        });
    }

}
