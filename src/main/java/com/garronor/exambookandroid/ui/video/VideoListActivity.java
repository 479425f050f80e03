package com.garronor.exambookandroid.ui.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garronor.exambookandroid.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoListActivity extends AppCompatActivity {

    FrameLayout frameLayoutVideo;
    String contentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        String videoURL;
        Intent intent = getIntent();
        // Expects "<word> <number...>&<caption>". The first part needs a space and a digit run,
        // and a part after '&' must exist, or substring, group() or params[1] throws.
        String title = intent.getStringExtra("text"); // получаем текст — ссылку href

        //1. Готовим Ссылку на URI-файл
        String params[] = title.split("&"); //разделяем и получаем ссылку на html url-content
        //сам файл контента будем получать из строки названия. так проще и понятнее
        String str = params[0].substring(params[0].indexOf(' ')).trim(); // Lesson NN
        Pattern pattern = Pattern.compile("\\d+"); // выражение для поиска чисел в строке
        Matcher matcher = pattern.matcher(str); //поиск
        matcher.find(); // нашли
        // Only the first digit run is taken. For example "Lesson 12&Road signs" gives lessonNumber
        // "12", the URL ending in lesson12.mp4 and the message "Видео 12:  Road signs.".
        String lessonNumber = matcher.group(); // достаем номер темы из строки
        videoURL = "https://media.example/pdd/MyContent/Lessons/lesson" + lessonNumber +".mp4";

        //2. Готовим ActionBar
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true); // Enable support for the Action Bar Overview button
        String title2 = String.format("    Видео %s", lessonNumber);
        actionBar.setTitle(title2);
        //Устанавливаем величину шрифта в зависимости от ориентации экрана
        String str2= actionBar.getTitle().toString();
        SpannableString s = new SpannableString(str2);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) s.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else  s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Whole title is scaled 1.5x in landscape and 1.2x otherwise, as in VideoFragment.
        actionBar.setTitle(s);
        //3. Подготавливаем всплывающее сообщение
        contentName = String.format("Видео %s:  ", lessonNumber) + params[1] + ".";

        //4. Проигрываем видео.
        final VideoView videoView = findViewById(R.id.videoView);
        Uri uri = Uri.parse(videoURL);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.setKeepScreenOn(true);

        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);

        //5. Показываем progressBar до загрузки видеоконтента
        frameLayoutVideo = findViewById(R.id.frameLayoutVideo);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // The loading layout stays visible until the player is prepared. Landscape and
                // full screen are applied only then.
                frameLayoutVideo.setVisibility(View.GONE);
                //устанавливаем landscape ориентацию и только после load видеоконтента
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                Init();
                videoView.start();
            }
        });
        //6. Ставим touch listener для появления layout c contentName
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewContentClick(v);
                // Returning false leaves the touch to VideoView, so its MediaController still
                // appears along with the caption.
                return false;
            }
        });
        //*) Ставим listener для завершения Activity по окончании воспроизведения видеофайла
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The screen closes by itself when playback ends.
                finish();
            }
        });
    }

    private void Init()
    {
        //Убираем ActionBar
        this.getSupportActionBar().hide();
        //Делаем  активити во весь экран
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void ViewContentClick(View view)
    {
        //показываем на 1.5 сек содержание просматриваемого видео
        final Snackbar snackbar = Snackbar.make(view, null, Snackbar.LENGTH_SHORT);
        // The cast needs the snackbar's parent to use FrameLayout.LayoutParams. The snackbar is
        // moved to the top centre.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackbar.getView().getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        snackbar.getView().setLayoutParams(params);
        //Задаем параметры снэкбара
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        // Text goes on the inner TextView because the snackbar was made with null text.
        textView.setText(contentName);
        textView.setGravity( Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.argb(255, 255, 255, 200));
        textView.getPaint().setFakeBoldText(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        //Показываем содержание
        snackbar.show();
    }
}
