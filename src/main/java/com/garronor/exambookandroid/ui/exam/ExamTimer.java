/*
 * Counts down from a number of minutes, writes the time left into a TextView as mm:ss every
 * second, and calls ICallback.callbackTimeFinish when the countdown ends. StartTimer, Pause,
 * PauseTimer and ResetTimer all work on mTimeLeftInMillis, which each tick updates and the next
 * StartTimer counts down from.
 */
package com.garronor.exambookandroid.ui.exam;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.Locale;

public class ExamTimer {

    private static final int COUNT_BASE_MINUTES = 20;

    private TextView textView;
    private long mTimeLeftInMillis;
    private static final long START_TIME_IN_MILLIS = COUNT_BASE_MINUTES * 60 * 1000;
    public CountDownTimer countTimer;
    private long totalTimer;
    private long periodTimer;

    ICallback callback;
    interface ICallback{
        void callbackTimeFinish();
    }

    public ExamTimer(ICallback callback, TextView textView){
        this.callback = callback;
        this.textView = textView;
        mTimeLeftInMillis = START_TIME_IN_MILLIS;
        periodTimer = START_TIME_IN_MILLIS;
        updateCountDownText();
    }

    public void StartTimer(){
        // The extra second makes the first tick show the full time: 1,200,000 ms becomes
        // 1,201,000, the first tick arrives just under that value, and it displays 20:00 rather
        // than 19:59.
        countTimer = new CountDownTimer(mTimeLeftInMillis + 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeftInMillis = millisUntilFinished;
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                callback.callbackTimeFinish();
            }
        }.start();

    }

    public void Pause(){
        if(countTimer != null){
            countTimer.cancel();
            // Removes the second that StartTimer adds back, so a resumed countdown continues from
            // the last value shown.
            mTimeLeftInMillis = mTimeLeftInMillis - 1000;
        }
    }

    public void PauseTimer(){

        if(countTimer != null){
            countTimer.cancel();
        }
        // Adds the time used in this period to a running total and shows that total: a 1,200,000
        // ms period with 900,000 ms left adds 300,000 ms, which displays as 05:01.
        totalTimer += periodTimer - mTimeLeftInMillis;
        mTimeLeftInMillis = totalTimer + 1000;
        updateCountDownText();
    }

    public void ResetTimer(int minutes){
        mTimeLeftInMillis = minutes * 60 * 1000;
        periodTimer = mTimeLeftInMillis;
        updateCountDownText();
        StartTimer();
    }

    private void updateCountDownText() {
        int minutes = (int) (mTimeLeftInMillis / 1000) / 60;
        int seconds = (int) (mTimeLeftInMillis / 1000) % 60;

        String timeLeftFormatted = String.format(Locale.getDefault(),
                "%02d:%02d", minutes, seconds);

        textView.setText(timeLeftFormatted);
    }

}
