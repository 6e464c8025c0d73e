/*
 * Stand-in for the FFmpegMediaMetadataRetriever library, whose native libraries are built for
 * Android and cannot load here. It holds only the members the app calls and hands each on to the
 * platform's android.media.MediaMetadataRetriever.
 */
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class FFmpegMediaMetadataRetriever {

    /** Frame nearest the given time, key frame or not */
    public static final int OPTION_CLOSEST = MediaMetadataRetriever.OPTION_CLOSEST;

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /**
     * @param path Path of the video file
     */
    public void setDataSource(String path) {
        this.retriever.setDataSource(path);
    }

    /**
     * @param timeUs Time in microseconds
     * @param option One of the OPTION_ constants
     * @return The frame, or null if none can be read
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        return this.retriever.getFrameAtTime(timeUs, option);
    }

    /**
     * Frees the retriever; it is not used afterwards.
     */
    public void release() {
        try {
            this.retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
