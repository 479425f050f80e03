/*
 * Bridge for page scripts: opens TaskListActivity with the tapped theme string as the "theme"
 * extra, but while GrecaA.IsCorrect() is false only themes numbered 3 or lower open.
 */
package com.garronor.exambookandroid.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.garronor.exambookandroid.ui.GrecaA;

public class JavaScriptInterface {

    Context mContext;
    Activity mActivity;

    JavaScriptInterface(Context context, Activity activity) {
        mContext = context; mActivity = activity;
    }

    @JavascriptInterface
    public void getHref(String theme) {
        Intent intent = new Intent(mContext, TaskListActivity.class);
        intent.putExtra("theme", theme);
        if (!GrecaA.IsCorrect()){
            String str = theme.substring(theme.indexOf(' ')).trim();
            // The number lies between the first space and the first dot, so "Theme 12. Signs"
            // yields 12 and nothing opens.
            int n = Integer.parseInt(str.substring(0, str.indexOf('.')));
            if(n<=3)
                mActivity.startActivity(intent);
        }
        else
            mActivity.startActivity(intent);
    }
}
