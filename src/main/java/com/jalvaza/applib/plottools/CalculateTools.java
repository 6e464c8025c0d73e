/*
 * Computes windowed statistics from a two-row array whose row 0 holds ascending sample times and
 * row 1 the sample values. calculateRms slides a window across the data by time. It finds each
 * window's start, end and midpoint sample, and returns midpoint times with RMS values, preceded by
 * growing-window RMS values for the first half window. calculateFft slides a window by sample
 * count. Where a window's peak-to-peak range exceeds 300, it passes a copy to calculateFftMedian,
 * which returns the spectrum bin that splits the summed amplitude in half. Both public methods
 * return null when there are fewer samples than one window.
 */
package com.jalvaza.applib.plottools;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

public class CalculateTools {

    //
    // Calculate RMS
    //
    public static double[][] calculateRms(double [][] rawData, int rmsStep, int rmsWindow){
        double [][] rms = null;
        int i,j;
        if(rawData[0].length < rmsWindow){
            rms = null;
        }else{
            // Example: 1000 samples, rmsStep 50 and rmsWindow 200 give floor(20 - 4) = 16 periods;
            // a length equal to the window gives 0 periods, so only the half-window prefix is
            // returned.
            int numberOfRmsPeriods = (int)Math.floor(((double)rawData[0].length / (double)rmsStep) - ((double)rmsWindow / rmsStep));
            double []timeStartPeriod = new double[numberOfRmsPeriods];
            double []timeEndPeriod = new double[numberOfRmsPeriods];
            double []timeMidPeriod = new double[numberOfRmsPeriods];
            for(i = 0; i < numberOfRmsPeriods; i++){
                // Period i spans i*rmsStep to i*rmsStep + rmsWindow, scaled by 0.001 to match the
                // time row; with step 50 and window 200, period 2 runs from 0.1 to 0.3 with
                // midpoint 0.2.
                timeStartPeriod[i] = (double)i * rmsStep * 0.001;
                timeEndPeriod[i] = ((double)i * rmsStep + rmsWindow) * 0.001;
                timeMidPeriod[i] = ((double)i * rmsStep + rmsWindow * 0.5) * 0.001;
            }
            int indiceStart[] = new int[numberOfRmsPeriods];
            int indiceEnd[] = new int[numberOfRmsPeriods];
            int indiceMid[] = new int[numberOfRmsPeriods];

            //
            // Find start for each RMS period in time array
            //
            int ctrStart = 0;
            int prevStart = 0;
            // Each search resumes at the previous match, relying on ascending times, and takes the
            // first sample at or after the target. If no sample reaches a target, that index keeps
            // its default 0, and later targets are not reached either.
            for(i = 0; i < numberOfRmsPeriods; i++){
                for(j = prevStart; j < rawData[0].length; j++){
                    if(rawData[0][j] >= timeStartPeriod[ctrStart]){
                        indiceStart[ctrStart] = j;
                        ctrStart++;
                        prevStart = j;
                        break;
                    }
                }
            }

            //
            // Find end for each RMS period in time array
            //
            int ctrEnd = 0;
            int prevEnd = 0;
            // Same forward search against end times; an end index left at 0 makes that period's
            // sum loop empty, so its RMS comes out 0.
            for(i = 0; i < numberOfRmsPeriods; i++){
                for(j = prevEnd; j < rawData[0].length; j++){
                    if(rawData[0][j] >= timeEndPeriod[ctrEnd]){
                        indiceEnd[ctrEnd] = j;
                        ctrEnd++;
                        prevEnd = j;
                        break;
                    }
                }
            }

            //
            // Find mid for each RMS period in time array
            //
            int ctrMid = 0;
            int prevMid = 0;
            for(i = 0; i < numberOfRmsPeriods; i++){
                for(j = prevMid; j < rawData[0].length; j++){
                    if(rawData[0][j] >= timeMidPeriod[ctrMid]){
                        indiceMid[ctrMid] = j;
                        ctrMid++;
                        prevMid = j;
                        break;
                    }
                }
            }

            //
            // Perform RMS calculations
            //
            rms = new double[2][numberOfRmsPeriods];
            for(i = 0; i < numberOfRmsPeriods; i++){
                rms[0][i] = rawData[0][indiceMid[i]];
                // The end index is exclusive. The sum is divided by rmsWindow rather than by the
                // count of summed samples, so the two agree when one sample falls in each 0.001 of
                // time.
                for(j = indiceStart[i]; j < indiceEnd[i]; j++){
                    rms[1][i] += (rawData[1][j] * rawData[1][j]);
                }
                rms[1][i] = rms[1][i] / rmsWindow;
                rms[1][i] = Math.sqrt(rms[1][i]);
            }
        }

        double [][] resultRms;
        if(rms != null){
            // Output length is half a window plus the period count; with window 200 and 16 periods
            // that is 100 + 16 = 116 entries.
            resultRms = new double[2][ (int)Math.round(0.5 * rmsWindow) + rms[1].length];
            // Entry i of the prefix averages the squares of samples 0 to i + half - 1, and j ends
            // at that count. With half 100, entry 0 covers 100 samples and entry 99 covers 199.
            // Its time is i / 1000.
            for(i = 0; i < (int)Math.round(0.5 * rmsWindow); i++){
                resultRms[0][i] = i / 1000.0;
                for(j = 0; j < i + (int)Math.round(0.5 * rmsWindow); j++){
                    resultRms[1][i] += (rawData[1][j] * rawData[1][j]);
                }
                resultRms[1][i] = resultRms[1][i] / j;
                resultRms[1][i] = Math.sqrt(resultRms[1][i]);
            }
            // The remaining entries are the per-period results shifted right by half a window.
            for(i = (int)Math.round(0.5 * rmsWindow); i < rms[1].length + (int)Math.round(0.5 * rmsWindow); i++){
                resultRms[0][i] = rms[0][i - (int)Math.round(0.5 * rmsWindow)];
                resultRms[1][i] = rms[1][i - (int)Math.round(0.5 * rmsWindow)];
            }
        }else{
            resultRms = null;
        }

        //
        // Return RMS
        //
        return resultRms;
    }

    //
    // Calculate FFT median for each window of the EMG data
    //
    public static double[][] calculateFft(double [][] rawData, int fftStep, int fftWindow){
        double fftData[][] = null;
        int i,j;

        if(rawData[0].length < fftWindow){
            fftData = null;
        }else{
            // Each term is divided as an integer: 5000 samples, step 256 and window 1024 give 19 -
            // 4 = 15 windows.
            fftData = new double[2][rawData[1].length / fftStep - fftWindow / fftStep];
            double calculateData[];
            for(i = 0; i < fftData[1].length; i++){
                calculateData = new double[fftWindow];
                double []emgAmplitude = new double[2];
                emgAmplitude[0] = Double.MAX_VALUE;
                emgAmplitude[1] = -Double.MAX_VALUE;
                for(j = i * fftStep; j < i * fftStep + fftWindow; j++){
                    calculateData[j - i * fftStep] = rawData[1][j];
                    if(rawData[1][j] < emgAmplitude[0]){
                        emgAmplitude[0] = rawData[1][j];
                    }
                    if(rawData[1][j] > emgAmplitude[1]){
                        emgAmplitude[1] = rawData[1][j];
                    }
                }

                // Windows with a peak-to-peak range of 300 or less get median 0 without an FFT.
                // Either way the time stamp is the window's end, (i*step + window) / 1000, e.g.
                // 1.28 for i 1, step 256 and window 1024.
                if(emgAmplitude[1] - emgAmplitude[0] > 300){
                    fftData[0][i] = (i * fftStep + fftWindow) / 1000.0;
                    fftData[1][i] = calculateFftMedian(calculateData);
                }else{
                    fftData[0][i] = (i * fftStep + fftWindow) / 1000.0;
                    fftData[1][i] = 0.0;
                }
            }
        }

        return fftData;
    }


    /**
     * Normalises the array in place, takes a full complex FFT and builds a 514-entry magnitude
     * list. A 1024-sample input fills it exactly: a leading 0, bins 1 to 511 at indices 1 to 511,
     * then zeros at 512 and 513. Shorter inputs leave the tail at 0.
     */
    private static double calculateFftMedian(double[] raw){
        int lengthFft = 514;
        int i,j;
        int fftWindow = raw.length;

        // max and min start at 0, so the range used for scaling always includes 0.
        double max = 0, min = 0;
        for(i = 0; i < raw.length; i++){
            if(raw[i] > max){
                max = raw[i];
            }
            if(raw[i] < min){
                min = raw[i];
            }
        }
        double diff = max - min;

        for(i = 0; i < fftWindow; i++){
            raw[i] = (raw[i] + min) / diff;
        }

        DoubleFFT_1D fftDo = new DoubleFFT_1D(raw.length);
        double [] fft = new double[raw.length * 2];
        System.arraycopy(raw, 0, fft, 0, raw.length);
        // realForwardFull writes the spectrum as interleaved real and imaginary parts, bin k at
        // indices 2k and 2k + 1, which is why the buffer is twice the input length.
        fftDo.realForwardFull(fft);
        double [] fftData = new double[lengthFft];
        int ctr = 0;
        int amplitude = 0;

        fftData[ctr] = 0;
        ctr++;
        for(i = 2; i < fftWindow; i += 2){
            // The magnitude is multiplied by 50 and truncated to an int.
            amplitude = (int)(50.0 * Math.sqrt(fft[i] * fft[i] + fft[i + 1] * fft[i + 1]));
            fftData[ctr] = amplitude;
            ctr++;
        }
        fftData[ctr] = 0;
        ctr++;
        fftData[ctr] = 0;
        ctr++;

        double areaUnderGraph = 0;
        for(j = 0; j < fftData.length; j++){
            areaUnderGraph += fftData[j];
        }
        double halfOfArea = areaUnderGraph * 0.5;

        double tempSum = 0;
        double fftMedian = 0;
        // The median is the first index whose running total exceeds half the total. Amplitudes 0,
        // 2, 4, 2 sum to 8, half is 4, and the running total of 6 at index 2 gives median 2. A
        // total of 0 never exceeds its half, so the result stays 0.
        for(j = 0; j < fftData.length; j++){
            tempSum += fftData[j];
            if(tempSum > halfOfArea){
                fftMedian = j;
                break;
            }
        }

        return fftMedian;
    }
}
