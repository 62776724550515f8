/*
 * Bridges script commands to host-side actions. run parses a JSON command and forwards only
 * "startActivity" to the JSStartActivityWrapper. runAsync reads action and params from a script
 * object, accepts only startOutbound or startInbound with a "tel:" parameter, and reports the
 * resulting duration through one of two script callbacks. runOCR opens an OCR dialog and blocks
 * the calling thread on a latch until OCRResultListener stores the recognized text. The ocrLatch
 * and ocrResult fields are shared between runOCR and that listener, so runOCR returns only after
 * the listener fires or the wait is interrupted.
 */
package com.lanberix.streamline.co_js;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.ui.ocr.OpenOCRWrapper;
import com.lanberix.streamline.co.ui.ocr.TypeRecognizer;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.utils.Converter;

import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;

public class JSCMDWrapper {

    public static final String KEY_ACTION = "action";
    public static final String KEY_PARAMS = "params";

    private JSStartActivityWrapper startActivityWrapper;
    private JSEnvironment environment;
    private OpenOCRWrapper openOCRWrapper;
    private final Logger log;

    /**
     * Replaced by a fresh one-count latch on every runOCR call; OCRResultListener counts it down
     * to release the waiting caller.
     */
    CountDownLatch ocrLatch;
    String ocrResult;

    public JSCMDWrapper(JSStartActivityWrapper startActivityWrapper, JSEnvironment environment) {
        this.startActivityWrapper = startActivityWrapper;
        this.environment = environment;
        log = LoggerFactory.getLogger(getClass());
    }

    public void setOpenOCRWrapper(final OpenOCRWrapper openOCRWrapper) {
        this.openOCRWrapper = openOCRWrapper;
    }

    /**
     * Returns false for any action other than "startActivity"; otherwise the wrapper's answer is
     * returned as is.
     */
    public boolean run(String jsonStr, int javaCounter) {
        JSUtilsCMDRunParams params = Converter.fromJSON(JSUtilsCMDRunParams.class, jsonStr);
        if (params.getAction().equals("startActivity"))
            return startActivityWrapper.startActivity(params.getParams(), javaCounter);
        else
            return false;
    }

    public void runAsync(NativeObject _params, int javaCounter,
                         NativeFunction onComplete, NativeFunction onFailed) {
        JSUtilsCMDRunParams params = new JSUtilsCMDRunParams(_params.get(KEY_ACTION).toString(),
                _params.get(KEY_PARAMS).toString());
        int duration = -1;
        String phoneNumber = "";

        // find() captures everything after the first "tel:" anywhere in params: "tel:12345" yields
        // "12345", and "xtel:5" yields "5".
        Pattern pattern = Pattern.compile("tel\\:(.*)");
        Matcher matcher = pattern.matcher(params.getParams());

        if (matcher.find())
            phoneNumber = matcher.group(1);

        if (params.getAction().equals("startOutbound") || params.getAction().equals("startInbound")) {
            // The equality check requires params to be exactly "tel:" plus a non-empty number, so
            // "xtel:5" and a bare "tel:" both fall through to onFailed.
            if (phoneNumber.length() >0 && params.getParams().equals("tel:" + phoneNumber)){
                try {
                    duration = startActivityWrapper.startActivityAsync(
                            params.getAction().equals("startOutbound") ? JSStartActivityWrapper.ActivityAsyncActionType.START_OUTBOUND : JSStartActivityWrapper.ActivityAsyncActionType.START_INBOUND,
                            params.getParams(), javaCounter);
                    // The callback receives a quoted JSON string literal; for a duration of 42 the
                    // argument is '{"duration":42}'.
                    environment.compileFunction(onComplete,  String.format("'{\"duration\":%d}'", duration));
                    return;
                } catch (Exception e) {
                    log.toError(e);
                    // Reset so that onFailed never reports a duration obtained before the
                    // exception.
                    duration = -1;
                }
            }
        }

        // Reached on an unknown action, a malformed phone parameter or an exception, and duration
        // is always -1 here, because the success path returns early.
        environment.compileFunction(onFailed, String.format("'{\"duration\":%d}'", duration));
    }


    /**
     * Returns null without waiting when no OCR wrapper is set, when camera permission is missing
     * (it is requested, but the method does not wait for it), or when there is no camera.
     */
    public String runOCR() {
        if (openOCRWrapper == null) {
            return null;
        }

        if (!openOCRWrapper.cameraPermissionGranted()) {
            openOCRWrapper.requestCameraPermission(new OCRPermissionsListenerStub());
            return null;
        }
        if (openOCRWrapper.getCamerasCount() == 0) {
            openOCRWrapper.showCamerasCountError();
            return null;
        }

        // The latch is created before the dialog opens, so the listener always counts down the
        // latch for this call.
        ocrLatch = new CountDownLatch(1);
        openOCRWrapper.openOCRDialog(new OCRResultListener(), TypeRecognizer.TEXT, true);
        try {
            // Blocks the calling thread until onResult runs; if the thread is interrupted, null is
            // returned instead.
            ocrLatch.await();
        } catch (InterruptedException e) {
            return null;
        }

        return ocrResult;
    }


    public interface JSStartActivityWrapper {
        enum ActivityAsyncActionType {
            START_OUTBOUND, START_INBOUND
        }
        Boolean startActivity(String _params, int javaCounter);

        int startActivityAsync(ActivityAsyncActionType type, String params, int javaCounter);
    }

    /**
     * Gson maps the action and params JSON keys onto these fields; runAsync builds instances
     * directly from script values.
     */
    private static class JSUtilsCMDRunParams {

        @SerializedName(KEY_ACTION)
        @Expose
        private String action;
        @SerializedName(KEY_PARAMS)
        @Expose
        private String params;

        JSUtilsCMDRunParams(String action, String params) {
            this.action = action;
            this.params = params;
        }

        public String getAction() {
            return action;
        }

        public String getParams() {
            return params;
        }

    }


    /**
     * Both callbacks do nothing, so after the user grants permission the script must call runOCR
     * again.
     */
    class OCRPermissionsListenerStub implements OCRDialog.OCRPermissionsListener{

        @Override
        public void onPermissionsGranted() {

        }

        @Override
        public void onPermissionsDenied() {

        }
    }

    final class OCRResultListener implements OCRDialog.ResultListener {
        @Override
        public void onResult(String text) {
            // The text is stored before the countdown, so the released runOCR call reads this
            // result.
            ocrResult = text;
            ocrLatch.countDown();
        }
    }
}
