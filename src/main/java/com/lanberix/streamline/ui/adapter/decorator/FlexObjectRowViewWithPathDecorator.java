/*
 * Lists entries like the base adapter but adds a line to each row naming the folder path that
 * leads to that entry. Each entry is wrapped in a PathItem, and pathItems is kept index-aligned
 * with the adapter's own list: the add and clear overrides change both lists together, and getView
 * reads the item and its path at the same position. Rows use an extended layout and holder that
 * add the path text view, whose clicks go to pathClickListener.
 */
package com.lanberix.streamline.ui.adapter.decorator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.ui.adapter.viewholder.CheckListItemViewHolder;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FlexObjectRowViewWithPathDecorator extends FlexObjectRowViewDecorator {
    /**
     * Parallel to the adapter's items: entry i here belongs to item i, so only changes made
     * through add and clear keep paths matched to rows.
     */
    protected List<PathItem> pathItems;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    protected View.OnClickListener pathClickListener;

    public FlexObjectRowViewWithPathDecorator(Context context) {
        // Starts empty on both sides, so entries only arrive through the add methods and both
        // lists grow together.
        super(context, new ArrayList<>());
        pathItems = new ArrayList<>();
    }

    public void setPathClickListener(View.OnClickListener pathClickListener) {
        this.pathClickListener = pathClickListener;
    }

    public void addAll(FlexBase ... objects) {
        addAll(Arrays.asList(objects));
    }

    public void addAll(Collection<? extends FlexBase> collection) {
        // Each element goes through add so it gets its own PathItem with an empty path.
        for (FlexBase object : collection) {
            add(object);
        }
    }

    /**
     * A bare item gets an empty path, so its path line shows only the label.
     */
    public void add(FlexBase object) {
        add(new PathItem(object));
    }

    public void add(PathItem object) {
        // The item goes into the adapter first and the PathItem second, keeping both lists the
        // same length.
        super.add(object.flexBase);
        pathItems.add(object);
    }

    /**
     * Returns the stored list itself; positions follow the adapter's order.
     */
    public List<FlexFolder> getPath(int index) {
        return pathItems.get(index).path;
    }

    public void clear() {
        super.clear();
        pathItems.clear();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        final FlexBase item = getItem(i);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The extended layout must hold the path view as well as every id the base initViews
            // looks up.
            view = inflater.inflate(R.layout.flex_object_row_item_extended, null, false);
            final CheckListItemViewHolderExtended viewHolder = new CheckListItemViewHolderExtended();
            initViews(viewHolder, view);
            view.setTag(viewHolder);

            viewHolder.buttonBarcode.setOnClickListener(contextClickListener);
            viewHolder.buttonComments.setOnClickListener(contextClickListener);
            viewHolder.buttonSkip.setOnClickListener(contextClickListener);
            viewHolder.buttonVideo.setOnClickListener(contextClickListener);
            viewHolder.buttonPhoto.setOnClickListener(contextClickListener);
            viewHolder.buttonAudio.setOnClickListener(contextClickListener);
            viewHolder.buttonHistory.setOnClickListener(contextClickListener);

            viewHolder.row.setOnClickListener(itemClickListener);

            // The path line has its own listener, separate from the row click.
            viewHolder.path.setOnClickListener(pathClickListener);
        }
        final CheckListItemViewHolderExtended viewHolder = (CheckListItemViewHolderExtended) view.getTag();
        // Calls the int overload so the path line is filled along with the base values.
        setValues(viewHolder, i);
        viewHolder.updateState(item, viewType, l10n, getContext());
        return view;
    }

    /**
     * An overload, not an override: it is chosen because the holder here is statically the
     * extended type.
     */
    protected void initViews(CheckListItemViewHolderExtended viewHolder, View view) {
        super.initViews(viewHolder, view);
        viewHolder.path = ViewUtils.getTextView(view, R.id.path);
    }

    protected void setValues(CheckListItemViewHolderExtended viewHolder, int i) {
        super.setValues(viewHolder, getItem(i));

        // The path text is prefixed by the localised label and a colon.
        String pathWordTitle = l10n.getStringFor(R.string.path);
        String pathString = pathItems.get(i).getPathString();
        viewHolder.path.setText(String.format("%s: %s", pathWordTitle, pathString));
    }

    static final class CheckListItemViewHolderExtended extends CheckListItemViewHolder {
        public TextView path;
    }

    public static final class PathItem {
        private static final String FOLDER_SEPARATOR = " -> ";

        public FlexBase flexBase;
        public List<FlexFolder> path;

        public PathItem(FlexBase flexBase) {
            // Uses the shared immutable empty list, so adding to this path throws.
            this(flexBase, Collections.<FlexFolder>emptyList());
        }

        public PathItem(FlexBase flexBase, List<FlexFolder> path) {
            this.flexBase = flexBase;
            this.path = path;
        }

        public String getPathString() {
            StringBuilder sb = new StringBuilder();
            // Each folder name is followed by the separator, the last one included, so folders A
            // then B give "A -> B -> " and an empty path gives an empty string.
            for (FlexFolder folder : path) {
                sb.append(folder.getName());
                sb.append(FOLDER_SEPARATOR);
            }
            return sb.toString();
        }
    }
}
