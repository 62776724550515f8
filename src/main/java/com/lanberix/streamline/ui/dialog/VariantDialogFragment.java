/*
 * Shows a nested list of choices, where the user opens groups and picks a leaf item. currentValue
 * must be a VariantGroup; its top-level variants fill the adapter, and any preselected item is
 * marked. Tapping an item that has sub-variants pushes it onto parentsQueue and shows its
 * children. Tapping a leaf records it as selectedVariant. After each content change,
 * updateParentsViews refreshes the breadcrumb views from the queue. The Builder requires a current
 * value and sets the item listener before preBuild and dependency injection.
 */
package com.lanberix.streamline.ui.dialog;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.field.CFArrayItem;
import com.lanberix.streamline.co_core.field.CFArrayItemString;
import com.lanberix.streamline.core.exception.ProcessBuilderDialogException;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup.VariantItem;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.LinkedList;
import java.util.List;

public class VariantDialogFragment extends SimpleDialogFragment {
    /**
     * Id reported by the RootItem breadcrumb entry.
     */
    private static final int ROOT_ID = Integer.MAX_VALUE;

    protected View contentView;
    protected OnItemClickListener mOnItemClickListener;
    /**
     * Navigation path with the newest level first: index 0 is the group being shown and the last
     * entry is RootItem; it is empty at the top level.
     */
    protected LinkedList<VariantItem> parentsQueue = new LinkedList<>();
    /**
     * Null means nothing is chosen, and isValueEmpty relies on that.
     */
    protected VariantItem selectedVariant = null;
    protected VariantGroup variantsGroup;

    protected TextView nearestParent;
    protected View nearestParentDivider;
    protected View hiddenParent;
    protected TextView topParent;
    protected VariantItemAdapter adapter;

    public VariantDialogFragment() {
        super(VariantDialogFragment.class);
    }

    @Override
    public View getContentView() {
        // Everything is wired on the first call, so currentValue must already be a non-null
        // VariantGroup at that point.
        if (contentView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            contentView = inflater.inflate(R.layout.variant_dialog_fragment, null);

            final ListView lv = ViewUtils.getListView(contentView, R.id.listView);
            lv.setOnTouchListener(new MyOnTouchListener());

            nearestParent = ViewUtils.getTextView(contentView, R.id.nearestParent);
            nearestParentDivider = ViewUtils.getSimpleView(contentView, R.id.divider);
            nearestParent.setOnClickListener(new NearestParentClickListener());

            topParent = ViewUtils.getTextView(contentView, R.id.topParent);
            topParent.setOnClickListener(new TopParentClickListener());

            hiddenParent = ViewUtils.getSimpleView(contentView, R.id.hiddenParent);

            // The adapter has to exist before setContent, which fills it.
            adapter = new VariantItemAdapter();

            variantsGroup = (VariantGroup) currentValue;
            // A preselected item gets the checked radio drawable in getView.
            if (variantsGroup.hasSelectedVariant())
                selectedVariant = variantsGroup.getSelectedValue();

            setContent(variantsGroup.getVariants());

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new ItemClickListener());
        }
        return contentView;
    }

    @Override
    public boolean isValueEmpty() {
        return selectedVariant == null;
    }

    @Override
    protected Object getSelectedValue() {
        // CFArrayItem selections return their ID as a string; any other variant returns its int
        // variant id.
        if (selectedVariant instanceof CFArrayItem) {
            return ((CFArrayItem) selectedVariant).getID().toString();
        } else {
            return selectedVariant.getVariantId();
        }
    }

    @Override
    protected Object getSelectedValueForLog() {
        // When a variant is selected, the log shows that variant's text.
        if (selectedVariant != null)
            return selectedVariant.getValueFromString();
        return super.getSelectedValueForLog();
    }

    /**
     * Replaces the list contents and then the breadcrumbs; every navigation step goes through
     * here.
     */
    protected void setContent(List<? extends VariantItem> content) {
        adapter.clear();
        for (VariantItem v : content) {
            adapter.add(v);
        }
        adapter.notifyDataSetChanged();
        updateParentsViews();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void injectDependencies() {
    }

    /**
     * Shows breadcrumbs by path length. For [A, root], only topParent shows the root label. For
     * [B, A, root], nearestParent shows A, the divider shows, and topParent shows the root. With
     * more than three entries, hiddenParent replaces the divider to stand for the skipped levels.
     */
    protected void updateParentsViews() {
        switch (parentsQueue.size()) {
            case 0: {
                ViewUtils.setVisible(nearestParent, false);
                ViewUtils.setVisible(nearestParentDivider, false);
                ViewUtils.setVisible(hiddenParent, false);
                ViewUtils.setVisible(topParent, false);
                break;
            }
            case 1: {
                ViewUtils.setVisible(nearestParent, true);
                ViewUtils.setVisible(nearestParentDivider, false);
                ViewUtils.setVisible(hiddenParent, false);
                ViewUtils.setVisible(topParent, false);
                nearestParent.setText(parentsQueue.getFirst().getValueFromString());
                break;
            }
            case 2: {
                ViewUtils.setVisible(nearestParent, false);
                ViewUtils.setVisible(nearestParentDivider, false);
                ViewUtils.setVisible(hiddenParent, false);
                ViewUtils.setVisible(topParent, true);
                nearestParent.setText(parentsQueue.getFirst().getValueFromString());
                topParent.setText(parentsQueue.getLast().getValueFromString());
                break;
            }
            default: {
                ViewUtils.setVisible(nearestParent, true);
                ViewUtils.setVisible(nearestParentDivider, parentsQueue.size() == 3);
                ViewUtils.setVisible(hiddenParent, parentsQueue.size() > 3);
                ViewUtils.setVisible(topParent, true);
                nearestParent.setText(parentsQueue.get(1).getValueFromString());
                topParent.setText(parentsQueue.getLast().getValueFromString());
                break;
            }
        }
    }

    /**
     * Resource 0 is passed because getView inflates its own row layout.
     */
    final class VariantItemAdapter extends ArrayAdapter<VariantItem> {

        public VariantItemAdapter() {
            super(VariantDialogFragment.this.getActivity(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final VariantItem item = getItem(position);
            // New rows store a ViewHolder in their tag; recycled rows reuse it.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                //noinspection AndroidLintInflateParams
                convertView = inflater.inflate(R.layout.item_variant, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.title = ViewUtils.getTextView(convertView, R.id.title);
                convertView.setTag(viewHolder);
            }
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.title.setText(item.getValueFromString());
            Drawable dr = null;

            // The check mark wins over the arrow. Matching is by variant id, not by identity, so
            // any item with the selected id is shown as checked.
            if (selectedVariant != null && selectedVariant.getVariantId() == item.getVariantId()) {
                dr = getResources().getDrawable(R.drawable.radio_checked);
            } else if (!item.getSubVariants().isEmpty()) {
                dr = getResources().getDrawable(R.drawable.ic_arrow_right);
            } else {
                dr = getResources().getDrawable(R.drawable.radio_base);
            }

            viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, dr, null);
            viewHolder.title.invalidate();
            return convertView;
        }

        class ViewHolder {
            TextView title;
        }
    }

    final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The external listener hears every tap, on groups and on leaves, before navigation
            // happens.
            final VariantItem selection = (VariantItem) parent.getItemAtPosition(position);

            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(selection);

            final List<? extends VariantItem> subItems = selection.getSubVariants();
            if (subItems.isEmpty()) {
                onChildItemClick(selection);
            } else {
                onParentItemClick(selection, subItems);
            }
        }

        /**
         * Redraws the list to move the check mark. In clickReductionMode, a leaf tap confirms the
         * dialog at once.
         */
        protected void onChildItemClick(VariantItem selection) {
            selectedVariant = selection;
            adapter.notifyDataSetChanged();
            if (clickReductionMode) {
                positiveButtonClick();
            }
        }

        protected void onParentItemClick(VariantItem selection, List<? extends VariantItem> subItems) {
            // The root is pushed only when leaving the top level; tapping group A there gives [A,
            // root], and a deeper tap on B gives [B, A, root].
            if (parentsQueue.isEmpty()) {
                parentsQueue.addFirst(new RootItem());
            }
            parentsQueue.addFirst(selection);
            setContent(subItems);
        }
    }

    final class TopParentClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The last entry is always RootItem, whose sub-variants are the top-level list, so the
            // path is cleared.
            final VariantItem parent = parentsQueue.removeLast();
            parentsQueue.clear();
            setContent(parent.getSubVariants());
        }
    }

    final class NearestParentClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final VariantItem parent;
            // The path is [current, nearest shown, ..., root]. With one entry, that entry is the
            // root and the path becomes empty. With two entries, index 1 is the root. Otherwise,
            // the parent at index 1 becomes the current level, and the entry it replaces is
            // dropped. For example, [B, A, root] becomes [A, root] while A's sub-variants are shown.
            switch (parentsQueue.size()) {
                case 1: {
                    parent = parentsQueue.removeFirst();
                    break;
                }
                case 2: {
                    parent = parentsQueue.remove(1);
                    parentsQueue.clear();
                    break;
                }
                default: {
                    parent = parentsQueue.get(1);
                    parentsQueue.removeFirst();
                    break;
                }
            }
            setContent(parent.getSubVariants());
        }
    }

    /**
     * While the finger is down, the parent is told not to intercept, so the list can scroll inside
     * a scrolling container; releasing the finger lets the parent intercept again.
     */
    private static class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
            }
            // The event is forwarded to the list so it still scrolls and handles clicks; returning
            // true marks the event as consumed.
            v.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Data contract for currentValue: the top-level variants plus an optional preselected item.
     */
    public interface VariantGroup {
        List<? extends VariantItem> getVariants();

        boolean hasSelectedVariant();

        VariantItem getSelectedValue();

        /**
         * An item with an empty sub-variant list is a leaf; a non-empty list makes it an openable
         * group.
         */
        interface VariantItem {
            String getValueFromString();

            int getVariantId();

            List<? extends VariantItem> getSubVariants();
        }
    }

    /**
     * Synthetic breadcrumb entry with a localized label; its children are always read fresh from
     * currentValue.
     */
    final class RootItem implements VariantItem {

        @Override
        public String getValueFromString() {
            return l10n.getStringFor(R.string.main_upper_case);
        }

        @Override
        public int getVariantId() {
            return ROOT_ID;
        }

        @Override
        public List<? extends VariantItem> getSubVariants() {
            variantsGroup = (VariantGroup) currentValue;
            return variantsGroup.getVariants();
        }
    }

    public static class Builder extends SimpleDialogFragment.Builder {
        private OnItemClickListener mOnItemClickListener;

        public Builder() {
            // The type is fixed to ENUM, and setType refuses any change.
            super(DialogType.ENUM);
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
            return this;
        }

        @Override
        public Builder setType(DialogType type) {
            throw new UnsupportedOperationException("You can't change dialog type");
        }

        @Override
        public VariantDialogFragment build() {
            // A value is required because getContentView casts it to VariantGroup.
            if (mCurrentValue == null) {
                throw new ProcessBuilderDialogException("You need set value for this dialog type");
            }
            final VariantDialogFragment dialog = new VariantDialogFragment();
            dialog.setOnItemClickListener(mOnItemClickListener);
            preBuild(dialog);

            DependencyInjector.injectDependency(dialog);
            return dialog;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(VariantItem variantItems);
    }
}
