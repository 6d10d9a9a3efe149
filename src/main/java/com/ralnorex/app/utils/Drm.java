/*
 * Wraps a DrmManagerClient for one activity and asks it for playback rights. The constructor makes
 * the activity the error, event or info listener wherever it implements that interface, and uses
 * this object otherwise. acquireRights sends a request built by RequestBuilder. A non-zero result
 * shows a blocking error dialog whose OK button notifies the activity, releases the client and
 * finishes the activity. When this object receives the processed-info event it calls the callback
 * from the latest acquireRights call, and when it receives an error it releases the client.
 */
package com.ralnorex.app.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmManagerClient.OnErrorListener;
import android.drm.DrmManagerClient.OnEventListener;
import android.drm.DrmManagerClient.OnInfoListener;
import android.os.Build;

import com.ralnorex.app.R;

import java.util.HashMap;
import java.util.Map;

public class Drm implements OnEventListener, OnErrorListener, OnInfoListener
{
    /**
     * Nulled by release, which turns later release calls into no-ops; acquireRights uses it
     * without a null check, so it may only be called before release.
     */
    private DrmManagerClient drm = null;
    private Activity activity;
    /**
     * Stays null unless the activity implements ActivityFinishedCallback; the dialog's OK handler
     * skips it when null.
     */
    private ActivityFinishedCallback activityFinishedCallback;
    /**
     * Replaced on each acquireRights call and read only by this object's onEvent, so it fires only
     * when this object, not the activity, is the registered event listener.
     */
    private DrmInfoProcessedCallback drmInfoProcessedCallback;

    public interface ActivityFinishedCallback
    {
        public void onFinished();
    }

    public interface DrmInfoProcessedCallback
    {
        public void drmInfoProcessed();
    }

    /**
     * Each of the three listener slots is decided on its own, so an activity that implements only
     * OnErrorListener still leaves events and info to this object.
     */
    public Drm(Activity activity)
    {
        this.activity = activity;
        drm = new DrmManagerClient(activity);
        if (activity instanceof OnErrorListener) {
            OnErrorListener onErrorListener = (OnErrorListener) activity;
            drm.setOnErrorListener(onErrorListener);
        } else {
            drm.setOnErrorListener(this);
        }
        if (activity instanceof OnEventListener) {
            OnEventListener onEventListener = (OnEventListener) activity;
            drm.setOnEventListener(onEventListener);
        } else {
            drm.setOnEventListener(this);
        }
        if (activity instanceof OnInfoListener) {
            OnInfoListener onInfoListener = (OnInfoListener) activity;
            drm.setOnInfoListener(onInfoListener);
        } else {
            drm.setOnInfoListener(this);
        }
        if (activity instanceof ActivityFinishedCallback) {
            this.activityFinishedCallback = (ActivityFinishedCallback)activity;
        }
    }

    /**
     * The callback is stored before the request is sent, so a processed-info event raised during
     * the call already finds it.
     */
    public void acquireRights(final DrmInfoRequest req, DrmInfoProcessedCallback drmInfoProcessedCallback)
    {
        L.d("--- Acquiring rights ...");
        this.drmInfoProcessedCallback = drmInfoProcessedCallback;
        int rightsAcquired = drm.acquireRights(req);
        L.d("--- Done, Rights acquired: " + rightsAcquired);
        // DrmManagerClient.acquireRights returns 0 on success; any other value schedules the error
        // dialog through runOnUiThread, so the dialog is built on the UI thread whichever thread
        // calls this method.
        if(rightsAcquired != 0)
        {
            Runnable mDialogRunner = new Runnable()
            {
                @Override
                public void run()
                {
                    // Not cancelable, so Back cannot dismiss it and OK is the only way out.
                    AlertDialog ad = new AlertDialog.Builder(activity)
                            .setTitle(R.string.error)
                            .setMessage(R.string.cannot_play)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The activity is told first, while it is still running, and
                                    // only then is the client released and the activity finished.
                                    if(activityFinishedCallback != null)
                                    {
                                        activityFinishedCallback.onFinished();
                                    }
                                    release();
                                    activity.finish();
                                }
                            })
                            .setCancelable(false).create();
                    ad.show();
                }
            };
            activity.runOnUiThread(mDialogRunner);
        }
    }

    /**
     * On API 16 and later the client is released; on older levels only the reference is dropped.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void release()
    {
        if(drm != null)
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                drm.release();
            }
            drm = null;
        }
    }

    /*
     * DrmManagerClient.OnEventListener
     */
    @Override
    public void onEvent(DrmManagerClient client, DrmEvent event)
    {
        // Only TYPE_DRM_INFO_PROCESSED has an effect, which is to notify the stored callback;
        // every other type is only logged.
        switch (event.getType())
        {
            case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                L.d("--- in onEvent(..., TYPE_ALL_RIGHTS_REMOVED)");
                break;
            case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                L.d("--- in onEvent(..., TYPE_DRM_INFO_PROCESSED)");
                if(drmInfoProcessedCallback != null)
                {
                    drmInfoProcessedCallback.drmInfoProcessed();
                }
                break;
            default:
                L.d("--- in onEvent(..., " + event.getType() + ")");
                break;
        }
    }

    /*
     * DrmManagerClient.OnErrorListener
     */
    @Override
    public void onError(DrmManagerClient client, android.drm.DrmErrorEvent event)
    {
        // Each error type is only logged here; the real reaction is the release after the switch,
        // which runs for every type, including unlisted ones.
        switch (event.getType())
        {
            case DrmErrorEvent.TYPE_ALL_RIGHTS_REMOVED:
                L.d("--- in onError(..., TYPE_ALL_RIGHTS_REMOVED)");
                break;
            case DrmErrorEvent.TYPE_DRM_INFO_PROCESSED:
                L.d("--- in onError(..., " + event.getType() + ")");
                break;
            case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                L.d("--- in onError(..., TYPE_NO_INTERNET_CONNECTION)");
                break;
            case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                L.d("--- in onError(..., TYPE_NOT_SUPPORTED)");
                break;
            case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                L.d("--- in onError(..., TYPE_OUT_OF_MEMORY)");
                break;
            case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                L.d("--- in onError(..., TYPE_PROCESS_DRM_INFO_FAILED)");
                break;
            case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                L.d("--- in onError(..., TYPE_REMOVE_ALL_RIGHTS_FAILED)");
                break;
            case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                L.d("--- in onError(..., TYPE_RIGHTS_NOT_INSTALLED)");
                break;
            case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                L.d("--- in onError(..., TYPE_RIGHTS_RENEWAL_NOT_ALLOWED)");
                break;
            default:
                break;
        }
        release();
    }

    /*
     * DrmManagerClient.OnInfoListener
     */
    @Override
    public void onInfo(DrmManagerClient client, DrmInfoEvent event)
    {
        // Info events are logged and change no state.
        switch (event.getType()) {
            case DrmInfoEvent.TYPE_ACCOUNT_ALREADY_REGISTERED:
                L.d("--- in onInfo(..., TYPE_ACCOUNT_ALREADY_REGISTERED)");
                break;
            case DrmInfoEvent.TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT:
                L.d("--- in onInfo(..., TYPE_ALREADY_REGISTERED_BY_ANOTHER_ACCOUNT)");
                break;
            case DrmInfoEvent.TYPE_REMOVE_RIGHTS:
                L.d("--- in onInfo(..., TYPE_REMOVE_RIGHTS)");
                break;
            case DrmInfoEvent.TYPE_RIGHTS_INSTALLED:
                L.d("--- in onInfo(..., TYPE_RIGHTS_INSTALLED)");
                break;
            case DrmInfoEvent.TYPE_WAIT_FOR_RIGHTS:
                L.d("--- in onInfo(..., TYPE_WAIT_FOR_RIGHTS)");
                break;
            default:
                L.d("--- in onInfo(..., " + event.getType() + ")");
                break;
        }
    }

    /**
     * Collects request values in a map keyed by Key, so setting the same key twice keeps the last
     * value and keys that are never set are left out of the request.
     */
    public static class RequestBuilder {

        private final Map<Key, String> values = new HashMap<Key, String>();

        /**
         * build sends each constant's name() verbatim as the request key, so renaming a constant
         * changes what the DRM agent receives.
         */
        public enum Key {
            WVDRMServerKey,
            WVAssetURIKey,
            WVPortalKey,
            WVClientIdKey,
            WVCAUserDataKey,
            WVPlayerDrivenAdaptationKey,
            WVDeviceIDKey
        }

        private RequestBuilder() {
            // should be used with the static constructor.
        }

        public static RequestBuilder create() {
            return new RequestBuilder();
        }

        public RequestBuilder licenseUrl(String licenseUrl) {
            values.put(Key.WVDRMServerKey, licenseUrl);
            return this;
        }

        public RequestBuilder assetUrl(String assetUrl) {
            values.put(Key.WVAssetURIKey, assetUrl);
            return this;
        }

        public RequestBuilder portalKey(String portalKey) {
            values.put(Key.WVPortalKey, portalKey);
            return this;
        }

        public RequestBuilder clientId(String clientId) {
            values.put(Key.WVClientIdKey, clientId);
            return this;
        }

        public RequestBuilder userData(String caUserData) {
            values.put(Key.WVCAUserDataKey, caUserData);
            return this;
        }

        public RequestBuilder putAdaptationKey(String value) {
            values.put(Key.WVPlayerDrivenAdaptationKey, value);
            return this;
        }

        public RequestBuilder deviceId(String value) {
            values.put(Key.WVDeviceIDKey, value);
            return this;
        }

        public DrmInfoRequest build()
        {
            // Always a rights-acquisition request with MIME type "video/wvm"; for example
            // licenseUrl("x") becomes the entry "WVDRMServerKey" → "x".
            DrmInfoRequest request = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, "video/wvm");
            for (Map.Entry<Key, String> entry: values.entrySet()) {
                request.put(entry.getKey().name(), entry.getValue());
            }
            return request;
        }
    }
}
