/*
 * Shows a side panel of filter switches, a search field and a list/folders view choice, and keeps
 * the applied choices in plain fields that the owning fragment reads back through the getters.
 * Opening the view copies the fields into the switches on each resume. The OK button, and either
 * view-type button, copies the switches back into the fields, hides the dialog and asks the
 * fragment to refresh. Clear resets the flags and pushes them back into the switches. The fields
 * are also written to and read from a Parcel in one fixed order. A fragment must be set before any
 * button that talks to it is pressed.
 */
package com.lanberix.streamline.ui.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.ui.fragments.EventFragment;
import com.lanberix.streamline.ui.widget.Switch;
import com.lanberix.streamline.utils.ViewUtils;

/**
 * Each boolean filter is kept twice: once as a field holding the last applied value, and once as
 * the on-screen switch holding what the user is editing.
 */
public class FilterPanelDialog extends BaseDialogFragment implements Parcelable {

	/**
	 * Key passed to dialogProvider.hide so that this panel closes itself.
	 */
	public static final String TAG_DIALOG = "filter_panel_dialog";

	/**
	 * Receives updateScreen and openLiveSearch calls; it is only assigned through setFragment.
	 */
	protected EventFragment fragment;

	public enum ViewType {
		LIST, FOLDERS
	}

	protected boolean hideLock;
	protected boolean onlyMandatory;
	protected boolean onlyEmpty;
	protected boolean isWithTextChecked;
	/**
	 * Starts as an empty string and is used with length() in initViews, so it has to be non-null
	 * whenever the views are built.
	 */
	protected String textForSearch;

	protected boolean textObject;
	protected boolean numericObject;
	protected boolean dateObject;
	protected boolean timeObject;
	protected boolean checkObject;
	protected boolean mediaObject;
	protected boolean folderObject;

	protected Switch switchHideLock;
	protected Switch switchOnlyMandatory;
	protected Switch switchOnlyEmpty;
	protected Switch switchWithText;

	protected Switch switchText;
	protected Switch switchNumeric;
	protected Switch switchDate;
	protected Switch switchTime;
	protected Switch switchCheck;
	protected Switch switchMedia;
	protected Switch switchFolder;

	protected EditText editWithText;
	protected ViewType viewType;
	protected UserProvider userProvider;
	
	/**
	 * Defaults to the list view with empty search text, and setCancelable(false) means the panel
	 * is left only through its own buttons.
	 */
	public FilterPanelDialog() {
		super(FilterPanelDialog.class);
		viewType = ViewType.LIST;
		textForSearch = "";
		DependencyInjector.injectDependency(this);
		setCancelable(false);
	}

	/**
	 * Reads the values in exactly the order writeToParcel writes them: four flags, the search
	 * string, seven type flags, then the view type. Changing one side without the other shifts
	 * every later value. Each int is treated as true only when it equals 1.
	 */
	public FilterPanelDialog(Parcel in) {
		super(FilterPanelDialog.class);
		DependencyInjector.injectDependency(this);
		hideLock = (in.readInt() == 1 ? true : false);
		onlyMandatory = (in.readInt() == 1 ? true : false);
		onlyEmpty = (in.readInt() == 1 ? true : false);
		isWithTextChecked = (in.readInt() == 1 ? true : false);
		textForSearch = in.readString();
		textObject = (in.readInt() == 1 ? true : false);
		numericObject = (in.readInt() == 1 ? true : false);
		dateObject = (in.readInt() == 1 ? true : false);
		timeObject = (in.readInt() == 1 ? true : false);
		checkObject = (in.readInt() == 1 ? true : false);
		mediaObject = (in.readInt() == 1 ? true : false);
		folderObject = (in.readInt() == 1 ? true : false);
		viewType = (ViewType) in.readSerializable();
	}

	public void setFragment(EventFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public View getFocusedView() {
		return null;
	}

	@Override
	public boolean needToShowKeyBoard() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		// Anchors the window to the top-right corner at full height, with its width set by the
		// content. A transparent background leaves the inflated layout's own background as the
		// only one drawn. The no-title feature is requested before the inflated view is returned
		// and attached.
		Window window = getDialog().getWindow();
		window.setGravity(Gravity.RIGHT | Gravity.TOP);

		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		window.setAttributes(params);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		View view = inflater.inflate(R.layout.event_panel, container, false);
		initViews(view);
		return view;
	}

	/**
	 * Finds every control, places the caret after any existing search text, and wires the buttons.
	 * Both view-type buttons share one OnApplyFilter instance, so picking a view type also applies
	 * the current switch states.
	 */
	protected void initViews(final View view) {
		switchHideLock = ViewUtils.getSwitch(view, R.id.hideLock);
		switchOnlyMandatory = ViewUtils.getSwitch(view, R.id.onlyMandatory);
		switchOnlyEmpty = ViewUtils.getSwitch(view, R.id.onlyEmpty);
		switchWithText = ViewUtils.getSwitch(view, R.id.withTextSwitch);
		switchText = ViewUtils.getSwitch(view, R.id.text);
		switchNumeric = ViewUtils.getSwitch(view, R.id.numeric);
		switchDate = ViewUtils.getSwitch(view, R.id.date);
		switchTime = ViewUtils.getSwitch(view, R.id.time);
		switchCheck = ViewUtils.getSwitch(view, R.id.check);
		switchMedia = ViewUtils.getSwitch(view, R.id.media);
		switchFolder = ViewUtils.getSwitch(view, R.id.folder);

		editWithText = ViewUtils.getEditText(view, R.id.withTextEdit);
		editWithText.setText(textForSearch);
		editWithText.setSelection(textForSearch.length());

		// Shows the search field only while the "with text" switch is on.
		switchWithText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ViewUtils.setVisible(editWithText, isChecked);
			}
		});

		// The two toggles act as a radio pair. Each click handler checks its own button, unchecks
		// the other and stores the matching viewType.
		final ToggleButton buttonList = ViewUtils.getToggleButton(view, R.id.buttonList);
		buttonList.setChecked(viewType == ViewType.LIST);

		final ToggleButton buttonFolders = ViewUtils.getToggleButton(view, R.id.buttonFolders);
		buttonFolders.setChecked(viewType == ViewType.FOLDERS);

		Button buttonOk = ViewUtils.getButton(view, R.id.buttonOk);
		final OnApplyFilter applyFilterListener = new OnApplyFilter();
		buttonOk.setOnClickListener(applyFilterListener);

		Button buttonLiveSearch = ViewUtils.getButton(view, R.id.buttonLiveSearch);
		buttonLiveSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.toInfo("'Live search' btn clicked");
				// Hides the panel before handing control to the fragment's live search, without
				// saving the switch states.
				dialogProvider.hide(TAG_DIALOG);
				fragment.openLiveSearch();
			}
		});

		buttonList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.toInfo("'List' btn clicked");
				buttonList.setChecked(true);
				viewType = ViewType.LIST;
				buttonFolders.setChecked(false);
				applyFilterListener.onClick(buttonList);
			}
		});

		buttonFolders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.toInfo("'Folders' btn clicked");
				buttonFolders.setChecked(true);
				viewType = ViewType.FOLDERS;
				buttonList.setChecked(false);
				applyFilterListener.onClick(buttonFolders);
			}
		});

		ViewUtils.getSimpleView(view, R.id.buttonClear).setOnClickListener(new ClearClickListener());
	}

	@Override
	protected void injectDependencies() {
		userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
	}
	
	/**
	 * Copies the applied fields into the switches on every resume, so switch changes that were
	 * never applied are thrown away when the panel is shown again. The search field's visibility
	 * is set directly from the switch instead of relying on the change listener.
	 */
	@Override
	public void onResume() {
		super.onResume();

		switchHideLock.setChecked(hideLock);
		switchOnlyMandatory.setChecked(onlyMandatory);
		switchOnlyEmpty.setChecked(onlyEmpty);
		switchWithText.setChecked(isWithTextChecked);
		ViewUtils.setVisible(editWithText, switchWithText.isChecked());

		switchText.setChecked(textObject);
		switchNumeric.setChecked(numericObject);
		switchDate.setChecked(dateObject);
		switchTime.setChecked(timeObject);
		switchCheck.setChecked(checkObject);
		switchMedia.setChecked(mediaObject);
		switchFolder.setChecked(folderObject);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are stored as 1 or 0. This order must match the Parcel constructor.
		dest.writeInt(hideLock == true ? 1 : 0);
		dest.writeInt(onlyMandatory == true ? 1 : 0);
		dest.writeInt(onlyEmpty == true ? 1 : 0);
		dest.writeInt(isWithTextChecked == true ? 1 : 0);
		dest.writeString(textForSearch);
		dest.writeInt(textObject == true ? 1 : 0);
		dest.writeInt(numericObject == true ? 1 : 0);
		dest.writeInt(dateObject == true ? 1 : 0);
		dest.writeInt(timeObject == true ? 1 : 0);
		dest.writeInt(checkObject == true ? 1 : 0);
		dest.writeInt(mediaObject == true ? 1 : 0);
		dest.writeInt(folderObject == true ? 1 : 0);
		dest.writeSerializable(viewType);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public FilterPanelDialog createFromParcel(Parcel in) {
			return new FilterPanelDialog(in);
		}

		public FilterPanelDialog[] newArray(int size) {
			return new FilterPanelDialog[size];
		}
	};

	/**
	 * Copies all eleven switches and the search text into the fields. The panel is hidden before
	 * the fragment is told to redraw, so the fragment reads the new values through the getters.
	 */
	final class OnApplyFilter implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			log.toInfo("'Apply filter' btn clicked");
			hideLock = switchHideLock.isChecked();
			onlyMandatory = switchOnlyMandatory.isChecked();
			onlyEmpty = switchOnlyEmpty.isChecked();
			isWithTextChecked = switchWithText.isChecked();
			textForSearch = editWithText.getText().toString();

			textObject = switchText.isChecked();
			numericObject = switchNumeric.isChecked();
			dateObject = switchDate.isChecked();
			timeObject = switchTime.isChecked();
			checkObject = switchCheck.isChecked();
			mediaObject = switchMedia.isChecked();
			folderObject = switchFolder.isChecked();

			dialogProvider.hide(TAG_DIALOG);
			fragment.updateScreen(true);
		}
	}

	/**
	 * Resets the eleven flags to false and then calls onResume to push them into the switches. The
	 * search text and view type are left as they are, and nothing is applied or hidden until OK is
	 * pressed.
	 */
	final class ClearClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			hideLock = false;
			onlyMandatory = false;
			onlyEmpty = false;
			isWithTextChecked = false;
			switchWithText.setChecked(false);

			textObject = false;
			numericObject = false;
			dateObject = false;
			timeObject = false;
			checkObject = false;
			mediaObject = false;
			folderObject = false;
			onResume();
		}
	}

	public ViewType getViewType() {
		return viewType;
	}

	public boolean isHideLockChecked() {
		return hideLock;
	}

	public boolean isOnlyMandatoryChecked() {
		return onlyMandatory;
	}

	public boolean isOnlyEmptyChecked() {
		return onlyEmpty;
	}

	public boolean isWithTextChecked() {
		return isWithTextChecked;
	}

	public String getTextForSearch() {
		return textForSearch;
	}

	public boolean isTextObjectChecked() {
		return textObject;
	}

	public boolean isNumericObjectChecked() {
		return numericObject;
	}

	public boolean isDateObjectChecked() {
		return dateObject;
	}

	public boolean isTimeObjectChecked() {
		return timeObject;
	}

	public boolean isCheckObjectChecked() {
		return checkObject;
	}

	public boolean isMediaObjectChecked() {
		return mediaObject;
	}

	public boolean isFolderObjectChecked() {
		return folderObject;
	}

	/**
	 * True when at least one of the seven type flags is set. For example, only dateObject true
	 * gives true, and all seven false gives false.
	 */
	public boolean hasAnyCheckedType() {
		return textObject || numericObject || dateObject || timeObject || checkObject || mediaObject || folderObject;
	}
}
