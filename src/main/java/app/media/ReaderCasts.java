/*
 * Casts an untyped object to MediaParser.InputReader; any other type throws ClassCastException.
 */
package app.media;

import android.media.MediaParser;

public abstract class ReaderCasts {

    public static MediaParser.InputReader asInputReader(Object reader) {
        return (MediaParser.InputReader) reader;
    }
}
