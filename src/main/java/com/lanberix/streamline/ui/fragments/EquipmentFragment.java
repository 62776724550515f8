/*
 * Shows equipment items grouped under heads in an expandable list, lets the user change each
 * item's availability, and submits the result. Creating the view starts a background sync, and
 * when it completes the sync builds the adapter that the tap, context-menu and dialog handlers
 * later read. A tap marks an untouched item available, or asks to clear an unavailable one. A long
 * press on an item opens a reason dialog that marks it unavailable. The action bar's Done item
 * sends the approval in the background and reports the outcome in a toast.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.EquipmentProvider;
import com.lanberix.streamline.core.controller.provider.EquipmentProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.EquipmentHead;
import com.lanberix.streamline.core.model.EquipmentItem;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.adapter.EquipmentAdapter;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

public class EquipmentFragment extends AboveFragment {

	/**
	 * The list view is bound in onCreateView, before the sync task that fills it is started.
	 */
	protected ExpandableListView listView;
	/**
	 * Stays unassigned until EquipmentSync.onCompleted runs, and a new adapter replaces it after
	 * each completed sync.
	 */
	protected EquipmentAdapter adapter;

	/**
	 * The Dependency annotation names EquipmentProviderImpl as the type to supply. The provider
	 * does the syncing, keeps reasons per item id, and approves the equipment.
	 */
	@Dependency(type = EquipmentProviderImpl.class)
	protected EquipmentProvider equipmentProvider;

	public EquipmentFragment() {
		super(EquipmentFragment.class);
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public int getActionBarMenuID() {
		return R.menu.done;
	}

	/**
	 * The item's id is not checked, so any item in the action bar menu triggers the send.
	 */
	@Override
	public void onMenuItemSelected(MenuItem item) {
		log.toInfo("Done btn clicked");
		sendEquipment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.equipment_fragment, container,
				false);
		listView = ViewUtils.getExpandableListView(root, R.id.listView);
		listView.setOnChildClickListener(new OnItemClickListener());
		// Registering the list lets a long press reach onCreateContextMenu.
		registerForContextMenu(listView);
		// Runs asynchronously, so the view is returned before the adapter exists.
		syncEquipment();

		return root;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		// Only child rows get menu entries. A long press on a group header leaves the menu empty.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			getActivity().getMenuInflater().inflate(R.menu.equipment_context, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		switch (item.getItemId()) {
			case R.id.mark_unavailable:
				final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
				// The packed position holds both indexes. For example, the third item of the first
				// head gives group 0 and child 2.
				int groupPos  = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
				final EquipmentItem equipmentItem = adapter.getChild(groupPos, childPos);
				showMarkUnavailableDialog(equipmentItem);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	protected void showMarkUnavailableDialog(final EquipmentItem item){
		// A reason stored earlier for this item fills the dialog. When there is none, the field
		// starts as an empty string.
		final String reason = equipmentProvider.getReason(item.getId());
		SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
				.setTitle(l10n.getStringFor(R.string.equipment_reason_title))
				.makeNegativeButton(l10n.getStringFor(R.string.cancel)).makePositiveButton(l10n.getStringFor(R.string.ok))
				.setVisualValue(reason != null ? reason : "")
				.setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
					@Override
					public void onValueChanged(Object oldValue, Object newValue) {
						// The text is saved as the reason, and the flags are set to unavailable
						// true and available false so that the two states never hold together.
						String r = newValue.toString();
						equipmentProvider.addReason(item.getId(), r);
						item.setUnavailable(true);
						item.setAvailable(false);
						adapter.notifyDataSetChanged();
					}
				}).build();
		dialogProvider.show(dialog, "equipment_reason");
	}

	/**
	 * The approval call runs in doInBackground. A StatusException from it reaches onInterrupted
	 * and shows its message.
	 */
	protected void sendEquipment(){
		new ProgressTaskDialog(l10n.getStringFor(R.string.progress_send_equipment)){

			@Override
			protected void doInBackground() throws StatusException {
				equipmentProvider.approveEquipment();
			}

			@Override
			public void onCompleted() {
				toastProvider.showInfo(l10n.getStringFor(R.string.sent_successfully));
			}

			@Override
			public void onInterrupted(StatusException exc) {
				toastProvider.showError(exc.getMessage());
			}
		}.execute();
	}

	protected void syncEquipment() {
		new EquipmentSync(l10n.getStringFor(R.string.sync_equipment)).execute();
	}


	protected class EquipmentSync extends ProgressTaskDialog{

		/**
		 * Filled in the background and read on completion to build the adapter.
		 */
		protected List<EquipmentHead> equipmentHeads;

		public EquipmentSync(String mess){
			super(mess);
		}
		@Override
		protected void doInBackground() throws StatusException {
			equipmentHeads = equipmentProvider.syncEquipment();
		}

		@Override
		public void onCompleted() {
			adapter = new EquipmentAdapter(getActivity(), equipmentHeads);
			listView.setAdapter(adapter);
		}

		@Override
		public void onInterrupted(StatusException exc) {
			toastProvider.showError(exc.getMessage());
		}
	}

	/**
	 * Confirming removes the stored reason and clears both flags. The item returns to the
	 * untouched state, and its next tap marks it available.
	 */
	void showRemoveUnavailableDialog(final EquipmentItem item) {

		CustomViewDialogFragment.OnButtonListener onBtnListener = new CustomViewDialogFragment.OnButtonListener() {
			@Override
			public void onPositiveClick() {
				equipmentProvider.removeReason(item.getId());
				item.setUnavailable(false);
				item.setAvailable(false);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNegativeClick() {
			}

			@Override
			public void onClearClick() {
			}
		};

		SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create().setTitle(l10n.getStringFor(R.string.equipment))
				.makeNegativeButton(l10n.getStringFor(R.string.cancel)).makePositiveButton(l10n.getStringFor(R.string.ok))
				.setVisualValue(l10n.getStringFor(R.string.equipment_remove_unavailable_question))
				.setOnButtonListener(onBtnListener)
				.build();

		dialogProvider.show(dialog, "equipment_make_available");
	}

	class OnItemClickListener implements ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			EquipmentItem equipmentItem = adapter.getChild(groupPosition, childPosition);
			// Untouched means neither flag is set, and then the tap marks the item available. An
			// unavailable item opens the clearing dialog instead. A tap on an item that is already
			// available changes nothing.
			if (!equipmentItem.isAvailable() && !equipmentItem.isUnavailable()){
				equipmentItem.setAvailable(true);
			}
			else if (equipmentItem.isUnavailable()){
				showRemoveUnavailableDialog(equipmentItem);
			}
			adapter.notifyDataSetChanged();
			return true;
		}
	}

}
