package com.crashlytics.android;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes protobuf fields (varints and length-delimited bytes) through a buffer to a stream.
 */
final class CodedOutputStream {
    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;

    private final OutputStream output;
    private final byte[] buffer = new byte[4096];
    private int position = 0;

    CodedOutputStream(OutputStream output) {
        this.output = output;
    }

    final void writeUInt64(int field, long value) throws IOException {
        writeRawVarint(BitPacker.pack(field, WIRETYPE_VARINT));
        writeRawVarint(value);
    }

    final void writeString(int field, String value) throws IOException {
        writeBytes(field, value.getBytes("UTF-8"));
    }

    final void writeBytes(int field, byte[] value) throws IOException {
        writeRawVarint(BitPacker.pack(field, WIRETYPE_LENGTH_DELIMITED));
        writeRawVarint(value.length);
        for (byte b : value) {
            writeRawByte(b);
        }
    }

    // Seven bits a byte, lowest first; the high bit marks that more bytes follow.
    private void writeRawVarint(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            writeRawByte((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        writeRawByte((int) value);
    }

    private void writeRawByte(int value) throws IOException {
        if (position == buffer.length) {
            flush();
        }
        buffer[position++] = (byte) value;
    }

    final void flush() throws IOException {
        output.write(buffer, 0, position);
        position = 0;
    }
}
