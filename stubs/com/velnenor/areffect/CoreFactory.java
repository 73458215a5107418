/*
 * Stand-in for the effect core app's CoreFactory and the core it creates. It is not part of the
 * library and renders nothing: it only records what the client hands it, so that tests and the
 * example can see the client reach the core. It is compiled with the tests only.
 */
package com.velnenor.areffect;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoreFactory {
    public static Object lastInitParam;
    public static Core lastCore;

    private CoreFactory() {}

    public static int getCoreVersion() {
        return 1;
    }

    public static Object createCore(Context context, int version, Object initParam) {
        lastInitParam = initParam;
        lastCore = new Core();
        return lastCore;
    }

    /** Records each call it receives, with its arguments. */
    public static final class Core {
        public final List<String> calls = new ArrayList<>();

        void onSurfaceCreated() {
            calls.add("onSurfaceCreated");
        }

        void onSurfaceChanged(int width, int height) {
            calls.add("onSurfaceChanged " + width + " " + height);
        }

        void onUpdate() {
            calls.add("onUpdate");
        }

        void onDrawFrame() {
            calls.add("onDrawFrame");
        }

        void onEndDrawFrame() {
            calls.add("onEndDrawFrame");
        }

        void onRecordAudio(int audioBufAddr, int audioBufSize, int numChannels) {
            calls.add("onRecordAudio " + audioBufAddr + " " + audioBufSize + " " + numChannels);
        }

        void onDestroySurface() {
            calls.add("onDestroySurface");
        }

        void getStatus(int statusBufAddr) {
            calls.add("getStatus " + statusBufAddr);
        }
    }
}
