/*
 * Shows one of two asset pages of theme contents in a WebView, chosen by GrecaA.IsCorrect(), and
 * lets its scripts open task lists through the AndroidFunction bridge. Web history survives
 * recreation through saved state, and the back key walks that history before leaving. The action
 * bar is hidden in landscape, and its title is resized to suit the orientation. The menu marks a
 * category stored in "fileSettings"; onCreateOptionsMenu loads those preferences, so it must run
 * before any item is marked.
 */
package com.garronor.exambookandroid.ui.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.GrecaA;

public class TaskFragment extends Fragment {

    private WebView webView;
    private TextView textView;
    /**
     * mSettings is assigned only in onCreateOptionsMenu, and changeMenuItem writes through it, so
     * it stays null until the menu is built.
     */
    private SharedPreferences mSettings; private String categoryName;
    private String url; private Button btnSettings;

    /**
     * Picks the asset page before any view exists, so that onCreateView can load it; the limited
     * page is used while GrecaA.IsCorrect() is false.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (!GrecaA.IsCorrect()) url = "file:///android_asset/PDD/contentsThemesLimited.htm";
        else url = "file:///android_asset/PDD/contentsThemesFull.htm";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_task, container, false);

        textView = root.findViewById(R.id.textViewTask);
        webView = root.findViewById(R.id.webViewTask);

        // Both paths install the client and JavaScript bridge; a fresh start loads the page, a
        // restore brings back the "webViewState" history.
        if (savedInstanceState != null) {
            setProperties();
            webView.restoreState(savedInstanceState.getBundle("webViewState"));
        } else{
        setProperties();
        webView.loadUrl(url);}
        // The first Init gets the opposite orientation. The last call, with the real orientation,
        // sets the state that stays.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) Init(Configuration.ORIENTATION_LANDSCAPE);
        else Init(Configuration.ORIENTATION_PORTRAIT);
        Init(orientation);

        return root;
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
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Page scripts reach getHref as AndroidFunction.getHref(...); the bridge holds this
        // fragment's context and activity so it can start the task list.
        webView.addJavascriptInterface(new JavaScriptInterface(getContext(), getActivity()), "AndroidFunction");
        webView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every non-down event is consumed, including the key-up of other keys, so the
                // back action fires once per press.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back first walks the page history; when none is left, the activity handles
                    // back as usual.
                    if (webView.canGoBack()) webView.goBack();
                    else getActivity().onBackPressed();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returning true from shouldOverrideUrlLoading tells WebView the request is handled, so links
     * clicked in the page do not navigate this view.
     */
    private class WebViewer extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            super.shouldOverrideUrlLoading(view, request);
            return true;
        }
    }

    /**
     * Landscape hides the action bar and gives the title a 1.5x span, while portrait shows it with
     * 1.2x; setting the plain resource string first means only one span is on the title at a time.
     */
    private void Init(int orientation){
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        else ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar(); // получаем экшнбар
        String str = getResources().getString(R.string.head_task);
        actionbar.setTitle(str);
        SpannableString s = new SpannableString(actionbar.getTitle().toString());
        final int len = s.length();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) s.setSpan(new RelativeSizeSpan(1.5f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else s.setSpan(new RelativeSizeSpan(1.2f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionbar.setTitle(s);
    }

    /**
     * Re-applies bar visibility and title size when the fragment sees an orientation change
     * without being recreated.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) { //при повороте
        super.onConfigurationChanged(newConfig);
        Init(newConfig.orientation);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Кнопки видны везде
        for(int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(true);
        // Отметка категории, сохранённой в настройках
        mSettings = getActivity().getSharedPreferences("fileSettings", Context.MODE_PRIVATE);
        // An empty default means no category has been saved yet, so the menu_main_categoryAB item
        // is marked and saved instead.
        categoryName=mSettings.getString("categoryName","");
        // If the saved name matches no item title, nothing is checked and the prompt text stays as
        // it was.
        if(!categoryName.isEmpty()){
            for(int i=0;i<menu.size();i++){
                MenuItem item=menu.getItem(i);
                if(item.getTitle().toString().equals(categoryName)){
                    changeMenuItem(item); break; //отметка кнопки
                }
            }
        }else
            changeMenuItem(menu.findItem(R.id.menu_main_categoryAB));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            changeMenuItem(item);
        }catch (Exception ignored){ }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the item, shows its title in the prompt and commits it synchronously under
     * "categoryName", the key onCreateOptionsMenu reads on the next menu build.
     */
    private void changeMenuItem(MenuItem item) {
        item.setChecked(true); //отметка кнопки
        categoryName = item.getTitle().toString();
        textView.setText("Выбрано \"" + categoryName + "\"\nКакую выберите тему?");
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString("categoryName",categoryName);
        editor.commit();
    }

    /**
     * Init may have hidden the bar in landscape; showing it here keeps the next screen from
     * inheriting a hidden bar.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

}
