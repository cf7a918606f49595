/*
 * Parses a single HTTP byte-range header against a known file size and opens a stream bounded to
 * that slice. `parse` yields an inclusive `Selection`. `open` checks the file length still equals
 * the parsed size, seeks to the start, and wraps the file in a stream that ends after exactly
 * `length()` bytes and throws if the file ends early. `openForWebView` serves the whole file with
 * no header.
 */
package com.dalbetor.workers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Objects;

public final class WorkerMediaRange {
  public static final class Selection {
    public final long start, end, size;
    public final boolean partial;

    Selection(long start, long end, long size, boolean partial) {
      this.start = start;
      this.end = end;
      this.size = size;
      this.partial = partial;
    }

    /**
     * The end is inclusive, so bytes 0 to 99 give a length of 100.
     */
    public long length() {
      return end - start + 1;
    }

    /**
     * Builds the Content-Range value; for example, 0 to 99 of 1000 gives "bytes 0-99/1000".
     */
    public String contentRange() {
      return "bytes " + start + "-" + end + "/" + size;
    }
  }

  private WorkerMediaRange() {
  }

  public static Selection parse(String header, long size) {
    if (size < 1)
      throw new IllegalArgumentException("EMPTY_MEDIA");
    if (header == null)
      return new Selection(0, size - 1, size, false);
    // Only one range is accepted; lists, whitespace and other units are rejected as INVALID_RANGE.
    if (!header.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)"))
      throw new IllegalArgumentException("INVALID_RANGE");
    try {
      // `substring(6)` drops "bytes=", and the -1 limit keeps an empty side such as the end in
      // "500-".
      String[] part = header.substring(6).split("-", -1);
      long start, end;
      if (part[0].isEmpty()) {
        long suffix = Long.parseLong(part[1]);
        if (suffix < 1)
          throw new IllegalArgumentException("INVALID_RANGE");
        // A suffix asks for the last N bytes. With size 1000, "-300" gives 700 to 999, and a
        // suffix larger than the file starts at 0.
        start = Math.max(0, size - suffix);
        end = size - 1;
      } else {
        start = Long.parseLong(part[0]);
        // An open end runs to the last byte, and an end past the file is clamped. With size 1000,
        // "900-5000" gives 900 to 999.
        end = part[1].isEmpty() ? size - 1 : Math.min(Long.parseLong(part[1]), size - 1);
      }
      // For example, with size 1000, "1000-" starts past the file and "50-10" ends before it
      // starts; both are unsatisfiable.
      if (start < 0 || start >= size || end < start)
        throw new IllegalArgumentException("UNSATISFIABLE_RANGE");
      return new Selection(start, end, size, true);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("INVALID_RANGE");
    }
  }

  public static InputStream open(File file, Selection selected) throws IOException {
    RandomAccessFile source = new RandomAccessFile(file, "r");
    try {
      // A size mismatch means the file changed after parsing. The file is closed before rethrowing
      // because the caller never receives a stream to close.
      if (source.length() != selected.size)
        throw new IOException("MEDIA_CHANGED");
      source.seek(selected.start);
    } catch (IOException e) {
      source.close();
      throw e;
    }
    return new InputStream() {
      private long remaining = selected.length();

      public int read() throws IOException {
        if (remaining == 0)
          return -1;
        int value = source.read();
        if (value < 0)
          throw new IOException("MEDIA_TRUNCATED");
        remaining--;
        return value;
      }

      public int read(byte[] values, int offset, int length) throws IOException {
        Objects.requireNonNull(values);
        if (offset < 0 || length < 0 || offset > values.length - length)
          throw new IndexOutOfBoundsException();
        if (length == 0)
          return 0;
        if (remaining == 0)
          return -1;
        // The request is capped at the bytes remaining, so the stream never returns data past the
        // selected end.
        int read = source.read(values, offset, (int) Math.min(length, remaining));
        if (read < 0)
          throw new IOException("MEDIA_TRUNCATED");
        remaining -= read;
        return read;
      }

      public long skip(long amount) throws IOException {
        if (amount <= 0)
          return 0;
        long requested = Math.min(amount, remaining);
        // Skipping moves the file pointer without reading, so it cannot detect truncation; a short
        // file shows up on the next read.
        source.seek(source.getFilePointer() + requested);
        remaining -= requested;
        return requested;
      }

      public int available() {
        return (int) Math.min(Integer.MAX_VALUE, remaining);
      }

      public void close() throws IOException {
        source.close();
      }
    };
  }

  public static InputStream openForWebView(File file, long size) throws IOException {
    return open(file, parse(null, size));
  }
}
