/*
 * Pairs a name with the object reference bound to it.
 */
package com.lanberix.streamline.js;

class JSInjectField{

    String name;
    Object reference;

    public JSInjectField(String name,Object reference){
        this.name=name;
        this.reference=reference;
    }
}
