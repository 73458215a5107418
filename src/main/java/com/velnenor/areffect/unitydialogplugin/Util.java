/*
 * Static helpers for the dialog code: dp-to-pixel conversion, display size and string lookup by
 * resource name.
 */
package com.velnenor.areffect.unitydialogplugin;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.text.SpannedString;
import android.view.Display;
import android.view.WindowManager;

public class Util {

    public static int dpToPx(int dp, Context ctx) {
        if (ctx != null) {
            // The cast truncates toward zero: 15 dp at density 2.75 is 41.25 and becomes 41.
            // Without a context, a density of 1.5 is assumed.
            return (int)(dp*ctx.getResources().getDisplayMetrics().density);
        }
        else {
            return (int)((float)dp*1.5);
        }
    }
    
    public static Point getScreenSize(Context ctx) {
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize reports the usable display area, which can be smaller than the physical
        // resolution.
        disp.getSize(size);
        return size;
    }
    
    public static String getStringResource(String name, Context ctx) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        // An unknown name returns an empty string instead of throwing.
        if (id == 0) {
            return "";
        }
        // Keep the HTML form only when the text contains links
        String rval = Html.toHtml(new SpannedString(ctx.getResources().getText(id)));
        // getText keeps spans, so the HTML conversion is searched for a closing anchor tag;
        // without one, getString returns the plain text and drops other styling.
        if (rval.indexOf("</a>") == -1) {
            rval = ctx.getResources().getString(id);
        }
        return rval;
    }
}
