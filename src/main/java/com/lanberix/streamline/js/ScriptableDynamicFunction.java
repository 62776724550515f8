package com.lanberix.streamline.js;

import org.mozilla.javascript.ScriptableObject;

class ScriptableDynamicFunction extends ScriptableObject{

    /**
     * Name scripts use to call the method; it must match run() below.
     */
    public final static String FUNCTION_INVOKE_NAME="run";

    private Runnable invoker;

    public ScriptableDynamicFunction(Runnable invoker){
        this.invoker=invoker;
    }

    // Class name derived from the wrapped invoker
    @Override
    public String getClassName() {
        // Wrappers around the same invoker share a class name; a null invoker throws here.
        return ""+invoker.hashCode();
    }

    // In JavaScript engine this method looks like some single public method with name "run",
    // so you can simply create javascript function with any name and call this method as
    // in Runnable implementations
    public void run(){
        invoker.run();
    }

}
