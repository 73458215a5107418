/*
 * Shows a terms-acceptance panel from a layout over the host activity and lets a caller poll for
 * the outcome instead of waiting on callbacks. setActivity must come first; showDialog resets the
 * result to -1 and posts the inflation to the UI thread, where the layout sits in a full-window
 * FrameLayout on the decor view that fades in and then hides the content view's children after the
 * first. The layout must contain views tagged accept, decline, checkbox (a CheckBox) and
 * checkboxtext; accept or decline sets the result to 1 or 0 and fades the overlay out, restoring
 * those children.
 */
package com.velnenor.areffect.unitydialogplugin;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TermsDialog {
    
    private Activity mContext;
    private ViewGroup mParent;
    private View mPopup;
    /**
     * Poll value: -1 while pending or after a reset, 1 after accept, 0 after decline; it keeps
     * that value after closing until the next show or setActivity.
     */
    private int mResult = -1;
    
    public void setActivity(Activity ctx) {
        mContext = ctx;
        mResult = -1;
    }
    
    public void showDialog(final int resource) {
        // Reset on the calling thread before posting, so an earlier answer is not read while the
        // new dialog is still pending.
        mResult = -1;
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showDialogImpl(resource);
            }
        });
    }
    
    /**
     * As with showDialog(int), a poll right after this call returns -1.
     */
    public void showDialog(final String resourceName) {
        mResult = -1;
        mContext.runOnUiThread(new Runnable() {

            public void run() {
                // Resolved on the UI thread from the host package; an unknown name gives id 0.
                int resource = mContext.getResources().getIdentifier(resourceName, "layout", mContext.getPackageName());
                showDialogImpl(resource);
            }
        });
    }
    
    /**
     * Recursively gives each TextView holding URL spans a LinkMovementMethod, which makes those
     * links respond to taps; TextViews without links are left alone.
     */
    private void modifyURLSpan(ViewGroup parent) {
        for (int i=0; i<parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                TextView text = (TextView)child;
                if (text.getUrls().length > 0) {
                    text.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            else if (child instanceof ViewGroup) {
                modifyURLSpan((ViewGroup)child);
            }
        }
    }
    
    protected void showDialogImpl(int resource) {
        LayoutInflater inflater = mContext.getLayoutInflater();
        // A new container for each show, added to the decor view rather than the content view so
        // it covers everything, including what the fade-in listener hides.
        mParent = new FrameLayout(mContext);
        final ViewGroup decorView = (ViewGroup)mContext.getWindow().getDecorView();
        final ViewGroup contentView = (ViewGroup)decorView.findViewById(android.R.id.content);
        final Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        animation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Starts at index 1, leaving the content view's first child visible and hiding the
                // rest once the fade-in ends; closeThis makes the same range visible again.
                for (int i=1; i<contentView.getChildCount(); ++i) {
                    contentView.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
            
        });
        mParent.startAnimation(animation);
        // Inflated with no parent, so the root's own layout params are dropped; setOrientation at
        // the end supplies FrameLayout params instead.
        mPopup = inflater.inflate(resource, null);
        decorView.addView(mParent);
        mParent.addView(mPopup);
        
        modifyURLSpan((ViewGroup)mPopup);
        
        // findViewWithTag returns null for an absent tag, so a layout missing any of the four tags
        // throws NullPointerException here.
        mPopup.findViewWithTag("accept").setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mResult = 1;
                closeThis();
            }
        });
        mPopup.findViewWithTag("decline").setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mResult = 0;
                closeThis();
            }
        });
        // Accept's enabled state follows the checkbox from the first click on; nothing disables
        // accept up front, so its initial state comes from the layout.
        mPopup.findViewWithTag("checkbox").setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox chkBox = ((CheckBox)v);
                mPopup.findViewWithTag("accept").setEnabled(chkBox.isChecked());
            }
            
        });
        
        // Tapping the label toggles the checkbox by hand, then syncs accept the same way a direct
        // checkbox click does.
        mPopup.findViewWithTag("checkboxtext").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chkBox = ((CheckBox)mPopup.findViewWithTag("checkbox"));
                chkBox.setChecked(!chkBox.isChecked());
                mPopup.findViewWithTag("accept").setEnabled(chkBox.isChecked());
            }
        });
        
        // Swallow touches so the views behind the dialog can't be used
        mParent.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }});
        
        // Reapplies the last orientation given; before any setOrientation call the field is 0,
        // which is not ORIENTATION_PORTRAIT, so landscape sizing is used.
        setOrientation(mCurrentOrientation);
    }
    
    private int mCurrentOrientation;
    
    /**
     * Call only while a dialog is showing, since it sizes and rotates mPopup directly.
     */
    public void setOrientation(int orientation) {
        mCurrentOrientation = orientation;
        Point size = Util.getScreenSize(mContext);
        Point dlgSize = new Point();
        
        // Portrait rotates the panel 270 degrees below, so its width comes from the screen height
        // and its height from the screen width. At density 2 with a size of 1080x1920: width 1920
        // - 80 = 1840, capped at 960; height 1080 - 240 = 840, capped at 800.
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            dlgSize.x = size.y - 2 * Util.dpToPx(20, mContext);
            dlgSize.y = size.x - 2 * Util.dpToPx(60, mContext);
            if (dlgSize.x > Util.dpToPx(480, mContext)) {
                dlgSize.x = Util.dpToPx(480, mContext);
            }
            if (dlgSize.y > Util.dpToPx(400, mContext)) {
                dlgSize.y = Util.dpToPx(400, mContext);
            }
        }
        else {
            // At density 2 with a size of 1920x1080: width 1920 - 320 = 1600, capped at 1280;
            // height 1080 - 40 = 1040, capped at 960.
            dlgSize.x = size.x - 2 * Util.dpToPx(80, mContext);
            dlgSize.y = size.y - 2 * Util.dpToPx(10, mContext);
            if (dlgSize.x > Util.dpToPx(640, mContext)) {
                dlgSize.x = Util.dpToPx(640, mContext);
            }
            if (dlgSize.y > Util.dpToPx(480, mContext)) {
                dlgSize.y = Util.dpToPx(480, mContext);
            }
        }
        mPopup.setLayoutParams(new FrameLayout.LayoutParams(dlgSize.x, dlgSize.y, Gravity.CENTER));
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPopup.setRotation(270);
        }
        else {
            mPopup.setRotation(0);
        }
    }

    /**
     * mParent is copied to a local because the fields are cleared below, before the fade-out end
     * callback runs.
     */
    protected void closeThis() {
        Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        final View parent = mParent;
        animation.setAnimationListener(new AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                final ViewGroup decorView = (ViewGroup)mContext.getWindow().getDecorView();
                final ViewGroup contentView = (ViewGroup)decorView.findViewById(android.R.id.content);
                decorView.removeView(parent);
                for (int i=1; i<contentView.getChildCount(); ++i) {
                    contentView.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        });
        mParent.startAnimation(animation);
        
        // Dropping the listeners stops a second tap during the fade-out from running closeThis
        // again on the cleared fields; the touch-swallowing container stays until it is removed.
        mPopup.findViewWithTag("accept").setOnClickListener(null);
        mPopup.findViewWithTag("decline").setOnClickListener(null);
        mPopup.findViewWithTag("checkbox").setOnClickListener(null);
        mPopup.findViewWithTag("checkboxtext").setOnClickListener(null);
        mParent = null;mPopup=null;
    }
    
    /**
     * Polled by the caller; see mResult for the values.
     */
    public int getResult() {
        return mResult;
    }
}
