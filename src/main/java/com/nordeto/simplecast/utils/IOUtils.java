package com.nordeto.simplecast.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. None of the copy methods close or flush the streams; that is left to the caller.
 */
public class IOUtils {
    /**
     * The default buffer size ({@value}) to use for stream copy operations.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Represents the end-of-file (or stream).
     */
    private static final int EOF = -1;

    /**
     * Unconditionally close a Closeable, printing the stack trace of any exception.
     *
     * @param closeable The stream to close, may be null.
     */
    public static void closeStream(@Nullable final Closeable closeable) {
        // Null is accepted so callers can close in a finally block without their own check.
        if (null == closeable) {
            return;
        }

        try {
            closeable.close();
        } catch (final IOException e) {
            // Close failures are only printed, never rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Copy the specified input to the specified output stream.
     *
     * @param input  The source.
     * @param output The destination.
     * @return number of bytes copied, or -1 if more than {@link Integer#MAX_VALUE} bytes were copied.
     * @throws IOException If something went wrong copying the data.
     */
    public static int copy(@NonNull final InputStream input, @NonNull final OutputStream output) throws IOException {
        final long count = copyLarge(input, output);

        final int result;
		// Counts beyond the int range are reported as -1, e.g. a 3 GB copy returns -1 even though
		// every byte was written.
		if (count > Integer.MAX_VALUE) {
			result = EOF;
		} else {
			result = (int) count;
		}

        return result;
    }

    /**
     * Copy the specified input to the specified output stream.
     *
     * @param input  The source.
     * @param output The destination.
     * @return number of bytes copied.
     * @throws IOException If something went wrong copying the data.
     */
    public static long copyLarge(@NonNull final InputStream input, @NonNull final OutputStream output) throws IOException {
        return copy(input, output, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Copy the specified input to the specified output stream.
     *
     * @param input      The source.
     * @param output     The destination.
     * @param bufferSize The buffer size.
     * @return number of bytes copied.
     * @throws IOException If something went wrong copying the data.
     */
    public static long copy(@NonNull final InputStream input, @NonNull final OutputStream output, final int bufferSize) throws IOException {
        // Allocates a new buffer per call, 4096 bytes through copyLarge(input, output).
        return copyLarge(input, output, new byte[bufferSize]);
    }

    /**
     * Copy the specified input to the specified output stream.
     *
     * @param input      The source.
     * @param output     The destination.
     * @param byteBuffer The buffer of bytes to write to the output stream.
     * @return number of bytes copied.
     * @throws IOException If something went wrong copying the data.
     */
    public static long copyLarge(@NonNull final InputStream input, @NonNull final OutputStream output, final byte[] byteBuffer) throws IOException {
        long count = 0;
        int n;

        // Reads until the stream reports end of stream (-1). Each read writes exactly the n bytes
        // it returned.
        while (EOF != (n = input.read(byteBuffer))) {
            output.write(byteBuffer, 0, n);
            count += n;
        }

        return count;
    }
}
