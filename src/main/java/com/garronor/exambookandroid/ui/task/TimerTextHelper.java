/*
 * Shows a running m:ss clock in a TextView by reposting itself on a Handler every 500 ms while
 * elapsedTime is -1. Stop freezes the clock, Start resumes from the frozen time, and Restart
 * returns to 0:00.
 */
package com.garronor.exambookandroid.ui.task;

import android.os.Handler;
import android.widget.TextView;

public class TimerTextHelper implements Runnable { //класс запуска таймера
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so create this
     * helper on the UI thread that owns textView.
     */
    private final TextView textView; private final Handler handler = new Handler();
    private volatile long startTime; private boolean mTimerRunning; private volatile long elapsedTime;

    public TimerTextHelper(TextView textView){
        this.textView = textView; mTimerRunning=false;
    }

    @Override
    public void run() {
        // After 125000 ms this shows 2:05.
        long totalSeconds = (System.currentTimeMillis() - startTime)/ 1000 ;
        int minutes = (int) (totalSeconds)/60;
        int seconds = (int) (totalSeconds % 60) ;
        textView.setText(String.format ("%d:%02d", minutes, seconds));
        if (elapsedTime == -1) handler.postDelayed(this, 500); // Native way to run a task periodically
    }

    public void Start(){
        if (mTimerRunning){
            elapsedTime = System.currentTimeMillis() - startTime; handler.removeCallbacks(this);
        }
        // Backdating startTime by the stored elapsedTime resumes the count, and elapsedTime then
        // becomes -1 to mark the clock as running.
        startTime = System.currentTimeMillis(); startTime=startTime-elapsedTime; elapsedTime = -1;
        handler.post(this);
        mTimerRunning=true;
    }

    /**
     * Only a running clock counts time, so a second Stop keeps the time of the first.
     */
    public void Stop(){
        if (mTimerRunning) elapsedTime = System.currentTimeMillis() - startTime;
        handler.removeCallbacks(this);
        mTimerRunning=false;
    }

    public void Restart(){
        handler.removeCallbacks(this); mTimerRunning=true; startTime = System.currentTimeMillis(); elapsedTime = -1; handler.post(this);
    }
}
