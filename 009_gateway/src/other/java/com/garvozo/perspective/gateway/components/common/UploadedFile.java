/*
 * Wraps an uploaded FileItem and exposes its name, its size and several ways to read its content.
 * Each read opens a fresh stream from the item, so the content can be read more than once.
 * getString and copyTo take Python positional and keyword arguments and interpret them through
 * PyArgumentMap.
 */
package com.garvozo.perspective.gateway.components.common;

import com.garvozo.ignition.common.script.builtin.PyArgumentMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.python.core.PyObject;

public class UploadedFile {

  public final String name;
  public final long size;

  private final FileItem fileItem;

  public UploadedFile(FileItem fileItem) {
    this.name = fileItem.getName();
    this.size = fileItem.getSize();
    this.fileItem = fileItem;
  }

  public InputStream getInputStream() throws IOException {
    return fileItem.getInputStream();
  }

  /**
   * Reads the entire upload into memory in one array.
   */
  public byte[] getBytes() throws IOException {
    try (InputStream inputStream = fileItem.getInputStream()) {
      return IOUtils.toByteArray(inputStream);
    }
  }

  public String getString(PyObject[] pyArgs, String[] keywords) throws IOException {
    PyArgumentMap args = PyArgumentMap.interpretPyArgs(
        pyArgs,
        keywords,
        new String[]{"encoding"},
        new Class[]{String.class}
    );

    // The encoding defaults to UTF-8 when the argument is not given.
    String encoding = args.getStringArg("encoding", StandardCharsets.UTF_8.name());

    // A null encoding is rejected before any stream is opened.
    if (encoding == null) {
      throw new IllegalArgumentException("encoding argument cannot be null");
    }

    try (InputStream inputStream = fileItem.getInputStream()) {
      return IOUtils.toString(inputStream, encoding);
    }
  }

  /**
   * Copies the upload to the path given by the filePath argument. FileOutputStream creates the
   * file, or truncates it if it already exists.
   */
  public void copyTo(PyObject[] pyArgs, String[] keywords) throws IOException {
    PyArgumentMap args = PyArgumentMap.interpretPyArgs(
        pyArgs,
        keywords,
        new String[]{"filePath"},
        new Class[]{String.class}
    );

    String filePath = args.getStringArg("filePath");

    // A null path is rejected before any file is opened.
    if (filePath == null) {
      throw new IllegalArgumentException("filepath argument cannot be null");
    }

    // Try-with-resources closes both streams even when the copy fails part way.
    try (final InputStream inputStream = fileItem.getInputStream();
         final OutputStream outputStream = new FileOutputStream(new File(filePath))) {

      IOUtils.copy(inputStream, outputStream);
    }
  }

}
