/*
 * Connects the ArEffectClient calls to an engine living in another installed app, chosen by
 * signature. The constructor finds packages with a receiver for the core-info action, hashes each
 * signing certificate with SHA-256 and keeps a package whose hash equals ExpectedSignature's; it
 * then loads CoreFactory from that package, creates the core object and resolves one Method per
 * interface call. With no match it shows a dialog that finishes the activity and installs
 * do-nothing methods so later calls have no effect. Each public method then validates its
 * arguments and invokes the stored Method on core.
 */
package com.velnenor.areffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

final class ReflectiveEffectClient implements ArEffectClient {

    /**
     * Either the object returned by createCore or, when no package matched, a plain Object used
     * only as the target for hashCode.
     */
    private final Object core;
    /**
     * Resolved once in the constructor; in the no-match branch the no-argument methods all alias
     * Object.hashCode and the ones with parameters are null, which their callers check.
     */
    private final Method surfaceCreatedMethod;
    private final Method surfaceChangedMethod;
    private final Method updateMethod;
    private final Method drawFrameMethod;
    private final Method endDrawFrameMethod;
    private final Method recordAudioMethod;
    private final Method destroySurfaceMethod;
    private final Method getStatusMethod;

    public ReflectiveEffectClient(ArEffectClient.InitParam initParam) {
        // Rejects a missing mode or activity up front, before any package query or dialog.
        if (initParam == null || initParam.mInitMode == null || initParam.mActivity == null) {
            if (initParam == null) {
                throw new IllegalArgumentException("initParam=null");
            } else {
                throw new IllegalArgumentException("initParam.mInitMode=" + initParam.mInitMode +
                        "initParam.mActivity=" + initParam.mActivity);
            }
        }
        // The application context drives the package queries and is the base for the core package
        // context; the Activity is used for the dialogs.
        Context context = initParam.mActivity.getApplicationContext();

        // Look for an installed core package whose signature matches the expected digest
        ResolveInfo matchedInfo = null;
        boolean foundInvalidApp = false;
        Intent infoIntent = new Intent("com.velnenor.areffect.ACTION_CORE_INFO");
        // Candidates are packages declaring a broadcast receiver for this action; an empty list
        // leads straight to the update dialog.
        List<ResolveInfo> resolved = context.getPackageManager().queryBroadcastReceivers(
                infoIntent, PackageManager.GET_META_DATA);
        MessageDigest sha256Digest;
        try {
            sha256Digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide, so this branch is not
            // expected to run.
            throw new RuntimeException(e);
        }

        for (ResolveInfo candidateInfo : resolved) {
            PackageInfo packageInfo;
            try {
                // A package removed between the query and this lookup throws
                // NameNotFoundException, which escapes the constructor as a RuntimeException.
                packageInfo = context.getPackageManager().getPackageInfo(
                        candidateInfo.activityInfo.applicationInfo.packageName,
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
            // digest() resets the MessageDigest, so one instance serves every iteration. If
            // several candidates match, the last one in query order wins; with A holding one
            // non-matching signature and B a matching one, matchedInfo is B and the set
            // foundInvalidApp flag is ignored.
            for (Signature signature : packageInfo.signatures) {
                if (Arrays.equals(sha256Digest.digest(signature.toByteArray()),
                        ExpectedSignature.getExpectedDigest())) {
                    matchedInfo = candidateInfo;
                } else {
                    // Signature doesn't match expected digest - remember to show the invalid app dialog
                    foundInvalidApp = true;
                }
            }
        }
        // With no match, any non-matching candidate chooses the invalid-app dialog; no candidates
        // at all chooses the update dialog.
        if (matchedInfo == null) {
            // Show an error dialog and fall back to harmless no-op methods
            if (foundInvalidApp) {
                showInvalidAppDialog(initParam.mActivity);
            } else {
                showUpdateDialog(initParam.mActivity);
            }

            core = new Object();
            // Object.hashCode takes no arguments and changes nothing, so invoking it on core turns
            // each no-argument call into a no-op.
            surfaceCreatedMethod = ReflectionUtil.findMethod(Object.class, "hashCode");
            surfaceChangedMethod = null;
            updateMethod = surfaceCreatedMethod;
            drawFrameMethod = surfaceCreatedMethod;
            endDrawFrameMethod = surfaceCreatedMethod;
            recordAudioMethod = null;
            destroySurfaceMethod = surfaceCreatedMethod;
            getStatusMethod = null;
        } else {
            // The matched package's context supplies a class loader that can see its code, so
            // CoreFactory is resolved there and not in this app.
            context = ReflectionUtil.createContextForPackage(
                    context, matchedInfo.activityInfo.applicationInfo.packageName);
            Class<?> coreFactoryClass = ReflectionUtil.loadClassFor(
                    "com.velnenor.areffect.CoreFactory", context);
            // The result is discarded, but the call fails fast with ReflectionException if the
            // method is missing, and it is the first use that initializes CoreFactory.
            ReflectionUtil.invokeStaticByName(coreFactoryClass, "getCoreVersion");
            // createCore is matched by exact types Context, int and Object; 1 is passed as the int
            // and the InitParam goes in as a plain Object.
            core = ReflectionUtil.invokeStatic(ReflectionUtil.findMethod(coreFactoryClass,
                    "createCore", Context.class, int.class, Object.class), context, 1, initParam);
            // Every lookup runs on the runtime class of core, so a method missing there and in its
            // superclasses throws from the constructor rather than on first use.
            surfaceCreatedMethod = ReflectionUtil.findMethod(core.getClass(), "onSurfaceCreated");
            surfaceChangedMethod = ReflectionUtil.findMethod(core.getClass(), "onSurfaceChanged",
                    int.class, int.class);
            updateMethod = ReflectionUtil.findMethod(core.getClass(), "onUpdate");
            drawFrameMethod = ReflectionUtil.findMethod(core.getClass(), "onDrawFrame");
            endDrawFrameMethod = ReflectionUtil.findMethod(core.getClass(), "onEndDrawFrame");
            recordAudioMethod = ReflectionUtil.findMethod(core.getClass(), "onRecordAudio",
                    int.class, int.class, int.class);
            destroySurfaceMethod = ReflectionUtil.findMethod(core.getClass(), "onDestroySurface");
            getStatusMethod = ReflectionUtil.findMethod(core.getClass(), "getStatus", int.class);
        }
    }

    /**
     * Resource ids are resolved by name in the host app's package, so the host must define these
     * four strings; a missing name yields id 0.
     */
    private void showUpdateDialog(final Activity activity) {
        String packageName = activity.getPackageName();
        Resources res = activity.getResources();
        int title        = res.getIdentifier("error_latest_version_dialog_title", "string", packageName);
        int message      = res.getIdentifier("error_latest_version_dialog_text", "string", packageName);
        int cancelString = res.getIdentifier("get_latest_version_dialog_cancel", "string", packageName);
        int updateString = res.getIdentifier("get_latest_version_dialog_update", "string", packageName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // Every way out of this dialog, cancel, update or back, finishes the activity.
        builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.setPositiveButton(updateString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the store listing for the core package, if a store is installed, then
                // finishes the activity.
                String corePackageName = "com.velnenor.androidapp.cameraaddon.areffect";
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + corePackageName));
                // corePackageName names the package to install, not the host; the empty catch
                // keeps the finish below reachable.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                activity.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        builder.show();
    }

    /**
     * Same pattern as the update dialog with a single button: both OK and cancel finish the
     * activity, giving no way to continue.
     */
    private void showInvalidAppDialog(final Activity activity) {
        String packageName = activity.getPackageName();
        Resources res = activity.getResources();
        int title = res.getIdentifier("error_false_application_dialog_title", "string",
                packageName);
        int message = res.getIdentifier("error_false_application_dialog_text", "string",
                packageName);
        int okString = res.getIdentifier("error_false_application_dialog_ok", "string",
                packageName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        builder.show();
    }

    @Override
    public void onSurfaceCreated() {
        // The return value is discarded; an exception from the core method arrives as
        // ReflectionException.
        ReflectionUtil.invokeMethod(core, surfaceCreatedMethod);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Checked before the null test, so even the no-match client rejects a zero or negative
        // size.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width=" + width + " height=" + height);
        }
        // Null only in the no-match branch, where nothing takes these two ints.
        if (surfaceChangedMethod != null) {
            ReflectionUtil.invokeMethod(core, surfaceChangedMethod, width, height);
        }
    }

    @Override
    public void onUpdate() {
        ReflectionUtil.invokeMethod(core, updateMethod);
    }

    @Override
    public void onDrawFrame() {
        ReflectionUtil.invokeMethod(core, drawFrameMethod);
    }

    @Override
    public void onEndDrawFrame() {
        ReflectionUtil.invokeMethod(core, endDrawFrameMethod);
    }

    @Override
    public void onRecordAudio(int audioBufAddr, int audioBufSize, int numChannels) {
        // Arguments are validated even when no core is loaded; the ints are boxed and
        // Method.invoke unboxes them for the core's int parameters.
        if (audioBufAddr == 0 || audioBufSize <= 0 || numChannels <= 0) {
            throw new IllegalArgumentException("audioBufAddr=" + audioBufAddr +
                    " audioBufSize=" + audioBufSize + " numChannels=" + numChannels);
        }
        if (recordAudioMethod != null) {
            ReflectionUtil.invokeMethod(core, recordAudioMethod, audioBufAddr, audioBufSize,
                    numChannels);
        }
    }

    @Override
    public void onDestroySurface() {
        ReflectionUtil.invokeMethod(core, destroySurfaceMethod);
    }

    @Override
    public void getStatus(int statusBufAddr) {
        // A zero address throws before the null test, as with the other checks.
        if (statusBufAddr == 0) {
            throw new IllegalArgumentException("statusBufAddr=" + statusBufAddr);
        }
        if (getStatusMethod != null) {
            ReflectionUtil.invokeMethod(core, getStatusMethod, statusBufAddr);
        }
    }
}
