/*
 * Declares the single operation scripts use to open a checklist by guid and type.
 */
package com.lanberix.streamline.co_js;

public interface JSCoreInventoriesWrapper {

    String openChecklist(String guid, String type);

}
