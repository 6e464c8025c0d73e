package com.jalvaza.applib.gui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * VideoBitmapDisplay provides means for the display of the currently still showing bitmap.
 * It allows for scrolling through bitmaps, showing the next and the previous frame of the
 * video, centered around the paused video.
 * The AsyncTasks within this class load the bitmaps in the background.
 */


public class VideoBitmapDisplay {

    /**
     * showNext and showPrevious act only when this holds exactly 11 frames. Indices 6 and 4 are
     * the neighbours of middle index 5.
     */
    private ArrayList<Bitmap> bitmapList  = new ArrayList<Bitmap>();
    private Bitmap currentBitmap = null;
    private AnalyzeDataFragment control = null;
    private ImageView view = null;
    private FFmpegMediaMetadataRetriever metaDataRetriever = null;

    public static VideoBitmapDisplay newInstance (){
        return new VideoBitmapDisplay();
    }

    /**
     * Call before videoPaused. Without a retriever every frame load returns null and nothing is
     * shown.
     */
    public void initiateMedia(AnalyzeDataFragment controlIn, ImageView viewIn,String videoPath){
        control = controlIn;
        view = viewIn;

        release();
        metaDataRetriever = new FFmpegMediaMetadataRetriever();
        metaDataRetriever.setDataSource(videoPath);
    }

    /**
     * Frees the frame source. Frame loads that come later return null, so nothing new is shown.
     */
    public synchronized void release() {
        if (metaDataRetriever != null) {
            metaDataRetriever.release();
            metaDataRetriever = null;
        }
    }

    /**
     * Time is in microseconds. Cached frames are discarded because they belong to the old
     * position.
     */
    public void videoPaused(long pauseTimeMicroSec){
        currentBitmap = null;
        bitmapList = new ArrayList<Bitmap>();

        new LoadBitmapForVideoAsyncTask().execute(pauseTimeMicroSec);
    }



    /**
     * The load tasks call this from a background thread, so the ImageView update is posted to the
     * UI thread. A null frame leaves the previous image in place.
     */
    protected void updateCurrentBitmap() {
        // The frame is taken now: a new pause clears currentBitmap before the UI thread runs this.
        final Bitmap bitmap = currentBitmap;
        if (bitmap != null) {
            control.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setImageBitmap(bitmap);
                    view.invalidate();
                }
            });
        }

    }




    private synchronized Bitmap loadBitmapAtMicroSec(long microSec) {
//todo::exception handling
        Bitmap ret = null;
        if (metaDataRetriever != null) {
            // OPTION_CLOSEST returns the frame nearest the time, not just the nearest key frame.
            ret = metaDataRetriever.getFrameAtTime(microSec, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
        }
        return ret;
    }


    public void showNext(long referenceTimeMicroSec){

        if (bitmapList.size() == 11) {
            currentBitmap = bitmapList.get(6);
            updateCurrentBitmap();

            // 600000 µs is 0.6 s after the reference time.
            new LoadSingleBitmapNextFromVideoAsyncTask().execute(referenceTimeMicroSec+600000);
        }
    }

    public void showPrevious(long referenceTimeMicroSec) {

        if (bitmapList.size() == 11) {
            currentBitmap = bitmapList.get(4);
            updateCurrentBitmap();

            new LoadSingleBitmapPreviousFromVideoAsyncTask().execute(referenceTimeMicroSec - 600000);
        }
    }

    private class LoadBitmapForVideoAsyncTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... params) {

            long referenceTime = params[0];

            currentBitmap = loadBitmapAtMicroSec(referenceTime);

            updateCurrentBitmap();

            // Eleven frames 0.1 s apart with the paused one in the middle, as showNext and
            // showPrevious expect.
            ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
            for (int i = -5; i <= 5; i++) {
                frames.add(i == 0 ? currentBitmap : loadBitmapAtMicroSec(referenceTime + i * 100000L));
            }
            bitmapList = frames;

            return true;
        }
    }



    private class LoadSingleBitmapNextFromVideoAsyncTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            // Appending one frame and removing the first keeps the list size unchanged while
            // shifting the window forward.
            bitmapList.add(bitmapList.size(),loadBitmapAtMicroSec(params[0]));

            bitmapList.remove(0);

            return null;
        }
    }

    private class LoadSingleBitmapPreviousFromVideoAsyncTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            // Mirror of the forward case: prepend, then drop the last frame.
            bitmapList.add(0, loadBitmapAtMicroSec(params[0]));
            bitmapList.remove(bitmapList.size()-1);
            return null;
        }
    }

}
