// Stand-in for the host platform's com.garvozo.ignition.common.StreamingDatasetJsonWriter (not in the repository).
package com.garvozo.ignition.common;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

/**
 * Streams a dataset as JSON while a query produces it: {"columns": [{"name", "type"}...], "rows": [[...]...]}.
 * A failure goes to the error handler instead of being thrown.
 */
public class StreamingDatasetJsonWriter {

    private final JsonWriter writer;
    private final Consumer<Exception> onError;
    private boolean failed;

    public StreamingDatasetJsonWriter(JsonWriter writer, Consumer<Exception> onError) {
        this.writer = writer;
        this.onError = onError;
    }

    public void initialize(List<String> columnNames, List<Class<?>> columnTypes) {
        run(() -> {
            writer.beginObject();
            writer.name("columns").beginArray();
            for (int i = 0; i < columnNames.size(); i++) {
                writer.beginObject();
                writer.name("name").value(columnNames.get(i));
                writer.name("type").value(columnTypes.get(i).getSimpleName());
                writer.endObject();
            }
            writer.endArray();
            writer.name("rows").beginArray();
        });
    }

    public void offerRow(Object[] row) {
        run(() -> {
            writer.beginArray();
            for (Object value : row) {
                if (value == null) {
                    writer.nullValue();
                } else if (value instanceof Number) {
                    writer.value((Number) value);
                } else if (value instanceof Boolean) {
                    writer.value((Boolean) value);
                } else if (value instanceof java.util.Date) {
                    writer.value(((java.util.Date) value).getTime());
                } else {
                    writer.value(value.toString());
                }
            }
            writer.endArray();
        });
    }

    public void finish() {
        run(() -> {
            writer.endArray();
            writer.endObject();
            writer.flush();
        });
    }

    public void finishWithError(Exception error) {
        failed = true;
        onError.accept(error);
    }

    private interface IoWork {
        void run() throws IOException;
    }

    private void run(IoWork work) {
        if (failed) {
            return;
        }
        try {
            work.run();
        } catch (IOException | RuntimeException e) {
            finishWithError(e);
        }
    }
}
