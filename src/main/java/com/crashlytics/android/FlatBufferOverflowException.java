/*
 * An IOException thrown when output written into a fixed-size byte array runs out of room. It
 * always carries the same message.
 */
package com.crashlytics.android;

import java.io.IOException;

final class FlatBufferOverflowException extends IOException {
    private static final long serialVersionUID = -6947486886997889499L;

    FlatBufferOverflowException() {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.");
    }
}
