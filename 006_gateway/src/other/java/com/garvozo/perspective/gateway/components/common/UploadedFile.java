/*
 * Wraps one multipart upload part, capturing its submitted name and byte size when constructed and
 * reading its content on demand. Each read method opens a new input stream from the part, so the
 * content can be read more than once. getString and copyTo take Python-style positional and
 * keyword arguments, which PyArgumentMap resolves by the listed parameter names.
 */
package com.garvozo.perspective.gateway.components.common;

import com.garvozo.ignition.common.script.builtin.PyArgumentMap;

import jakarta.servlet.http.Part;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.python.core.PyObject;

public class UploadedFile {
    public final String name;
    public final long size;
    private final Part fileItem;

    public UploadedFile(Part fileItem) {
        this.name = fileItem.getSubmittedFileName();
        this.size = fileItem.getSize();
        this.fileItem = fileItem;
    }

    /**
     * Returns a fresh stream from the part; the caller owns it and must close it.
     */
    public InputStream getInputStream() throws IOException {
        return fileItem.getInputStream();
    }

    /**
     * Reads the whole upload into memory, so the array length equals the upload size; the stream
     * is closed even if reading fails.
     */
    public byte[] getBytes() throws IOException {
        try (InputStream inputStream = fileItem.getInputStream()) {
            return IOUtils.toByteArray(inputStream);
        }
    }

    public String getString(PyObject[] pyArgs, String[] keywords) throws IOException{
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
                pyArgs,
                keywords,
                new String [] { "encoding" },
                new Class [] { String.class });

        // Falls back to UTF-8 when no encoding argument is supplied.
        String encoding = args.getStringArg("encoding", StandardCharsets.UTF_8.name());
        if(encoding == null){
            throw new IllegalArgumentException("encoding argument cannot be null");
        }

        try (InputStream inputStream = fileItem.getInputStream()) {
            return IOUtils.toString(inputStream, encoding);
        }
    }

    public void copyTo(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs,
                keywords,
                new String [] { "filePath" },
                new Class [] { String.class });

        String filePath = args.getStringArg("filePath");
        if(filePath == null){
            throw new IllegalArgumentException("filepath argument cannot be null");
        }
        // FileOutputStream creates the target file or truncates an existing one, then the upload
        // bytes are copied into it; both streams close afterwards.
        try (InputStream inputStream = fileItem.getInputStream();
             OutputStream outputStream = new FileOutputStream(new File(filePath))) {
            IOUtils.copy(inputStream, outputStream);
        }
    }

}
