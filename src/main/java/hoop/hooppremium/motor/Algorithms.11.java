package hoop.hooppremium.motor;

import android.content.Context;
import android.util.Log;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.Calculus;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;

public class Algorithms extends SoundFeedbackActivity {

    private Context context;

    /**
     * Per-instance times of the last counted movement per side; 0 means none yet.
     */
    private double lastLeftTs = 0;
    private double lastRightTs = 0;

    /**
     * Counter state machine: INIT goes to HALF_R on signal 0, HALF_R goes to MOVE_R on 1 and
     * counts a movement, MOVE_R goes back to HALF_R on 0 and counts a wrong movement on the other
     * side. Returns true only when a movement was counted.
     */
    private boolean evalCounterExercise(int resultSlow_WindowLRSignal, boolean bUnplausible) {
        boolean bFeedback = false;
        boolean bParity = bUnplausible;

        if (!Constants.Algorithms.hasNext){
            bParity = !bParity; //linke Seite: Flag invertiert
        }

        Log.e("arm", Boolean.toString(bParity));

        // With the parity flag set, only the arm hint is shown; the state stays unchanged and
        // false is returned.
        if(bParity){
            if(Constants.Algorithms.hasNext){
                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_only_move_right_arm);
            }
            else{
                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_only_move_left_arm);
            }
            return bFeedback;
        }

        switch (Constants.Algorithms.exercise_counter_state){
            case INIT:
                if(resultSlow_WindowLRSignal == 0){
                    Constants.Algorithms.exercise_counter_state = Constants.Algorithms.States_Counter_Exercise.HALF_R;
                    if(Constants.Algorithms.hasNext){
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.counter_rightmovement);
                    }
                    else{
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.counter_leftmovement);
                    }
                }
                break;
            case HALF_R:
                if(resultSlow_WindowLRSignal == 1){
                    double goal;
                    long currentTime;
                    if(Constants.Algorithms.hasNext){
                        Constants.Algorithms.countOfMovementsR++;
                        currentTime = System.currentTimeMillis();
                        // A timestamp of 0 means no earlier movement, so the first one only stores
                        // the time; later ones add the interval in milliseconds.
                        if(lastRightTs != 0){
                            goal = currentTime - lastRightTs;
                            Constants.Statistics.rightBPM.add(goal);
                        }

                        lastRightTs = currentTime;

                        Constants.Algorithms.textView_time_feedback = Integer.toString(Constants.Algorithms.countOfMovementsR);
                        Log.e("Right counter: ", Integer.toString(Constants.Algorithms.countOfMovementsR));


                    }else{
                        Constants.Algorithms.countOfMovementsL++;
                        currentTime = System.currentTimeMillis();
                        if(lastLeftTs != 0){
                            goal = currentTime - lastLeftTs;
                            Constants.Statistics.leftBPM.add(goal);
                        }

                        lastLeftTs = currentTime;

                        Constants.Algorithms.textView_time_feedback = Integer.toString(Constants.Algorithms.countOfMovementsL);
                        Log.e("Left counter: ", Integer.toString(Constants.Algorithms.countOfMovementsL));
                    }
                    Constants.Algorithms.exercise_counter_state = Constants.Algorithms.States_Counter_Exercise.MOVE_R;
                    bFeedback = true;
                    if(Constants.Algorithms.hasNext){
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.rightmovement);
                    }
                    else {
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.leftmovement);
                    }
                }
                break;
            case MOVE_R:
                if(resultSlow_WindowLRSignal == 0){
                    Constants.Algorithms.exercise_counter_state = Constants.Algorithms.States_Counter_Exercise.HALF_R;
                    if(Constants.Algorithms.hasNext){
                        double goal;
                        long currentTime;
                        // On the right side a falling signal in MOVE_R counts as a left wrong
                        // movement and records a left interval.
                        Constants.Statistics.nLeftWrongMovementCounter++;
                        currentTime = System.currentTimeMillis();
                        if(lastLeftTs != 0){
                            goal = currentTime - lastLeftTs;
                            Constants.Statistics.leftBPM.add(goal);
                        }

                        lastLeftTs = currentTime;

                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_only_move_right_arm);
                    }
                    else {
                        double goal;
                        long currentTime;
                        Constants.Statistics.nRightWrongMovementCounter++;
                        currentTime = System.currentTimeMillis();
                        if(lastRightTs != 0){
                            goal = currentTime - lastRightTs;
                            Constants.Statistics.rightBPM.add(goal);
                        }

                        lastRightTs = currentTime;

                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_only_move_left_arm);
                    }
                }
                break;
        }
        return bFeedback;
    }

    public int[] rasGaitTraining(ArrayList<Float> rasdiffWindow, ArrayList<Float> lowPassBlackHanded) {

        int[] dayPeaks_all = new int[0];
        int d2;
        double npeak;
        float fHz = 200; //[Hz]
        int[] d2peak;
        int iWinsize = 10;
        // Filter length is round(200 * 10 / 100) = 20 samples.
        int winlength_SAVGOL = Math.round(fHz * (float) iWinsize / 100); //Filterlaenge (Moving Average)
        // Minimum peak spacing in samples is half a beat period at 200 Hz, e.g. bpm 60 gives
        // round(200 * 60 / 120) = 100 samples.
        int iminPeakDistance = (int) Math.round(fHz * 60.0 / (Constants.SensorInfo.bpm * 2.0)); //Minimum peak separation in samples

        // Empty input returns an empty peak array.
        if(lowPassBlackHanded.size() < 1){
            return dayPeaks_all;
        }

        //ARRAYCONVERT
        float[] lowPass_running_RAS_allday_2 = new float[lowPassBlackHanded.size()];

        float[] rasdiff_runningavg_allday_2T = new float[lowPassBlackHanded.size()];
        float[] rasdiff_runningavg_allday_2Tmax = new float[lowPassBlackHanded.size()];

        // rasdiffWindow needs at least as many entries as lowPassBlackHanded.
        for (int p = 0; p < lowPassBlackHanded.size(); p++) {
            lowPass_running_RAS_allday_2[p] = (float) lowPassBlackHanded.get(p);
            rasdiff_runningavg_allday_2T[p] = (float) rasdiffWindow.get(p);
        }

        float N = (float) winlength_SAVGOL;

        float[] positive = new float[1];
        positive[0] = 1;
        float[] b = new float[winlength_SAVGOL];
        float c = 1F / N;

        // Each of the N taps is 1/N, e.g. 20 taps of 0.05, so the moving average keeps the signal
        // level.
        for (int x = 0; x < N; x++) b[x] = c;

        float max_rasdiff_m5 = Calculus.getMaxValue(lowPass_running_RAS_allday_2);

        for (d2 = 0; d2 < lowPass_running_RAS_allday_2.length; d2++) {
            // Dividing by the maximum makes the 0.5 threshold for findpeaks relative to the
            // largest sample.
            lowPass_running_RAS_allday_2[d2] = lowPass_running_RAS_allday_2[d2] / max_rasdiff_m5;
            // The time axis is shifted so its first value is 0 and scaled by 0.005, which is
            // 1/fHz.
            rasdiff_runningavg_allday_2Tmax[d2] = rasdiff_runningavg_allday_2T[d2] - rasdiff_runningavg_allday_2T[0]; //DC 0
            rasdiff_runningavg_allday_2Tmax[d2] = rasdiff_runningavg_allday_2Tmax[d2] * 0.005F;

        }

        // Window count is the last time value over 10, plus 0.5, rounded, e.g. 25 gives round(3.0)
        // = 3; a last value of 0 still gives one window.
        npeak = Math.round(rasdiff_runningavg_allday_2Tmax[rasdiff_runningavg_allday_2Tmax.length - 1] / iWinsize + 0.5);

        int iNpeak_st = 0; //Start
        int iNpeak_end; //Ende
        int iLength;
        float[] rasdiff_runningavg_allday_2STREAM;

        for (int per = 0; per < npeak; per++) {

            if (per == npeak - 1) {
                iNpeak_end = rasdiff_runningavg_allday_2Tmax.length - 1;
                iLength = iNpeak_end - iNpeak_st;
                rasdiff_runningavg_allday_2STREAM = new float[iLength];
                rasdiff_runningavg_allday_2STREAM = Calculus.arraySubCopy(lowPass_running_RAS_allday_2, iNpeak_st, iLength);
            } else {

                // Inner windows end at the sample whose time value is closest to 10 * (per + 1),
                // extended by 20 samples when the signal is long enough.
                iNpeak_end = Calculus.getCloseIndex(rasdiff_runningavg_allday_2Tmax, iWinsize * (per + 1));
                if ((iNpeak_end + 20) < lowPass_running_RAS_allday_2.length) {
                    iLength = iNpeak_end + 20 - iNpeak_st;
                    rasdiff_runningavg_allday_2STREAM = new float[iLength];
                    rasdiff_runningavg_allday_2STREAM = Calculus.arraySubCopy(lowPass_running_RAS_allday_2, iNpeak_st, iLength);
                } else {
                    iLength = (rasdiff_runningavg_allday_2Tmax.length - 1) - iNpeak_st;
                    rasdiff_runningavg_allday_2STREAM = new float[iLength];
                    rasdiff_runningavg_allday_2STREAM = Calculus.arraySubCopy(lowPass_running_RAS_allday_2, iNpeak_st, rasdiff_runningavg_allday_2Tmax.length - 1 - iNpeak_st);
                }
            }

            float[] dayPeaks_streamED = rasdiff_runningavg_allday_2STREAM; //relevante Samples fuer lfd. Winsize
            dayPeaks_streamED = Calculus.filtfilt(dayPeaks_streamED, positive, b);
            d2peak = Calculus.findpeaks(dayPeaks_streamED, 0.5); //Peaks


            // findpeaks works on the window alone, so its indices are shifted by the window start
            // to index the whole signal.
            for (d2 = 0; d2 < d2peak.length; d2++) {
                d2peak[d2] = d2peak[d2] + iNpeak_st; //Rueckrechnung Index//InZeitbereich+vorh_Peaks
            }
            if (dayPeaks_all.length < 1) {
                dayPeaks_all = d2peak;

            } else if (d2peak.length >= 1) {
                dayPeaks_all = Calculus.arrayConcatenate(dayPeaks_all, d2peak);
            }
            //naechstes Fenster ueberlappt um 20 Samples
            iNpeak_end = iNpeak_end - 20;
            // The next window starts 20 samples before this one ended, so a peak near a border can
            // be found twice; the sort and distance pass below collapse such pairs.
            if (iNpeak_end >= 0 && iNpeak_end < lowPass_running_RAS_allday_2.length) iNpeak_st = iNpeak_end;
            else if (iNpeak_end < lowPass_running_RAS_allday_2.length) iNpeak_st = 0;
        }

        // The spacing check compares neighbours only, so peaks from the overlapping windows must
        // be in ascending order first.
        Arrays.sort(dayPeaks_all);

        //zu nahe beieinander liegende Peaks entfernen
        for (d2 = 1; d2 < (dayPeaks_all.length - 1); ) {
            // Arrays with fewer than three peaks skip this pass; the outer loop ends after an
            // inner pass in which every gap exceeded iminPeakDistance.
            boolean bMinPeakDistance = true;

            for (int i2 = d2; i2 < dayPeaks_all.length; i2++) {
                if (Math.abs(dayPeaks_all[i2 - 1] - dayPeaks_all[i2]) > iminPeakDistance) {
                    bMinPeakDistance = true;
                    d2 = i2;
                } else {
                    // A gap that is too small rebuilds the array around position i2 and restarts
                    // the scan from there.
                    bMinPeakDistance = false;
                    int[] dayPeaks_A;
                    int[] dayPeaks_B;
                    dayPeaks_A = Calculus.arraySubCopy(dayPeaks_all, 0, i2 - 1);
                    dayPeaks_B = Calculus.arraySubCopy(dayPeaks_all, i2 + 1, dayPeaks_all.length - (i2 + 1) - 1);
                    dayPeaks_all = Calculus.arrayConcatenate(dayPeaks_A, dayPeaks_B);
                    d2 = i2;
                    break;
                }
            }

            if (bMinPeakDistance) {
                break;
            }
        }
        return dayPeaks_all;
    }

    /**
     * invertiert das Vorzeichen der Achsendaten.
     *
     * @param ras (RAS)
     * @return (RAS ~a2dt)
     */
    public ArrayList<Float> arrayInverseAxisData(ArrayList<Float> ras) {

        ArrayList<Float> a2dt = new ArrayList<>();

        // Builds a new list, so the input stays unchanged; an empty list gives an empty result.
        for (int x = 0; x < ras.size(); x++) {
            a2dt.add((ras.get(x)) * (-1));
        }
        return a2dt;
    } //end arrayInverseAxisData

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
