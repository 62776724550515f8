/*
 * Creates a chat room: the user enters a name and picks one chat user group from a selection
 * dialog, then taps the Done menu item. The name and chosen group id live in a Parcelable
 * ViewHolder; saveState writes it into a bundle, and onCreateView reads it back from the fragment
 * arguments to rebuild the form. ChatGroupVariantGroups adapts the group list to the variant
 * dialog and tracks which one is selected. Done validates the name and selection first, then runs
 * a ChatRoomCreator that sends the group and name and leaves the screen on success.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ChatProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.ChatProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ChatUserGroup;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.widget.HeaderPanel;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatRoomCreateFragment extends AboveFragment {

    private static final String KEY_VIEWHOLDER = "viewholder";
    protected EditText editTextRoomName;
    protected ChatGroupVariantGroups chatGroupVariants;
    @Dependency(type = ChatProviderImpl.class)
    protected ChatProvider chatProvider;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    StreamlineResourceProvider resourceProvider;

    protected ViewHolder viewHolder = new ViewHolder();

    public ChatRoomCreateFragment() {
        super(ChatRoomCreateFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.title_create_chat_room);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.done;
    }

    /**
     * Checks run in order: the name first, then the group. The creator starts only when both pass,
     * which also guarantees that getSelectedChatGroup has a valid index.
     */
    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        log.toInfo("Done btn clicked");
        String name = editTextRoomName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            toastProvider.showWarning(l10n.getStringFor(R.string.please_enter_chat_room_name));
        } else if (!chatGroupVariants.hasSelectedVariant()) {
            toastProvider.showWarning(l10n.getStringFor(R.string.please_select_chat_group));
        } else {
            new ChatRoomCreator().execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // State saved by saveState under the same key is restored here. When nothing was saved,
        // the fresh ViewHolder is kept.
        ViewHolder savedViewHolder = getArguments().getParcelable(makeSavedStateKey(KEY_VIEWHOLDER));
        if (savedViewHolder != null) {
            viewHolder = savedViewHolder;
        }
        View view = inflater.inflate(R.layout.chat_room_create_new, container, false);
        initViews(view);
        return view;
    }

    protected void initViews(View view) {
        editTextRoomName = ViewUtils.getEditText(view, R.id.name);
        editTextRoomName.setText(viewHolder.name);

        // The group list and the variant wrapper are rebuilt every time the view is created, so a
        // selection has to be restored from viewHolder.chatGroupId.
        final List<ChatUserGroup> chatUserGroups = resourceProvider.getChatUserGroups();
        chatGroupVariants = new ChatGroupVariantGroups(chatUserGroups);

        final HeaderPanel chatGroupPanel = ViewUtils.getHeaderPanel(view, R.id.group);
        // If the saved id is no longer in the list, nothing is selected and the panel keeps its
        // layout text.
        if (viewHolder.chatGroupId != -1) {
            chatGroupVariants.setSelectedItemID(viewHolder.chatGroupId);
            updateChatGroupPanel(chatGroupPanel, viewHolder.chatGroupId);
        }
        chatGroupPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no groups there is nothing to choose from, so a warning is shown instead of
                // the dialog.
                if (chatUserGroups.isEmpty()) {
                    final String errorMessage = l10n.getStringFor(R.string.no_groups);
                    toastProvider.showWarning(errorMessage);
                    return;
                }

                SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory
                        .create(SimpleDialogFragment.DialogType.ENUM)
                        .setTitle(l10n.getStringFor(R.string.select_chat_group))
                        .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                        .makePositiveButton(l10n.getStringFor(R.string.ok))
                        .setVisualValue(chatGroupVariants)
                        .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {

                            @Override
                            public void onValueChanged(Object oldValue, Object newValue) {
                                // The new value is unboxed as the chosen group id. It is stored in
                                // viewHolder so that saveState keeps it.
                                int selectedValueId = (int)newValue;
                                viewHolder.chatGroupId = selectedValueId;
                                updateChatGroupPanel(chatGroupPanel, selectedValueId);
                            }
                        })
                        .build();
                dialogProvider.show(dialogFragment, "select chat group");
            }
        });
    }

    /**
     * The panel shows the group's name only when the id matches a group; otherwise it is left
     * unchanged.
     */
    protected void updateChatGroupPanel(HeaderPanel chatGroupPanel, int selectedId) {
        chatGroupVariants.setSelectedItemID(selectedId);
        if (!chatGroupVariants.hasSelectedVariant()) {
            return;
        }
        VariantDialogFragment.VariantGroup.VariantItem variantItem = chatGroupVariants.getSelectedValue();
        String value = variantItem.getValueFromString();
        chatGroupPanel.setText(value);
    }

    @Override
    public void saveState(Bundle outState) {
        // The name is copied from the field at save time, because the holder is not updated as the
        // user types. chatGroupId is already kept current by the dialog callback.
        viewHolder.name = editTextRoomName.getText().toString();
        outState.putParcelable(makeSavedStateKey(KEY_VIEWHOLDER), viewHolder);
        super.saveState(outState);
    }

    static final class ViewHolder implements Parcelable {

        // -1 means no chat group has been chosen
        public int chatGroupId = -1;
        public String name = "";

        ViewHolder() {
        }

        /**
         * Reads fields in the same order writeToParcel writes them (int, then string). The two
         * must stay in step.
         */
        ViewHolder(Parcel src) {
            chatGroupId = src.readInt();
            name = src.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(chatGroupId);
            dest.writeString(name);
        }

        public static final Creator CREATOR = new Creator() {

            @Override
            public ViewHolder createFromParcel(Parcel src) {
                return new ViewHolder(src);
            }

            @Override
            public ViewHolder[] newArray(int size) {
                return new ViewHolder[size];
            }

        };
    }

    /**
     * Presents the groups as a flat, single-level list of variants with no sub-variants.
     * selectedIndex is a position in items, not a group id.
     */
    static final class ChatGroupVariantGroups implements VariantDialogFragment.VariantGroup {

        static class ChatGroupVariantItem implements VariantItem {

            ChatUserGroup chatUserGroup;

            ChatGroupVariantItem(ChatUserGroup chatUserGroup) {
                this.chatUserGroup = chatUserGroup;
            }

            @Override
            public String getValueFromString() {
                return chatUserGroup.getName();
            }

            @Override
            public int getVariantId() {
                return chatUserGroup.getId();
            }

            @Override
            public List<? extends VariantItem> getSubVariants() {
                return Collections.emptyList();
            }
        }

        List<ChatGroupVariantItem> items = new ArrayList<ChatGroupVariantItem>();
        // -1 until a group is selected
        int selectedIndex = -1;

        ChatGroupVariantGroups(List<ChatUserGroup> chatUserGroups) {
            for (ChatUserGroup chatUserGroup : chatUserGroups) {
                items.add(new ChatGroupVariantItem(chatUserGroup));
            }
        }

        @Override
        public List<? extends VariantDialogFragment.VariantGroup.VariantItem> getVariants() {
            return items;
        }

        @Override
        public boolean hasSelectedVariant() {
            return selectedIndex != -1;
        }

        @Override
        public VariantDialogFragment.VariantGroup.VariantItem getSelectedValue() {
            // Both getters require hasSelectedVariant(). With selectedIndex at -1, ArrayList.get
            // throws IndexOutOfBoundsException.
            return items.get(selectedIndex);
        }

        public ChatUserGroup getSelectedChatGroup() {
            return items.get(selectedIndex).chatUserGroup;
        }

        /**
         * Selects the first item whose group id matches. An unmatched id leaves the previous
         * selection in place; for example, ids [5, 7]: selecting 7 gives index 1, then selecting 9
         * keeps index 1.
         */
        public void setSelectedItemID(int id) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).chatUserGroup.getId() == id) {
                    selectedIndex = i;
                    return;
                }
            }
        }
    }

    final class ChatRoomCreator extends ProgressTaskDialog {

        String chatRoomName;

        public ChatRoomCreator() {
            super(l10n.getStringFor(R.string.progress_creating_chat_room));
            // The name is read from the view when the task is built, before doInBackground runs.
            // The group, by contrast, is read only when the request is sent.
            chatRoomName = ViewUtils.getEditText(ChatRoomCreateFragment.this.getView(), R.id.name)
                    .getText().toString();
        }

        @Override
        protected void doInBackground() throws StatusException {
            ChatRoomCreateFragment.this.chatProvider.createChatRoom(
                    chatGroupVariants.getSelectedChatGroup(),
                    chatRoomName
            );
        }

        @Override
        public void onCompleted() {
            toastProvider.showInfo(l10n.getStringFor(R.string.chat_room_created_message));
            // Simulates a back press to leave the create screen after the confirmation toast.
            ChatRoomCreateFragment.this.getActivity().onBackPressed();
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }

}
