/*
 * Exposes dialog and date functions to Rhino scripts as a ScriptableObject, forwarding each call
 * to a wrapper interface held in a package-visible field. The fields start null and must be set
 * before scripts call the matching function. Alert quietly does nothing when its wrapper is
 * missing, while confirm, prompt and every date method throw IllegalStateException instead.
 */
package com.lanberix.streamline.js;

import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.js.wrapper.JSRealDateWrapper;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

class ScriptableGlobalFunctions extends ScriptableObject{

    JSAlertWrapper alertWrapper;
    JSConfirmWrapper confirmWrapper;
    JSPromptWrapper promptWrapper;
    JSRealDateWrapper realDateWrapper;

    public void alert(String message,int type){
        if(alertWrapper!=null){
            alertWrapper.alert(message,type);
        }
    }

    public Boolean confirm(String message){
        if(confirmWrapper==null){
            throw new IllegalStateException("Method confirm is not defined");
        }
        return confirmWrapper.confirm(message);
    }

    public String prompt(String message,Object defaultValue){
        if(promptWrapper==null){
            throw new IllegalStateException("Method prompt is not defined");
        }
        // A null or JavaScript undefined default becomes an empty string, so prompt("Name?") with
        // no second argument passes "" rather than "undefined".
        String defaultValueAsString="";
        if(defaultValue!=null&&!(defaultValue instanceof Undefined)){
            defaultValueAsString=defaultValue.toString();
        }
        return promptWrapper.prompt(message,defaultValueAsString);
    }

    public Object getRealDate(){
        if(realDateWrapper==null){
            throw new IllegalStateException("Method getRealDate is not defined");
        }
        return realDateWrapper.getRealDate();
    }

    public long getRealTime(){
        if(realDateWrapper==null){
            throw new IllegalStateException("Method getRealDate is not defined");
        }
        return realDateWrapper.getRealTime();
    }

    public Object getRealDate(long timeInMillis){
        if(realDateWrapper==null){
            throw new IllegalStateException("Method getRealDate is not defined");
        }
        return realDateWrapper.getRealDate(timeInMillis);
    }

    public String dateToString(String dateAsTime){
        if(realDateWrapper==null){
            throw new IllegalStateException("Method dateToString is not defined");
        }
        // The time arrives as a decimal string of milliseconds, so "1500" becomes 1500L; a
        // non-numeric or empty string throws NumberFormatException.
        return realDateWrapper.dateToString(Long.parseLong(dateAsTime));
    }

    @Override
    public String getClassName(){
        // Rhino reports this fully qualified class name as the scriptable object's class name.
        return ScriptableGlobalFunctions.class.getName();
    }
}
