/*
 * Sets an activity's status bar colour and switches its dark-icon (light status bar) flag. Below
 * Lollipop nothing changes. From Lollipop up to M only the colour changes, because the light flag
 * exists only from M.
 */
package com.talnetor.examinationtreasure.common;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.Window;

public class StatusBarColorTool {

    public static void setLightMode(Activity activity, @ColorInt int color, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar bit is set or cleared; every other visibility flag is kept
            // as it was.
            decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
