package com.brirenex.jasperserver.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Turns characters from a Reader into an encoded byte stream, filling bytes through a 128-byte
 * buffer.
 */
public class ReaderInputStream extends InputStream {

    private final @NonNull Reader reader;
    private final @NonNull CharsetEncoder encoder;
    private final @NonNull CharBuffer charBuffer;
    private final @NonNull ByteBuffer byteBuffer;
    private @NonNull CoderResult coderResult;
    private @NonNull boolean endOfInput;

    /**
     * Construct a {@code ReaderInputStream}
     * for the specified {@code Reader},
     * with the specified {@code CharsetEncoder}
     * and a default input buffer size of {@code 1024}
     * characters.
     *
     * @param reader the target {@link Reader}
     * @param encoder the charset encoder
     */
    public ReaderInputStream(final @NonNull Reader reader, final @NonNull CharsetEncoder encoder) {
        this(reader, encoder, 1024);
    }

    /**
     * Construct a {@code ReaderInputStream}
     * for the specified {@code Reader},
     * with the specified {@code CharsetEncoder}
     * and input buffer size.
     *
     * @param reader the target {@link Reader}
     * @param encoder the charset encoder
     * @param bufferSize the input buffer size in number of characters
     */
    public ReaderInputStream(final @NonNull Reader reader, final @NonNull CharsetEncoder encoder,
                             final @NonNull int bufferSize) {
        this.reader = reader;
        this.encoder = encoder;
        this.charBuffer = CharBuffer.allocate(bufferSize);
        // Both buffers start flipped and empty, so the first read triggers a fill instead of
        // returning zeros.
        this.charBuffer.flip();
        this.byteBuffer = ByteBuffer.allocate(128);
        this.byteBuffer.flip();
    }

    /**
     * Constructs a new {@code ReaderInputStream} with the given input buffer size.
     *
     * @param reader the target {@link Reader}
     * @param charset the charset encoding
     * @param bufferSize the size of the input buffer in number of characters
     */
    public ReaderInputStream(final @NonNull Reader reader, final @NonNull Charset charset,
                             final @NonNull int bufferSize) {
        // Bad or unmappable input is replaced, not raising an error, so reading never fails on
        // encoding.
        this(reader, charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE), bufferSize);
    }

    /**
     * Constructs a new {@code ReaderInputStream} with a default input buffer size of {@code 1024}
     *
     * @param reader the target {@link Reader}
     * @param charset the charset encoding
     */
    public ReaderInputStream(final @NonNull Reader reader, final @NonNull Charset charset) {
        this(reader, charset, 1024);
    }

    /**
     * Constructs a new {@code ReaderInputStream} with the size of the input buffer and using the
     * named encoding.
     *
     * @param reader the target {@link Reader}
     * @param charsetName the name of the charset encoding
     * @param bufferSize the size of the input buffer in number of characters
     */
    public ReaderInputStream(final @NonNull Reader reader, final @NonNull String charsetName,
                             final @NonNull int bufferSize) {
        this(reader, Charset.forName(charsetName), bufferSize);
    }

    /**
     * Constructs a new {@code ReaderInputStream} with a default input buffer size of {@code 1024}
     * characters.
     *
     * @param reader the target {@link Reader}
     * @param charsetName the name of the charset encoding
     */
    public ReaderInputStream(final @NonNull Reader reader, final @NonNull String charsetName) {
        this(reader, charsetName, 1024);
    }

    /**
     * Constructs a new {@code ReaderInputStream} using the default character encoding
     * and with a default input buffer size of {@code 1024} characters.
     *
     * @param reader the target {@link Reader}
     * @deprecated use {@link #ReaderInputStream(Reader, Charset)} instead
     */
    @Deprecated
    public ReaderInputStream(final @NonNull Reader reader) {
        this(reader, Charset.defaultCharset());
    }

    private void fillBuffer() throws @NonNull IOException {
        // New characters are read only when the previous encode consumed all input; on overflow
        // the leftover characters are encoded first.
        if (!endOfInput && (coderResult == null || coderResult.isUnderflow())) {
            // Compact keeps unconsumed characters ahead of the new ones.
            charBuffer.compact();
            final int position = charBuffer.position();
            final int c = reader.read(charBuffer.array(), position, charBuffer.remaining());
            if (c == -1) {
                endOfInput = true;
            } else {
                charBuffer.position(position+c);
            }
            charBuffer.flip();
        }
        byteBuffer.compact();
        // Passing endOfInput lets the encoder flush trailing state once the reader is exhausted.
        coderResult = encoder.encode(charBuffer, byteBuffer, endOfInput);
        byteBuffer.flip();
    }

    @Override
    public @NonNull int read(final @NonNull byte[] array, @NonNull int off, @NonNull int len) throws @NonNull IOException {
        if (array == null) {
            throw new NullPointerException("Byte array must not be null");
        }
        // For example off=4, len=8 with a 10-byte array throws, since 12 exceeds 10.
        if (len < 0 || off < 0 || (off + len) > array.length) {
            throw new IndexOutOfBoundsException("Array Size=" + array.length +
                    ", offset=" + off + ", length=" + len);
        }
        int read = 0;
        if (len == 0) {
            // A zero-length request returns 0 even at end of stream, as InputStream requires.
            return 0; // Always return 0 if len == 0
        }
        while (len > 0) {
            if (byteBuffer.hasRemaining()) {
                // Data from the byte buffer can be used
                final int c = Math.min(byteBuffer.remaining(), len);
                byteBuffer.get(array, off, c);
                off += c;
                len -= c;
                read += c;
            } else {
                // The byte buffer is exhausted - try to fill it
                fillBuffer();
                // Stops only when no bytes remain and the reader is done; an empty fill before
                // then loops again.
                if (!byteBuffer.hasRemaining() && endOfInput) {
                    break; // No more data, exit the read-loop
                }
            }
        }
        // -1 is returned only when nothing was copied in this call.
        return read == 0 && endOfInput ? -1 : read;
    }

    @Override
    public @NonNull int read(final @NonNull byte[] array) throws @NonNull IOException {
        return read(array, 0, array.length);
    }

    @Override
    public @NonNull int read() throws @NonNull IOException {
        do {
            if (byteBuffer.hasRemaining()) {
                // The mask turns a signed byte into 0 to 255, so byte -1 reads as 255 instead of
                // the end marker.
                return byteBuffer.get() & 0xFF;
            }
            fillBuffer();
        } while (!endOfInput || byteBuffer.hasRemaining());
        return -1;
    }

    @Override
    public void close() throws @NonNull IOException {
        // Closing the stream closes the wrapped reader too.
        reader.close();
    }

}
