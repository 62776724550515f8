/*
 * Declares lookups for reference-type field values. Single and global references are resolved by
 * resource id; reference-to-list values are either fetched for a form or resolved locally for an
 * array of ids. Which custom instance is meant is left to the implementation.
 */
package com.lanberix.streamline.co_js;

import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;

import java.util.ArrayList;
import java.util.List;

public interface ReferenceFieldsProvider {
    ReferenceValue getReferenceValueByResource(int resourceID, CFReference reference);

    ArrayList<ReferenceToListValue> getRTLValues(CFReferenceToList rtl, Integer[] ids);

    List<ReferenceToListValue> getRTLLocally(CFReferenceToList rtlField, Integer[] ids);

    ReferenceValue getGlobalReferenceValueByResource(int resourceID, int resourceModelID, CFGlobalReference globalReference);
}
