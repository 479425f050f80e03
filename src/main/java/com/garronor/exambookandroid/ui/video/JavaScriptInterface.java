/*
 * Lets page scripts open the video screen: getHref puts the script's href string in an Intent
 * extra and starts VideoListActivity from the held activity.
 */
package com.garronor.exambookandroid.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    Context mContext;
    Activity mActivity;

    public JavaScriptInterface(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    @JavascriptInterface
    public void getHref(String hrefStr) {
        Intent intent = new Intent(mContext, VideoListActivity.class);
        // VideoListActivity reads this same key and splits the string on "&".
        intent.putExtra("text", hrefStr); // текст — ссылка href
        mActivity.startActivity(intent);
    }
}
