/*
 * A wait dialog with five progress bars for the loading stages: EMG load, IMU load, RMS, FFT and
 * angle calculation. All bars start indeterminate when the view is created. Each setter switches
 * its own bar to determinate and sets its value, so a stage shows a spinner until its first
 * report.
 */
package com.jalvaza.applib.gui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jalvaza.applib.R;

public class LoadDataWaitDialog extends DialogFragment {

    /**
     * These fields are assigned only in onCreateView, so the setters may run only after the
     * dialog's view exists.
     */
    private ProgressBar bar1, bar2, bar3, bar4, bar5 = null;

    public static LoadDataWaitDialog newInstance(){
        return new LoadDataWaitDialog();
    }

    public LoadDataWaitDialog(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.load_data_wait_dialog, container, false);
        getDialog().setTitle(getResources().getString(R.string.dialog_load_wait_title));
        bar1 = (ProgressBar)v.findViewById(R.id.progressBar1);
        bar2 = (ProgressBar)v.findViewById(R.id.progressBar2);
        bar3 = (ProgressBar)v.findViewById(R.id.progressBar3);
        bar4 = (ProgressBar)v.findViewById(R.id.progressBar4);
        bar5 = (ProgressBar)v.findViewById(R.id.progressBar5);
        bar1.setIndeterminate(true);
        bar2.setIndeterminate(true);
        bar3.setIndeterminate(true);
        bar4.setIndeterminate(true);
        bar5.setIndeterminate(true);
        return v;
    }
    /**
     * ProgressBar clamps the value to the range from 0 to the bar's maximum; the other four
     * setters behave the same way.
     */
    public void setProgressLoadEmg(int progress){
        bar1.setIndeterminate(false);
        bar1.setProgress(progress);
    }
    public void setProgressLoadImu(int progress){
        bar2.setIndeterminate(false);
        bar2.setProgress(progress);
    }
    public void setProgressCalcRms(int progress){
        bar3.setIndeterminate(false);
        bar3.setProgress(progress);
    }
    public void setProgressCalcFft(int progress){
        bar4.setIndeterminate(false);
        bar4.setProgress(progress);
    }
    public void setProgressCalcAngle(int progress){
        bar5.setIndeterminate(false);
        bar5.setProgress(progress);
    }
}
