/*
 * Checks WorkerMediaRange: how a Range header resolves against a file size into a content range or
 * a coded refusal, and how `open` and `openForWebView` serve exactly that range while refusing a
 * file whose size changed.
 */
package com.dalbetor.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class WorkerMediaRangeTest {
    private static String range(String header, long size) {
        WorkerMediaRange.Selection selection = WorkerMediaRange.parse(header, size);
        // Formats a selection as its Content-Range text, followed by " partial" when it answers a
        // range rather than the whole file.
        return selection.contentRange() + (selection.partial ? " partial" : "");
    }

    private static String refusal(String header, long size) {
        return assertThrows(IllegalArgumentException.class, () -> WorkerMediaRange.parse(header, size)).getMessage();
    }

    @Test
    public void rangesResolveAgainstTheFileSize() {
        // With no header the whole file is selected and it is not partial.
        assertEquals("bytes 0-999/1000", range(null, 1000));
        assertEquals("bytes 800-999/1000 partial", range("bytes=-200", 1000));
        // A suffix longer than the file is clamped to all 1000 bytes but still counts as partial.
        // In the same way, 900-5000 below clamps its end to 999.
        assertEquals("bytes 0-999/1000 partial", range("bytes=-5000", 1000));
        assertEquals("bytes 900-999/1000 partial", range("bytes=900-", 1000));
        assertEquals("bytes 900-999/1000 partial", range("bytes=900-5000", 1000));
        // A start at or past the size, or an end before the start, is UNSATISFIABLE_RANGE.
        // Malformed headers are kept apart as INVALID_RANGE.
        assertEquals("UNSATISFIABLE_RANGE", refusal("bytes=1000-", 1000));
        assertEquals("UNSATISFIABLE_RANGE", refusal("bytes=5-4", 1000));
        // Zero-length suffix, several ranges, a space after "=", a unit other than bytes, a bare
        // dash, and a start too large for a long.
        for (String header : new String[] {"bytes=-0", "bytes=1-2,4-5", "bytes= 1-2", "items=1-2", "bytes=-", "bytes=99999999999999999999-"})
            assertEquals(header, "INVALID_RANGE", refusal(header, 1000));
        assertEquals("EMPTY_MEDIA", refusal(null, 0));
    }

    @Test
    public void openServesExactlyTheRangeAndRefusesAChangedFile() throws Exception {
        File file = File.createTempFile("media", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // The range 2-5 is inclusive, so it covers "2345": the read gives '2', the skip passes
        // '3', and the rest is "45", so the stream ends at the range's end.
        WorkerMediaRange.Selection selection = WorkerMediaRange.parse("bytes=2-5", 10);
        try (InputStream in = WorkerMediaRange.open(file, selection)) {
            assertEquals('2', in.read());
            assertEquals(1, in.skip(1));
            assertEquals("45", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The selection was resolved for 11 bytes but the file holds 10, so `open` refuses it.
        assertEquals("MEDIA_CHANGED", assertThrows(IOException.class,
            () -> WorkerMediaRange.open(file, WorkerMediaRange.parse(null, 11))).getMessage());
        try (InputStream in = WorkerMediaRange.openForWebView(file, 10)) {
            // The file shrinks to 4 bytes after the stream was opened for 10, so reading fails
            // with MEDIA_TRUNCATED.
            try (RandomAccessFile shrink = new RandomAccessFile(file, "rw")) { shrink.setLength(4); }
            assertEquals("MEDIA_TRUNCATED", assertThrows(IOException.class, in::readAllBytes).getMessage());
        }
    }
}
