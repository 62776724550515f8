/*
 * Callbacks for syncing the instances related to a form's instance: starting from a form view,
 * stopping the work, and reacting to a related instance's creation or deletion.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co_core.CustomInstance;

public interface RelatedInstancesSynchronizer {

    void stopWork();

    void syncRelatedInstances(CustomFormView instanceView);

    void onRelatedInstanceDeleteCompleted(CustomInstance relatedInstance, CustomInstance instance);

    void onRelatedInstanceCreateCompleted(CustomInstance relatedInstance, CustomInstance instance);
}
