package com.brirenex.jasperserver.crypto.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

/**
 * {@link OutputStream} implementation that writes to a {@link Writer}.
 * @see Writer
 */
public class WriterOutputStream extends OutputStream {
	
	private final @NonNull @Initialized Writer writer;
	
	private final @NonNull @Initialized CharsetDecoder decoder;
	
	private final @NonNull @Initialized boolean writeImmediately;
	
	private final @NonNull @Initialized ByteBuffer byteBuffer;
	
	private final @NonNull @Initialized CharBuffer charBuffer;
	
	/**
     * Constructs a new {@link WriterOutputStream} instance.
     *
     * @param writer          the target {@link Writer}
     * @param decoder         the charset decoder
     * @param bufferSize      the size of the output buffer in number of characters
     * @param writeImmediately If {@code true} the output buffer will be flushed after each write operation,
     *                        i.e. all available data will be written to the underlying {@link Writer} immediately.
     *                        If {@code false}, the output buffer will only be flushed when it overflows or when
     *                        {@link #flush()} or {@link #close()} is called.
     */
    public WriterOutputStream(final @UnknownKeyFor @NonNull @Initialized Writer writer, final @UnknownKeyFor @NonNull @Initialized CharsetDecoder decoder, final @UnknownKeyFor @NonNull @Initialized int bufferSize,
        final @UnknownKeyFor @NonNull @Initialized boolean writeImmediately) {
    	// Holds input bytes not yet decoded, including the trailing bytes of a character split
    	// across write calls.
    	byteBuffer = ByteBuffer.allocate(128);
        // Runs before any field is set, so a UTF-16 decoder that fails the check aborts
        // construction with UnsupportedOperationException.
        checkUtf16Support(decoder.charset());
        this.writer = writer;
        this.decoder = decoder;
        this.writeImmediately = writeImmediately;
        // A negative bufferSize makes allocate throw IllegalArgumentException.
        this.charBuffer = CharBuffer.allocate(bufferSize);
    }
    
    /**
     * Constructs a new {@link WriterOutputStream} instance with a default output buffer size of 1024 characters.
     *
     * @param writer          the target {@link Writer}
     * @param decoder         the charset decoder
     */
    public WriterOutputStream(final @UnknownKeyFor @NonNull @Initialized Writer writer, final @UnknownKeyFor @NonNull @Initialized CharsetDecoder decoder) {
        this(writer, decoder, 1024, false);
    }
    
    /**
     * Constructs a new {@link WriterOutputStream} instance.
     *
     * @param writer          the target {@link Writer}
     * @param charset         the charset encoding
     * @param bufferSize      the size of the output buffer in number of characters
     * @param writeImmediately If {@code true} the output buffer will be flushed after each write operation,
     *                        i.e. all available data will be written to the underlying {@link Writer} immediately.
     *                        If {@code false}, the output buffer will only be flushed when it overflows or when
     *                        {@link #flush()} or {@link #close()} is called.
     */
    public WriterOutputStream(final @UnknownKeyFor @NonNull @Initialized Writer writer, final @UnknownKeyFor @NonNull @Initialized Charset charset, final @UnknownKeyFor @NonNull @Initialized int bufferSize,
        final @UnknownKeyFor @NonNull @Initialized boolean writeImmediately) {
        // Malformed or unmappable input becomes "?" rather than an error, so encode never sees an
        // error result from decoders built here.
        this(writer, charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE).replaceWith("?"), bufferSize, writeImmediately);
    }

    /**
     * Constructs a new {@link WriterOutputStream} instance with a default output buffer size of 1024 characters.
     *
     * @param writer          the target {@link Writer}
     * @param charset         the charset encoding
     */
    public WriterOutputStream(final @UnknownKeyFor @NonNull @Initialized Writer writer, final @UnknownKeyFor @NonNull @Initialized Charset charset) {
        this(writer, charset, 1024, false);
    }

    /**
     * Constructs a new {@link WriterOutputStream} instance.
     *
     * @param writer          the target {@link Writer}
     * @param charsetName     the name of the charset encoding
     * @param bufferSize      the size of the output buffer in number of characters
     * @param writeImmediately If {@code true} the output buffer will be flushed after each write operation,
     *                        i.e. all available data will be written to the underlying {@link Writer} immediately.
     *                        If {@code false}, the output buffer will only be flushed when it overflows or when
     *                        {@link #flush()} or {@link #close()} is called.
     */
    public WriterOutputStream(final @UnknownKeyFor @NonNull @Initialized Writer writer, final @UnknownKeyFor @NonNull @Initialized String charsetName, final @UnknownKeyFor @NonNull @Initialized int bufferSize,
        final @UnknownKeyFor @NonNull @Initialized boolean writeImmediately) {
        this(writer, Charset.forName(charsetName), bufferSize, writeImmediately);
    }

    /**
     * Constructs a new {@link WriterOutputStream} instance with a default output buffer size of 1024 characters.
     *
     * @param writer          the target {@link Writer}
     * @param charsetName     the name of the charset encoding
     */
    public WriterOutputStream(final @UnknownKeyFor @NonNull @Initialized Writer writer, final @UnknownKeyFor @NonNull @Initialized String charsetName) {
        this(writer, charsetName, 1024, false);
    }

    /**
     * Constructs a new {@link WriterOutputStream} instance with a default output buffer size of 1024 characters.
     *
     * @param writer          the target {@link Writer}
     *
     * @deprecated use {@link #WriterOutputStream(Writer, String)}
     */
    @Deprecated
    public WriterOutputStream(final @UnknownKeyFor @NonNull @Initialized Writer writer) {
        // Uses the platform default charset, so the decoded text depends on the JVM's settings.
        this(writer, Charset.defaultCharset(), 1024, false);
    }

    /**
     * Writes the specified byte array to the output stream.
     *
     * @param bytes the bytes to write.
     * @param off   The start offset.
     * @param len   The number of bytes to write.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void write(final @UnknownKeyFor @NonNull @Initialized byte @UnknownKeyFor @NonNull @Initialized [] bytes, @UnknownKeyFor @NonNull @Initialized int off, @UnknownKeyFor @NonNull @Initialized int len) throws IOException {
        while (len > 0) {
            // Copies at most what fits in byteBuffer and decodes before taking the next chunk. For
            // example, 300 bytes of complete characters written into an empty buffer go in as 128,
            // 128 and 44.
            final int c = Math.min(len, byteBuffer.remaining());
            byteBuffer.put(bytes, off, c);
            decode(false);
            len -= c;
            off += c;
        }
        // Only decoded characters are written; bytes of an incomplete character stay buffered.
        if (writeImmediately) {
            flushCharBuffer();
        }
    }
    
    /**
     * Writes the specified byte array to the output stream.
     *
     * @param bytes the bytes to write.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void write(final @UnknownKeyFor @NonNull @Initialized byte @UnknownKeyFor @NonNull @Initialized [] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }
    
    /**
     * Writes the specified byte to this output stream.
     *
     * @param b the byte to write.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void write(final @UnknownKeyFor @NonNull @Initialized int b) throws IOException {
        // Only the low 8 bits are kept, so 0x1FF writes 0xFF.
        write(new byte[] { (byte) b }, 0, 1);
    }

    /**
     * Flushes the output stream.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void flush() throws IOException {
        // Bytes of an incomplete character are not decoded here; only close() forces them out.
        flushCharBuffer();
        writer.flush();
    }
    
    /**
     * Closes the output stream.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        // With endOfInput true the decoder treats leftover partial bytes as malformed. They become
        // "?" with the charset constructors, or an error result otherwise. The final characters
        // must be written out before the writer is closed.
        decode(true);
        flushCharBuffer();
        writer.close();
    }

    /**
     * Decodes the buffered data.
     * @param endOfInput whether end of input flag should be set
     * @throws IOException if an I/O error occurs
     */
    private void decode(final @UnknownKeyFor @NonNull @Initialized boolean endOfInput) throws IOException {
        // Switches byteBuffer from filling to reading.
        byteBuffer.flip();
        for (;;) {
            CoderResult result = decoder.decode(byteBuffer, charBuffer, endOfInput);
            // Overflow means charBuffer is full, so it is written out and decoding resumes with
            // the remaining bytes.
            if (result.isOverflow()) {
                flushCharBuffer();
            } else if (result.isUnderflow()) {
                break;
            } else {
                // Malformed or unmappable results reach here only from a decoder passed in that
                // reports rather than replaces.
                throw new IOException("Unexpected coder result");
            }
        }
        // Moves undecoded bytes to the front and switches back to filling.
        byteBuffer.compact();
    }

    /**
     * Flushes the buffered data to the underlying {@link Writer}.
     *
     * @throws IOException if an I/O error occurs
     */
    private void flushCharBuffer() throws IOException {
        if (charBuffer.position() > 0) {
            writer.write(charBuffer.array(), 0, charBuffer.position());
            // rewind resets position to 0. The limit is never moved from the capacity, so the
            // whole buffer is free again.
            charBuffer.rewind();
        }
    }

    /**
     * Checks UTF-16 support.
     *
     * @param charset The charset to check
     * @throws UnsupportedOperationException if UTF-16 is used and this JVM does not support UTF-16
    */
    private static void checkUtf16Support(final @UnknownKeyFor @NonNull @Initialized Charset charset) {
        // The check runs only for the charset named exactly "UTF-16", not for UTF-16BE or
        // UTF-16LE.
        if (!"UTF-16".equals(charset.name())) {
            return;
        }

        // Decode the test string byte by byte and compare the result with the original.
        final String TEST_STRING_2 = "v\u00e9s";
        // The UTF-16 encoder adds a 2-byte byte-order mark, giving 8 bytes for these 3 characters;
        // testBytes has room for 16.
        final byte[] bytes = TEST_STRING_2.getBytes(charset);
        final CharsetDecoder decoder = charset.newDecoder();
        final ByteBuffer testBytes = ByteBuffer.allocate(16);
        final CharBuffer testChars = CharBuffer.allocate(TEST_STRING_2.length());

        final int len = bytes.length;
        int i = 0;
        // Feeding one byte at a time mimics write() splitting a character across calls.
        while (i < len) {
            testBytes.put(bytes[i]);
            testBytes.flip();
            // Only the last byte is passed as end of input, so earlier partial characters must be
            // carried over, not rejected.
            final boolean endOfInput = i == len - 1;
            try {
                decoder.decode(testBytes, testChars, endOfInput);
            } catch (IllegalArgumentException e) {
                throw new UnsupportedOperationException(
                        "UTF-16 requested when runninng on an IBM JDK with broken UTF-16 support. "
                                + "Please find a JDK that supports UTF-16 if you intend to use UF-16 with WriterOutputStream");
            }
            testBytes.compact();
            i++;
        }
        // rewind sets position to 0 so toString() reads the 3 decoded characters.
        testChars.rewind();
        if (!TEST_STRING_2.equals(testChars.toString())) {
            throw new UnsupportedOperationException(
                "UTF-16 requested when runninng on an IBM JDK with broken UTF-16 support. "
                        + "Please find a JDK that supports UTF-16 if you intend to use UF-16 with WriterOutputStream");
        }
    }

}
