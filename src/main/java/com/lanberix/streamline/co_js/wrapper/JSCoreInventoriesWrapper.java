/*
 * Hook through which script code opens a checklist with given params and mapping.
 */
package com.lanberix.streamline.co_js.wrapper;

public interface JSCoreInventoriesWrapper {
    String openChecklist(String params, String mapping);
}
