package com.lanberix.streamline.ui.widget.coverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for {@link CoverFlow}. Subclasses build the item views in
 * {@link #getCoverFlowItem(int, View, ViewGroup)}; each one is wrapped so the strip can desaturate it.
 */
public abstract class CoverFlowAdapter extends BaseAdapter {

    /**
     * @param reuseableView a view earlier returned by this method for reuse, or null
     * @return the item view; its layout params (CoverFlow.LayoutParams) size the cover
     */
    public abstract View getCoverFlowItem(int index, View reuseableView, ViewGroup viewGroup);

    @Override
    public final View getView(int index, View convertView, ViewGroup parent) {
        CoverFlowItemWrapper wrapper;
        View reusable = null;
        if (convertView instanceof CoverFlowItemWrapper) {
            wrapper = (CoverFlowItemWrapper) convertView;
            reusable = wrapper.getChildCount() > 0 ? wrapper.getChildAt(0) : null;
            wrapper.removeAllViews();
        } else {
            wrapper = new CoverFlowItemWrapper(parent.getContext());
        }
        View item = getCoverFlowItem(index, reusable, parent);
        if (item == null) {
            throw new NullPointerException("getCoverFlowItem() returned null for index " + index);
        }
        if (item.getParent() instanceof ViewGroup) {
            ((ViewGroup) item.getParent()).removeView(item);
        }
        ViewGroup.LayoutParams params = item.getLayoutParams();
        wrapper.addView(item, new ViewGroup.LayoutParams(
                params != null ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        if (params != null) {
            wrapper.setLayoutParams(new CoverFlow.LayoutParams(params.width, params.height));
        }
        return wrapper;
    }
}
