/*
 * Bridge for page scripts: opens ThemeListActivity with the tapped theme string as the "theme"
 * extra, but while GrecaA.IsCorrect() is false only themes numbered 3 or lower open.
 */
package com.garronor.exambookandroid.ui.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.garronor.exambookandroid.ui.GrecaA;

public class JavaScriptInterface {

    Context mContext; Activity mActivity;

    public JavaScriptInterface(Context context, Activity activity) {
        mContext = context; mActivity = activity;
    }

    @JavascriptInterface
    public void getHref(String strTheme) {
        Intent intent = new Intent(mContext, ThemeListActivity.class);
        intent.putExtra("theme", strTheme);
        if (!GrecaA.IsCorrect()){
            String str = strTheme.substring(strTheme.indexOf(' ')).trim();
            // The number is read between the first space and the first dot, so "Theme 4. Signs"
            // gives 4 and nothing starts.
            int n = Integer.parseInt(str.substring(0, str.indexOf('.')));
            if(n<=3)
                mActivity.startActivity(intent);
        }
        else mActivity.startActivity(intent);
    }
}
