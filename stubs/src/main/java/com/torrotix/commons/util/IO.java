/*
 * Stand-in for the maker's library com.torrotix.commons (not served anywhere):
 * reads and writes whole texts of a stream.
 */
package com.torrotix.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text input and output on streams.
 */
public final class IO {

    private IO() {
    }

    /**
     * Reads the whole stream as text.
     *
     * @param input the stream to read to its end
     * @param charset the name of the charset of the text
     * @return the text read
     * @throws IOException when the stream can not be read
     */
    public static String readText(InputStream input, String charset) throws IOException {
        return new String(input.readAllBytes(), charset);
    }

    /**
     * Writes a text to the stream and flushes it; the stream stays open.
     *
     * @param output the stream to write to
     * @param text the text to write
     * @param charset the name of the charset to encode the text in
     * @throws IOException when the stream can not be written
     */
    public static void writeText(OutputStream output, String text, String charset) throws IOException {
        output.write(text.getBytes(charset));
        output.flush();
    }
}
