/*
 * Shows a menu of tappable rows, built from ListItems collected before display, as a centred
 * dialog, a top-end context menu or a top-centre drop-down. Callers configure it with setListener,
 * addListItem, showToolbar and showDeleteButton. onCreateView reads that configuration only once,
 * so all of these calls must happen before the view is created. onCreateView builds the rows with
 * dividers between them, sets up the title, subtitle, toolbar, delete, cover and close views, and
 * then onStart positions and sizes the window according to Style. Tapping a row or the delete
 * button dismisses the dialog and then notifies the listener.
 */
package com.lanberix.streamline.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ListDialogFragment extends BaseDialogFragment {

    /**
     * onListItemClick receives the id passed to addListItem, not the row position. onDeleteClick
     * comes from the delete button.
     */
    public interface ListItemClickListener {

        void onListItemClick(int itemId);

        void onDeleteClick();
    }

    /**
     * Chooses the window gravity, width, dimming and padding in onStart, and whether the cover and
     * close views are visible in onCreateView.
     */
    public enum Style {
        DIALOG,
        CONTEXT_MENU,
        DROP_DOWN_CENTER
    }

    protected ListItemClickListener listener;

    /**
     * Rows are built from this list only in onCreateView, so items added afterwards do not appear.
     */
    protected List<ListItem> items;
    protected Style style;

    /**
     * Defaults: the toolbar is hidden and the delete button is shown.
     */
    private boolean isToolbarVisible = false;
    private boolean isDeleteButtonVisible = true;

    public ListDialogFragment(Style style) {
        super(ListDialogFragment.class);

        items = new ArrayList<>();
        this.style = style;
    }

    public ListDialogFragment() {
        this(Style.DIALOG);
    }

    public void setListener(ListItemClickListener listener) {
        this.listener = listener;
    }

    public void addListItem(int itemId, String title) {
        // A drawable id of 0 means no icon, because makeItemView shows the icon only for ids above
        // 0.
        addListItem(itemId, title, 0);
    }

    public void addListItem(int itemId, String title, int drawableId) {
        items.add(new ListItem(itemId, drawableId, title));
    }

    public void addListItem(ListItem item) {
        items.add(item);
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    protected void injectDependencies() {

    }

    @Override
    public View getFocusedView() {
        return getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to be called before the dialog is created, which is why it is placed in
        // onCreate.
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_dialog_fragment, container, false);

        TableLayout table = ViewUtils.getTableLayout(view, R.id.table);
        // Dividers go only between rows. For example, 3 items give item, divider, item, divider,
        // item; an empty list adds nothing.
        for (int i = 0; i < items.size(); i++) {
            table.addView(makeItemView(items.get(i)));
            if (i < items.size() - 1) {
                table.addView(makeDividerView());
            }
        }

        // mTitle and mSubTitle come from the base class. TextUtils.isEmpty treats null and ""
        // alike, so either value hides the view.
        boolean hasTitle = !TextUtils.isEmpty(mTitle);
        TextView title = ViewUtils.getTextView(view, R.id.title);
        // Lets a title that is longer than its view scroll inside its bounds.
        title.setMovementMethod(new ScrollingMovementMethod());
        title.setText(mTitle);
        ViewUtils.setVisible(title, hasTitle);

        boolean hasSubTitle = !TextUtils.isEmpty(mSubTitle);
        TextView subtitle = ViewUtils.getTextView(view, R.id.sub_title);
        subtitle.setMovementMethod(new ScrollingMovementMethod());
        subtitle.setText(mSubTitle);
        ViewUtils.setVisible(subtitle, hasSubTitle);

        FrameLayout toolbar = ViewUtils.getFrameView(view, R.id.toolbar);
        ViewUtils.setVisible(toolbar, this.isToolbarVisible);

        View delete = view.findViewById(R.id.buttonDelete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first; a null listener leaves the tap as a plain close.
                dismiss();

                if (listener != null) {
                    listener.onDeleteClick();
                }
            }
        });
        ViewUtils.setVisible(delete, this.isDeleteButtonVisible);

        View actionBarCover = ViewUtils.getSimpleView(view, R.id.actionBarCover);
        // The cover is shown only for CONTEXT_MENU, where tapping it closes the menu.
        ViewUtils.setVisible(actionBarCover, this.style == Style.CONTEXT_MENU);
        actionBarCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // In DIALOG style, the scroll container and the table are stretched to the full width of
        // the dialog content.
        if (style == Style.DIALOG) {
            View scroll = view.findViewById(R.id.scroll);
            ViewGroup.LayoutParams lp = scroll.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            scroll.setLayoutParams(lp);

            View table2 = view.findViewById(R.id.table);
            lp = table2.getLayoutParams();

            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            table2.setLayoutParams(lp);
        }

        View btnClose = view.findViewById(R.id.btn_close);
        ViewUtils.setVisible(btnClose, style == Style.DIALOG);
        // The close button is shown only for DIALOG and calls the base class's interrupt() rather
        // than dismiss().
        btnClose.setOnClickListener(v -> interrupt());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (style == Style.CONTEXT_MENU) {

            // CONTEXT_MENU pads only the end side, anchors the window at the top end, removes
            // dimming and wraps the width to the content.
            int padding = getResources().getDimensionPixelSize(R.dimen.padding_base);
            getView().setPadding(0, 0, padding, 0);

            Window window = getDialog().getWindow();
            window.setGravity(Gravity.TOP | Gravity.END);

            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0;
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);

        } else if (style == Style.DIALOG) {
            // DIALOG pads all four sides and wraps the width, keeping the default gravity and
            // dimming.
            int padding = getResources().getDimensionPixelSize(R.dimen.dp16);
            getView().setPadding(padding, padding, padding, padding);

            Window window = getDialog().getWindow();

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        } else if (style == Style.DROP_DOWN_CENTER) {
            Window window = getDialog().getWindow();

            WindowManager.LayoutParams params = window.getAttributes();

            // no dimming behind the dialog
            params.dimAmount = 0;

            // wrap content width
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;

            //make it to be under the action bar
            final TypedValue tv = new TypedValue();
            // If the theme does not define actionBarSize, no top padding is added and the
            // drop-down starts at the very top. Otherwise, complexToDimensionPixelSize converts
            // the attribute to pixels for the current display.
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

                getView().setPadding(0, actionBarHeight, 0, 0);
            }

            window.setAttributes(params);

            // put it on the top center of the screen
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }

    }

    /**
     * Builds one row, whose click dismisses the dialog and then reports listItem.id. The row is
     * inflated with no parent, so its layout params come from the table it is added to.
     */
    protected View makeItemView(final ListItem listItem) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog_fragment_item, null);

        ViewUtils.getTextView(view, R.id.title).setText(listItem.title);
        boolean withIcon = listItem.drawableId > 0;
        ImageView icon = ViewUtils.getImageView(view, R.id.icon);
        ViewUtils.setVisible(icon, withIcon);
        if (withIcon) {
            icon.setImageResource(listItem.drawableId);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onListItemClick(listItem.id);
                }
            }
        });
        return view;
    }

    protected View makeDividerView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.table_row_divider, null);
    }

    /**
     * Read only in onCreateView, so it has no effect once the view exists.
     */
    public void showToolbar(boolean show) {
        this.isToolbarVisible = show;
    }

    /**
     * Read only in onCreateView, so it has no effect once the view exists.
     */
    public void showDeleteButton(boolean show) {
        this.isDeleteButtonVisible = show;
    }

    /**
     * The fields are package-private and read only by makeItemView. A drawableId of 0 or below
     * gives a row with no icon.
     */
    public static final class ListItem {
        int id;
        int drawableId;
        String title;

        public ListItem(int id, int drawableId, String title) {
            this.id = id;
            this.drawableId = drawableId;
            this.title = title;
        }

    }

}
