/*
 * Maps a menu entry text passed from page script to one of the registration activities and starts
 * that activity from the stored activity.
 */
package com.garronor.exambookandroid.ui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    Context mContext;
    Activity mActivity;

    JavaScriptInterface(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    @JavascriptInterface
    public void getHref(String s) {
        // Takes the text after the first space, up to the first dot, as the number: "Item 2.
        // Coupon" gives 2, which opens RegistrationCouponActivity. Text with no space or no dot
        // throws StringIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        s = s.substring(s.indexOf(' ')).trim();
        int methodNumber = Integer.parseInt(s.substring(0, s.indexOf('.')));
        Intent intent = null;

        switch (methodNumber) {
            case 0:
                intent = new Intent(mContext, RegistrationCheckActivity.class);
                break;
            case 1:
                intent = new Intent(mContext, RegistrationCardActivity.class);
                break;
            case 2:
                intent = new Intent(mContext, RegistrationCouponActivity.class);
                break;
            case 3:
                intent = new Intent(mContext, RegistrationSmsActivity.class);
                break;
            case 4:
                intent = new Intent(mContext, RegistrationWebActivity.class);
                break;
        }

        mActivity.startActivity(intent);
    }
}
