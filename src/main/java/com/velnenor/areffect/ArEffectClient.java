/*
 * Declares the contract an app uses to drive an AR effect engine: surface lifecycle, per-frame
 * update and draw, audio and status calls, plus the InitParam bundle and callback types handed
 * over at creation. ArEffectClientFactory returns the one implementation shown, which forwards
 * each call to a separately installed core package.
 */
package com.velnenor.areffect;

import android.app.Activity;

public interface ArEffectClient {

    enum InitMode {
        HFG,
        VFG
    }

    interface VideoRecordingCallback {
        int onStartVideoRecording();
        void onEndVideoRecording();
    }

    interface CaptureCallback {
        void onDrawFrame();

        void onPrepareFrame(int screenWidth, int screenHeight);

        void onDrawFinished();
    }

    final class Event {
        public enum Type {
            RESET,
            CAMERA_CHANGED
        }

        public Type mType;
    }

    interface EventListener {
        void onEvent(Event event);
    }

    /**
     * Filled in by the caller and passed to ArEffectClientFactory.createClient; mInitMode and
     * mActivity must be non-null or construction throws, and the whole object is handed to the
     * core as a plain Object.
     */
    final class InitParam {
        public InitMode mInitMode;
        public Activity mActivity;

        public VideoRecordingCallback mVideoRecordingCallback;
        public CaptureCallback mCaptureCallback;
        public EventListener mEventListener;
        public String mEula;
        public String mTermsOfUse;
        public String mLabel;

        public void setVideoRecordingCallback(VideoRecordingCallback videoRecordingCallback) {
            mVideoRecordingCallback = videoRecordingCallback;
        }

        public void setCaptureCallback(CaptureCallback captureCallback) {
            mCaptureCallback = captureCallback;
        }

        public void setEventListener(EventListener eventListener) {
            mEventListener = eventListener;
        }
    }

    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onUpdate();

    void onDrawFrame();

    void onEndDrawFrame();

    /**
     * Addresses travel as plain ints; the implementation rejects an address of 0 and a
     * non-positive size or channel count.
     */
    void onRecordAudio(int audioBufAddr, int audioBufSize, int numChannels);

    void onDestroySurface();

    void getStatus(int statusBufAddr);

}
