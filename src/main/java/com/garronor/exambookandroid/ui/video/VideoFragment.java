package com.garronor.exambookandroid.ui.video;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garronor.exambookandroid.R;

public class VideoFragment extends Fragment {

    private String url;
    private String categoryName;
    private TextView textView;
    private WebView webView;
    private SharedPreferences mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        url = "file:///android_asset/PDD/contentLessons.htm";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        textView = view.findViewById(R.id.textViewVideo);
        webView = view.findViewById(R.id.webViewVideo);

        // With saved state, the page history is restored from the "webViewState" bundle instead of
        // reloading the start page. setProperties runs on both paths.
        if (savedInstanceState != null)
        {
            setProperties();
            webView.restoreState(savedInstanceState.getBundle("webViewState"));
        }
        else
        {
            setProperties();
            webView.loadUrl(url);
        }
        // Applies ActionBar visibility and title size for the current orientation each time the
        // view is created.
        Init(getResources().getConfiguration().orientation);

        return view;
    }

    // Keeps the page and its back history under the key that onCreateView restores from.
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundleWebView = new Bundle();
        webView.saveState(bundleWebView);
        outState.putBundle("webViewState", bundleWebView);
    }

    public void setProperties(){
        webView.setWebViewClient(new WebViewer());
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Page scripts reach JavaScriptInterface under the name "AndroidFunction", which works
        // only because JavaScript is enabled above.
        webView.addJavascriptInterface(new JavaScriptInterface(getContext(), getActivity()), "AndroidFunction");
        //Нажатие кнопки BACK
        webView.setOnKeyListener(new View.OnKeyListener() {
            // At the first page BACK goes to the host activity.
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                //Если нажата кнопка Назад при открытом Webview, то переходим вверх иерархии страниц webview
                if(event.getAction() != KeyEvent.ACTION_DOWN) {
                    // Every non-DOWN event for any key is consumed here, so only the DOWN of BACK
                    // navigates, once per press.
                    return true;
                }

                //Переход на "Назад" только по нажатию BACK. KEYCODE_BACK - его клавиатурный код
                if( keyCode == KeyEvent.KEYCODE_BACK){
                    //Если возможно "Назад" – переходим вверх
                    if(webView.canGoBack())
                        webView.goBack();
                    else
                        getActivity().onBackPressed();
                    return true;
                }
                // Если не нажата BACK – действий не делаем. Системная обработка кнопок будет включена.
                return false;
            }
        });
    }

    private void Init(int orientation)
    {
        //Убираем заголовок ActionBar в landscape-ориентации
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        } else {
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        }

        //Устанавливаем имя в ActionBar
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        String title = getResources().getString(R.string.head_video);
        actionBar.setTitle(title);
        //Устанавливаем величину шрифта в зависимости от ориентации экрана
        String str = actionBar.getTitle().toString();
        SpannableString s = new SpannableString(str);
        // Scales the whole title, 1.5x in landscape and 1.2x otherwise. The text is read back from
        // the ActionBar, so the span covers exactly what is shown.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) s.setSpan(new RelativeSizeSpan(1.5f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else  s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the ActionBar setup when the orientation changes without the fragment being
        // recreated.
        Init(newConfig.orientation);
    }

    private class WebViewer extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // For requests that come through this overload, returning true keeps the WebView from
            // loading the URL itself.
            super.shouldOverrideUrlLoading(view, request);
            return true;
        }
    }

}
