/*
 * Reads up to length bytes into bytes at offset through a MediaParser.InputReader, returning its
 * byte count and passing any IOException on.
 */
package app.media;

import android.media.MediaParser;

import java.io.IOException;

public abstract class ReaderReads {

    public static int readBytes(MediaParser.InputReader reader, byte[] bytes, int offset, int length) throws IOException {
        return reader.read(bytes, offset, length);
    }
}
