/*
 * Shared base for fragments that show the fields of a flex object and open their contents.
 * showInfoDialog takes a FlexValue and picks a path by its type. Choice and text types become a
 * one-button dialog. Media values go to MediaActivity with a single source. Media attributes are
 * gathered into one intent with a source per attachment. Each media source gets a
 * MediaFileDescriptor whose URL comes from makeAbsoluteUrl and whose downloaded flag comes from
 * isFileExistAndDownloadedFully. Both of those read the default host from serverProvider.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.MediaFileDescriptorProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MediaFileDescriptorProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.activity.MediaActivity;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;

import java.util.List;

abstract class FlexObjectViewerFragment extends AboveFragment {

	@Dependency(type = ConfigProviderImpl.class)
	protected ConfigProvider configProvider;
	@Dependency(type = MultiServerProviderImpl.class)
	protected MultiServerProvider serverProvider;
	@Dependency(type = StorageManagerImpl.class)
	protected StorageManager storageManager;
	@Dependency(type = MediaFileDescriptorProviderImpl.class)
	protected MediaFileDescriptorProvider mediaFileDescriptorProvider;
	@Dependency(type = NetworkManagerImpl.class)
	protected NetworkManager networkManager;

	protected static final String TAG_DIALOG_DOWNLOAD_FILES_CONFIRMATION = "download files confirmation";
	/**
	 * Config key whose value, when non-empty, is put as a folder in front of every attachment name
	 * in makeAbsoluteUrl.
	 */
	private static final String KEY_RELATED_URL_FOLDER_PATH = "event_attach_path";

	/**
	 * The class is handed on to AboveFragment unchanged.
	 */
	FlexObjectViewerFragment(final Class tClass) {
		super(tClass);
	}

	/**
	 * Subclasses return the adapter behind their list; returning null is allowed and makes
	 * updateScreen do nothing.
	 */
	protected abstract ArrayAdapter<? extends FlexBase> getViewAdapter();

	// ------------------------------------------------------------------------
	// view flex object
	// ------------------------------------------------------------------------
	protected void updateScreen() {
		final ArrayAdapter<? extends FlexBase> adapter = getViewAdapter();
		if (adapter != null) {
			//update existing object
			adapter.notifyDataSetChanged();
		}
	}

	protected void showInfoDialog(final FlexValue flexValue) {
		// An empty value stops here with a warning toast, so none of the casts below ever sees an
		// empty value.
		if (flexValue.isEmpty()) {
			toastProvider.showWarning(l10n.getStringFor(R.string.canceled),
										 l10n.getStringFor(R.string.this_item_is_empty));
			return;
		}
		// Types not named in the switch keep this null, and the dialog is then shown with only the
		// title.
		String contentMessage = null;

		switch (flexValue.getType()) {
			case ENUM:
			case PRIORITY:
			case INVENTORY_ENUM:
				// These three types must be VariantGroup instances, otherwise this cast throws
				// ClassCastException.
				VariantDialogFragment.VariantGroup variantGroup = (VariantDialogFragment.VariantGroup) flexValue;
				if (!variantGroup.hasSelectedVariant()) {
					contentMessage = l10n.getStringFor(R.string.this_item_is_empty);
				} else {
					contentMessage = variantGroup.getSelectedValue().getValueFromString();
				}
				break;
			case TEXT:
			case DATE:
			case TIME:
			case NUMERIC:
				contentMessage = flexValue.getValue().toString();
				break;
			case MEDIA:
				// Media goes straight to the viewer and returns, so no info dialog is built for
				// it.
				showFlexMedia((FlexMedia) flexValue);
				return;
		}

		showInfoDialog(flexValue.getName(), contentMessage);
	}

	private void showInfoDialog(final String title, final String contentMessage) {
		SimpleDialogFragment dialog = DialogFragmentBuilderFactory
			.create()
			.setTitle(title)
			.setCancelable(true)
			.makePositiveButton(l10n.getStringFor(R.string.ok))
			.setVisualValue(contentMessage)
			.build();
		// The tag is built from the title, so two values with the same name share a dialog tag.
		dialogProvider.show(dialog, "info_" + title);
	}

	protected void showFlexMedia(final FlexMedia flexMedia) {
		openFlexMediaViewer(flexMedia);
	}

	protected void openFlexMediaViewer(final FlexMedia flexMedia) {
		// The value's string form is used both as the local file name and as the attachment name
		// in the URL.
		final String fileName = flexMedia.getValue().toString();
		final boolean isFileAlreadyDownloadedFully = isFileExistAndDownloadedFully(fileName);
		final MediaFileDescriptor mediaFileDescriptor = mediaFileDescriptorProvider.getMediaFileDescriptor(fileName,
																											   flexMedia.isFromPortal(),
																											   isFileAlreadyDownloadedFully,
																											   true);
		// The URL is set even when the file is already downloaded, so the viewer gets both the
		// local and the remote location.
		mediaFileDescriptor.setUrl(serverProvider.getDefaultHost(),
			makeAbsoluteUrl(fileName));

		// A single-source, read-only viewer; the signature flag is copied from the value.
		final Intent intent = new MediaActivity.IntentBuilder(getActivity(), flexMedia.getMediaType())
			.setSignature(flexMedia.isSignature())
			.setEditable(false)
			.addSource(mediaFileDescriptor)
			.setMultiMedia(false)
			.build();

		startActivity(intent);
	}

	protected void onMediaAttributeClick(final FlexValue flexValue, final FlexMediaType flexMediaType) {
		showMediaAttributeViewer(flexValue, flexMediaType);
	}

	protected void showMediaAttributeViewer(final FlexValue flexValue, final FlexMediaType flexMediaType) {
		// Only attributes whose type matches the media type's attribute type are shown; an empty
		// list still starts the activity with no sources.
		final List<FlexAttribute> attributes = flexValue.getAttributesByType(flexMediaType.getAttributeType());

		final MediaActivity.IntentBuilder intentBuilder = new MediaActivity.IntentBuilder(getActivity(), flexMediaType)
			.setSignature(false).setEditable(false)
			.setMultiMedia(attributes.size() > 1 ? true : false);

		for (final FlexAttribute attr : attributes) {
			final MediaAttributeContent attachment = (MediaAttributeContent) attr.getValue();
			final boolean isFileAlreadyDownloadedFully = isFileExistAndDownloadedFully(attachment.fileName);
			// fromPortal is true when the type is null or PORTAL and false for any other type, so
			// an attachment with no type counts as coming from the portal.
			final boolean fromPortal = attachment.type != null && attachment.type != MediaAttributeContent.MediaContentType.PORTAL ? false : true;

			final MediaFileDescriptor mediaFileDescriptor = mediaFileDescriptorProvider.getMediaFileDescriptor(attachment.fileName,
																												   fromPortal,
																												   isFileAlreadyDownloadedFully,
																												   true);
			mediaFileDescriptor.setUrl(serverProvider.getDefaultHost(), makeAbsoluteUrl(attachment.fileName));
			intentBuilder.addSource(mediaFileDescriptor);
		}

		startActivity(intentBuilder.build());
	}

	protected String makeAbsoluteUrl(final String attachmentName) {
		final String host = serverProvider.getDefaultHost();
		final String relatedPath = configProvider.getStringBy(KEY_RELATED_URL_FOLDER_PATH);
		// path to file relative to the server
		final String relativePath = TextUtils.isEmpty(relatedPath) ?
			attachmentName : String.format("/%s/%s", relatedPath, attachmentName);
		return NetworkHelper.makeUrl(host, relativePath);
	}

	/**
	 * Determines that file exists in storage and is fully downloaded.
	 * For true the file should exist in storage and no download of it should be enqueued for the default host.
	 *
	 * @param fileName
	 * 	- the name of the file
	 *
	 * @return true if file exists and downloaded fully, false otherwise
	 *
	 */
	protected boolean isFileExistAndDownloadedFully(final String fileName) {
		// A missing file returns at once, so the downloader queue is only checked for files
		// already in storage.
		if (!storageManager.isFileExist(fileName)) { return false; }

		// The downloader is looked up from the injector on each call rather than kept in a field.
		final UseCaseProvider usecase = DependencyInjector.getInstance(UseCaseProvider.class);
		return !usecase.getDownloader().isEnqueuedBlocking(serverProvider.getDefaultHost(), fileName);
	}

	protected FlexValue getObjectByID(final String guidFlex) {
		return null;
	}

	protected void showComment(final FlexAttribute attr) {
		// The attribute type's enum name is used as the dialog title, and the value's string form
		// as its body.
		final String contentMessage = attr.getValue().toString();
		showInfoDialog(attr.getType().name(), contentMessage);
	}

}
