/*
 * Holds an uploaded file's name, size and content type along with its content, which sits in a
 * DeferredFileOutputStream either in memory or in a temporary file. Every read path
 * (getInputStream, getBytes, getString, copyTo) goes through materialize, which reads the whole
 * content into a byte array once and then releases the stream and deletes any backing file. Later
 * reads reuse that cached array. close releases the stream without reading it. getString and
 * copyTo take Python-style positional and keyword arguments.
 */
package com.garvozo.perspective.gateway.components.common;

import com.garvozo.ignition.common.script.builtin.PyArgumentMap;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.python.core.PyObject;

public class UploadedFile {

    public final String name;
    public final long size;
    public final String contentType;
    private final DeferredFileOutputStream deferredContent;
    /**
     * Null until the first read; after that it is the only copy of the content, because the
     * deferred stream has been released.
     */
    private byte[] content; // Materialized content, if required

    public UploadedFile(String name, long size, String contentType, DeferredFileOutputStream deferredContent) {
        this.name = name;
        this.size = size;
        this.contentType = contentType;
        this.deferredContent = deferredContent;
    }

    public void close() {
        // Releases the deferred content and deletes its backing file, if any
        closeDeferredContent();
    }

    /**
     * Synchronized so that two first reads cannot both consume the stream and delete its file; the
     * null check makes every later call return the cached array.
     */
    private synchronized byte[] materialize() throws IOException {
        if (this.content == null) {

            // Flush and close the stream in order to read the file contents
            IOUtils.closeQuietly(this.deferredContent);

            try (var is = this.deferredContent.toInputStream()) {
                this.content = is.readAllBytes();
            } finally {
                // Immediately release held resources
                closeDeferredContent();
            }
        }
        return this.content;
    }

    private void closeDeferredContent() {
        IOUtils.closeQuietly(this.deferredContent);
        // Data that stayed in memory has no file, so the temporary file is deleted only when the
        // content spilled to disk.
        if (!this.deferredContent.isInMemory()) {
            FileUtils.deleteQuietly(this.deferredContent.getFile());
        }
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(materialize());
    }

    /**
     * Copies out of a fresh ByteArrayInputStream, so callers get a new array rather than the
     * cached one.
     */
    public byte[] getBytes() throws IOException {
        try (var inputStream = getInputStream()) {
            return IOUtils.toByteArray(inputStream);
        }
    }

    public String getString(PyObject[] pyArgs, String[] keywords) throws IOException {
        var args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, new String[]{"encoding"}, new Class[]{String.class});
        // When no encoding is passed, UTF-8 is used; a value that still resolves to null is
        // rejected below.
        String encoding = args.getStringArg("encoding", StandardCharsets.UTF_8.name());
        if (encoding == null) {
            throw new IllegalArgumentException("encoding argument cannot be null");
        }

        try (var inputStream = getInputStream()) {
            return IOUtils.toString(inputStream, encoding);
        }
    }

    public void copyTo(PyObject[] pyArgs, String[] keywords) throws IOException {
        var args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, new String[]{"filePath"}, new Class[]{String.class});
        String filePath = args.getStringArg("filePath");
        if (filePath == null) {
            throw new IllegalArgumentException("filepath argument cannot be null");
        }

        // FileOutputStream creates the target file or truncates an existing one before the bytes
        // are copied.
        try (InputStream inputStream = getInputStream(); OutputStream outputStream = new FileOutputStream(filePath)) {
            IOUtils.copy(inputStream, outputStream);
        }
    }
}
