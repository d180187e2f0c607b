/*
 * Returns the input length that a MediaParser.InputReader reports, unchanged.
 */
package app.media;

import android.media.MediaParser;

public abstract class ReaderLengths {

    public static long readLength(MediaParser.InputReader reader) {
        return reader.getLength();
    }
}
