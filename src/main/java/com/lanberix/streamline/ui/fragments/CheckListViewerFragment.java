/*
 * Shows a nested checklist in a list and lets the user drill into folders and step back out. A
 * stack of opened folders decides what the list shows: when it is empty, the top-level group from
 * getCurrentGroupToShow; otherwise, the content of the most recently opened folder. Tapping a
 * folder row pushes it and redraws, and the back button pops one folder. Other row taps open media
 * or an info dialog, and the quick-action buttons on a row open a media attribute or the comment.
 * listView is never assigned here, so a subclass must set it before onViewCreated runs.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewDecorator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

abstract class CheckListViewerFragment extends FlexObjectViewerFragment {

	/**
	 * The last element is the folder now on screen; an empty stack means the top level is shown.
	 */
	protected LinkedList<FlexFolder> templateNavigationStack = new LinkedList<FlexFolder>();
	protected ListView listView;

	CheckListViewerFragment(Class tClass) {
		super(tClass);
	}

	@Override
	public boolean onBackButtonPressed() {
		// Only a non-empty stack is popped; the redraw then shows the parent folder, or the
		// top-level group once the stack is empty again.
		if (templateNavigationStack.isEmpty()) {
			// return true as we are on first level (first user's step)
			return true;
		} else {
			templateNavigationStack.removeLast();
		}
		updateScreen();
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter starts empty; its rows are filled by updateCurrentFolder on each
		// updateScreen.
		FlexObjectRowViewDecorator adapter = new FlexObjectRowViewDecorator(getActivity(), new ArrayList<FlexBase>());
		adapter.setViewType(FlexObjectRowViewDecorator.ViewType.ONLY_VIEW_ATTRS);
		adapter.setContextClickListener(new QuickActionContextClickListener());
		listView.setAdapter(adapter);
		adapter.setItemClickListener(getItemClickListener());
	}

	@Override
	protected ArrayAdapter<FlexBase> getViewAdapter() {
		// The cast relies on onViewCreated having installed the decorator adapter on listView.
		return (FlexObjectRowViewDecorator) listView.getAdapter();
	}

	@Override
	protected void updateScreen() {
		// The adapter is refilled first, so the superclass update works on the current folder's
		// items.
		updateCurrentFolder();
		super.updateScreen();
	}

	public ItemClickListener getItemClickListener() {
		return new ItemClickListener();
	}
	
	protected abstract List<FlexBase> getCurrentGroupToShow();
	
	// ////////////////////////////////////////////////////////////
	// ///// Item ListenerClass

	final class ItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The position comes from the clicked row view, so one listener instance serves every
			// row.
			int index = listView.getPositionForView(view);
			FlexBase item = getViewAdapter().getItem(index);
			if (item.getType() == FlexType.SET) {
				// open folder
				onShowNewFolder((FlexFolder) item);
			} else {
				// Any empty non-folder item only gets a warning. Among the others, MEDIA items
				// open as media, CHECK items do nothing, and every remaining type is cast to
				// FlexValue for the info dialog.
				if (item.isEmpty()) {
					toastProvider.showWarning(l10n.getStringFor(R.string.canceled), l10n.getStringFor(R.string.this_item_is_empty));
				} else if (item.getType() == FlexType.MEDIA) {
					showFlexMedia((FlexMedia) item);
				} else if (item.getType() != FlexType.CHECK) {
					// checks have no info to display
					showInfoDialog((FlexValue) item);
				}
			}
		}

		void onShowNewFolder(FlexFolder folder) {
			templateNavigationStack.add(folder);
			
			//update view
			updateScreen();
		}

	}

	/**
	 * Clears and re-adds every row, so the list always mirrors the stack top, or the abstract
	 * top-level group when the stack is empty.
	 */
	void updateCurrentFolder() {
		getViewAdapter().clear();
		List<FlexBase> folderToAdd;
		if (templateNavigationStack.isEmpty()) {
			// on first level!
			folderToAdd = getCurrentGroupToShow();
		} else {
			// get last element
			folderToAdd = templateNavigationStack.getLast().getContent();
		}
		
		for (FlexBase base : folderToAdd) {
			getViewAdapter().add(base);
		}
	}

	final class QuickActionContextClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int index = listView.getPositionForView(v);
			FlexBase item = getViewAdapter().getItem(index);
			// The button id picks the attribute; a click from any other view id does nothing. The
			// media buttons cast the row item to FlexValue.
			switch (v.getId()) {
			case R.id.buttonAudio:
				onMediaAttributeClick((FlexValue) item, FlexMediaType.convert(FlexAttributeType.AUDIO));
				return;
			case R.id.buttonVideo:
				onMediaAttributeClick((FlexValue) item, FlexMediaType.convert(FlexAttributeType.VIDEO));
				return;
			case R.id.buttonPhoto:
				onMediaAttributeClick((FlexValue) item, FlexMediaType.convert(FlexAttributeType.PHOTO));
				return;
			case R.id.buttonComments:
				showComment(item.getAttributeByType(FlexAttributeType.COMMENT));
				return;

			}
		}

	}
}
