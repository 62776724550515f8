/*
 * Runs device commands requested by scripts: a blocking activity launch, an asynchronous call
 * start that reports back through script callbacks, and blocking text recognition with the camera.
 * Synchronous commands arrive as a JSON string with "action" and "params" keys. Asynchronous ones
 * arrive as a script object with the same keys. The OCR path shares state with its result
 * listener: runOCR creates a one-count latch, opens the dialog and blocks until the listener
 * stores the text and counts the latch down. setOpenOCRWrapper must be called before runOCR, or
 * runOCR returns null.
 */
package com.lanberix.streamline.co_js.wrapper;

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

    /**
     * Platform hook that actually launches activities; supplied through the constructor.
     */
    public static interface JSStartActivityWrapper {
        enum ActivityAsyncActionType { START_OUTBOUND, START_INBOUND }

        /**
         * timeOut receives the caller's timeOut value from run.
         */
        Boolean startActivity(String params, int timeOut);

        /**
         * Returns a duration, which runAsync sends to the accept callback.
         */
        int startActivityAsync(ActivityAsyncActionType actionType, String params, int timeOut);
    }

    /**
     * Stores the recognized text in the outer fields and then releases the thread waiting in
     * runOCR. The text is assigned before countDown so the waiter sees it.
     */
    final class OCRResultListener implements OCRDialog.ResultListener{
        @Override
        public void onResult(String text) {
            ocrResult = text;
            ocrLatch.countDown();
        }
    }

    /**
     * Reacts to neither outcome, so runOCR does not retry after permission is granted; the script
     * has to call it again.
     */
    class OCRPermissionsListenerStub implements OCRDialog.OCRPermissionsListener{

        @Override
        public void onPermissionsGranted() {

        }

        @Override
        public void onPermissionsDenied() {

        }
    }

    public static final String KEY_ACTION = "action" ;
    public static final String KEY_PARAMS = "params" ;
    private JSStartActivityWrapper startActivityWrapper;
    private JSEnvironment environment;
    private final Logger log;
    private OpenOCRWrapper ocrWrapper;
    /**
     * Written by OCRResultListener and read by runOCR once the latch opens.
     */
    String ocrResult;
    /**
     * Replaced on every runOCR call, so each call waits on its own latch.
     */
    CountDownLatch ocrLatch;

    public JSCMDWrapper(JSStartActivityWrapper startActivityWrapper, JSEnvironment environment) {
        this.startActivityWrapper = startActivityWrapper;
        this.environment = environment;
        log = LoggerFactory.getLogger(getClass());
    }

    public void setOpenOCRWrapper(OpenOCRWrapper ocrWrapper){
        this.ocrWrapper = ocrWrapper;
    }

    /**
     * Only the "startActivity" action is supported. Any other action returns false without calling
     * the hook.
     */
    public boolean run(String action, int timeOut){
        JSUtilsCMDRunParams jcmd = Converter.fromJSON(JSUtilsCMDRunParams.class, action);
        if(jcmd.getAction().equals("startActivity")) {
            return startActivityWrapper.startActivity(jcmd.getParams(), timeOut);
        }
        else{
            return false;
        }
    }

    /**
     * Returns null when OCR is unavailable, permission is missing, no camera exists or the wait is
     * interrupted. Otherwise the calling thread blocks until the dialog reports a result.
     */
    public String runOCR(){
        if(ocrWrapper == null){
            return null;
        }
        if(!ocrWrapper.cameraPermissionGranted()){
            ocrWrapper.requestCameraPermission(new OCRPermissionsListenerStub());
            return null;
        }
        if(ocrWrapper.getCamerasCount() == 0){
            ocrWrapper.showCamerasCountError();
            return null;
        }

        ocrLatch = new CountDownLatch(1);
        ocrWrapper.openOCRDialog(new OCRResultListener(), TypeRecognizer.TEXT, true);
        try{
            ocrLatch.await();
        }
        catch(InterruptedException e){
            return null;
        }

        return ocrResult;
    }

    /**
     * Accepts only "startOutbound" or "startInbound" with params of the exact form "tel:<number>"
     * and a non-empty number. The accept callback gets a single-quoted JSON string such as
     * '{"duration":42}'. Every other case, including an exception from the hook, ends in the
     * reject callback with a duration of -1.
     */
    public void runAsync(NativeObject object, int timeOut, final NativeFunction acceptFunction, final NativeFunction rejectFunction){
        JSUtilsCMDRunParams jcmd = new JSUtilsCMDRunParams(object.get(KEY_ACTION).toString(), object.get(KEY_PARAMS).toString());
        String param = jcmd.getParams();
        // find() matches "tel:" anywhere, so the equality check below is what requires params to
        // start with it. For example, "x tel:123" yields "123", but "x tel:123" is not equal to
        // "tel:123", so the call is rejected.
        Pattern p = Pattern.compile("tel\\:(.*)");
        Matcher m = p.matcher(param);
        String phoneNumber = "";
        if (m.find()) {
            phoneNumber = m.group(1);
        }

        if(jcmd.getAction().equals("startOutbound") || jcmd.getAction().equals("startInbound")){
            if(phoneNumber.length() > 0 && jcmd.getParams().equals("tel:" + phoneNumber)){
                try{
                    JSStartActivityWrapper.ActivityAsyncActionType actionType;
                    if(jcmd.getAction().equals("startOutbound")){
                        actionType = JSStartActivityWrapper.ActivityAsyncActionType.START_OUTBOUND;
                    }
                    else{
                        actionType = JSStartActivityWrapper.ActivityAsyncActionType.START_INBOUND;
                    }
                    int dur = startActivityWrapper.startActivityAsync(actionType, jcmd.getParams(), timeOut);
                    environment.compileFunction(acceptFunction, String.format("'{\"duration\":%d}'", dur));
                    return;
                }
                catch(Exception ex) {
                    log.toError(ex);
                }
            }
        }
        environment.compileFunction(rejectFunction, String.format("'{\"duration\":%d}'", -1));
    }

    /**
     * Gson target for the run() JSON, also built directly in runAsync.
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

        public String getAction(){
            return this.action;
        }
        public String getParams(){
            return this.params;
        }
    }
}
