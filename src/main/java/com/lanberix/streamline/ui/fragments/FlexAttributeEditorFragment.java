/*
 * Adds three editing flows on top of the flex value editor: media attachments, text attributes
 * such as comments and NA, and barcodes. For media, openMediaAttributeEditor stores a
 * MediaAttributeEditorResultListener in the inherited mediaResultListener and then launches
 * MediaActivity. saveState writes that listener's flex id and attribute type under the two KEY_
 * constants, and initMediaListener rebuilds the listener from the same keys in getArguments(). For
 * scanning, selectedFlexObject is remembered, camera permission is checked or requested,
 * CaptureActivity is started, and onActivityResult feeds the scanned text back through
 * onFlexValueChanged. For generation, ZXing encodes the value into a captioned bitmap, which is
 * saved as a JPEG through storageManager and opened in a viewer; every attribute edit ends in the
 * abstract onFlexAttributeChanged that subclasses implement.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.IOUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.ui.activity.MediaActivity;
import com.lanberix.streamline.ui.activity.zxing.CaptureActivity;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.PermissionDialogHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Provide base logic for FlexObjectEditorFragment with default logic for work with MediaEditor and BarCodes
 *
 */

public abstract class FlexAttributeEditorFragment extends FlexObjectEditorFragment {

    /**
     * Bundle key for the attribute type name; saveState writes it and initMediaListener reads it
     * back.
     */
    protected final static String KEY_MEDIA_LISTENER_ATTR_TYPE = "media_listener_attr_type";
    /**
     * Bundle key for the id of the flex value whose media is being edited; its presence is what
     * makes initMediaListener rebuild a listener.
     */
    protected final static String KEY_MEDIA_LISTENER_ATTR_FLEX_ID = "media_listener_attr_flex_id";
    /**
     * Request code for CaptureActivity; it differs from the literal 100 used for the media editor,
     * so onActivityResult can tell the two results apart.
     */
    protected static final int REQUEST_BARCODE_SCANNER = 200;
    /**
     * Has no initializer and stays null until DependencyInjector runs in onViewCreated; barcode
     * generation depends on it.
     */
    @Dependency(type = StorageManagerImpl.class)
    StorageManager storageManager;
    /**
     * The text value that the barcode flows act on. It is only held in memory, so after recreation
     * onActivityResult looks it up again from the "call_back_key" extra.
     */
    private FlexValue selectedFlexObject = null;
    /**
     * Width requested from the ZXing writer; generateHeight derives the heights from it (200 for
     * QR_CODE, 100 for CODE_39).
     */
    private static final int GENERATED_CODE_WIDTH = 200;
    /**
     * Opaque ARGB colours used to fill the pixel array, one per BitMatrix cell (set gives BLACK,
     * unset gives WHITE).
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Needs a context and a fragment manager before it can show dialogs, so it is bound in
     * onAttach and released in onDetach.
     */
    protected PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper();

    public FlexAttributeEditorFragment(Class tClass) {
        super(tClass);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        permissionDialogHelper.onAttach(context, getFragmentManager());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        permissionDialogHelper.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection runs after super.onViewCreated, so storageManager is usable only from here
        // onward.
        DependencyInjector.injectDependency(this);
    }

    /**
     * Must be called by subclasses; it does nothing unless the arguments contain the flex id key,
     * and it turns the stored type name back into an enum with FlexAttributeType.convert.
     */
    protected void initMediaListener() {
        if (getArguments() != null &&
                getArguments().containsKey(KEY_MEDIA_LISTENER_ATTR_FLEX_ID)) {
            String flexID = getArguments().getString(KEY_MEDIA_LISTENER_ATTR_FLEX_ID);
            FlexValue flexValue = getObjectByID(flexID);
            String typeString = getArguments().getString(KEY_MEDIA_LISTENER_ATTR_TYPE);
            mediaResultListener = new MediaAttributeEditorResultListener(
                    flexValue,
                    FlexAttributeType.convert(typeString));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BARCODE_SCANNER) {

            // result code reported by the scanner when the camera can't be used
            if (resultCode == CaptureActivity.RESULT_CAMERA_PERMISSION_DENIED) {
                permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
            } else {
                //default logic for bar code
                if (data != null) {
                    // A missing or empty "SCAN_RESULT" extra is ignored, so a cancelled scan
                    // changes nothing.
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    if (!TextUtils.isEmpty(scanResult)) {
                        String flexObjID = data.getStringExtra("call_back_key");

                        // The fragment may have been recreated while the scanner was open, which
                        // clears selectedFlexObject; the id echoed under "call_back_key" is used
                        // to find the value again.
                        if (selectedFlexObject == null && !TextUtils.isEmpty(flexObjID)) {
                            //after Fragment restoring
                            selectedFlexObject = getObjectByID(flexObjID);
                        }
                        if (selectedFlexObject != null) {
                            // Writes the scanned text as the new value; the third argument is true
                            // only when the value had no value before the scan.
                            onFlexValueChanged(selectedFlexObject, scanResult, selectedFlexObject.getValue() == null);
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The request code is the ordinal of the same enum constant passed when requesting the
        // permission, so only that request reaches the camera handler.
        if (requestCode == PermissionRequestCode.FLEX_ATTRIBUTE_EDITOR_FRAGMENT__CAMERA.ordinal()) {
            handleCameraPermissionResult(grantResults);
        }
    }

    private void handleCameraPermissionResult(int[] grantResults) {
        // An empty grantResults array, as delivered when the request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0
                && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            showBarcodeScreenFor();
        } else if (PermissionHelper.shouldShowCameraPermissionRationale(this)) {
            permissionDialogHelper.showRequiredPermissionDialog(R.string.media_camera_required,
                    () -> PermissionHelper.requestCameraPermission(this,
                            PermissionRequestCode.FLEX_ATTRIBUTE_EDITOR_FRAGMENT__CAMERA.ordinal()));
        } else {
            permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
        }
    }

    protected void openMediaAttributeEditor(FlexValue flexValue, FlexMediaType mediaType) {
        // The listener is replaced before launching, so the media result is applied to this value
        // and this attribute type.
        mediaResultListener = new MediaAttributeEditorResultListener(
                flexValue,
                mediaType.getAttributeType());
        // Existing attributes of this media type are preloaded as sources; otherwise the editor
        // starts empty.
        if (flexValue.hasAttribute(mediaType.getAttributeType())) {
            openMediaAttributeEditorForExistedMedia(flexValue, mediaType);
        } else {
            openMediaAttributeEditorForNewMedia(mediaType);
        }
    }

    protected void openMediaAttributeEditorForExistedMedia(FlexValue flexValue, FlexMediaType mediaType) {
        MediaActivity.IntentBuilder mediaEditorIntentBuilder = new MediaActivity.IntentBuilder(getActivity(), mediaType)
                .setSignature(false)
                .setEditable(true)
                .setMultiMedia(true);
        List<FlexAttribute> attributes = flexValue.getAttributesByType(mediaType.getAttributeType());
        // Each attribute of the media type adds one source to the editor intent, in the order
        // returned by getAttributesByType.
        for (FlexAttribute attribute : attributes) {
            // The cast assumes every attribute of a media type holds a MediaAttributeContent.
            MediaAttributeContent mediaAttributeContent = (MediaAttributeContent) attribute.getValue();

            boolean isDownloaded = isFileExistAndDownloadedFully(mediaAttributeContent.fileName);

            // A content with no type is treated the same as PORTAL content.
            boolean isFromPortal = (mediaAttributeContent.type == null
                    || mediaAttributeContent.type == MediaAttributeContent.MediaContentType.PORTAL);
            MediaFileDescriptor mediaFileDescriptor = mediaFileDescriptorProvider.getMediaFileDescriptor(
                    mediaAttributeContent.fileName,
                    isFromPortal,
                    isDownloaded,
                    true);
            // The descriptor's URL combines the server's default host with the absolute URL built
            // from the stored file name.
            mediaFileDescriptor.setUrl(
                    serverProvider.getDefaultHost(),
                    makeAbsoluteUrl(mediaAttributeContent.fileName));
            mediaEditorIntentBuilder.addSource(mediaFileDescriptor);
        }
        // Started from the fragment, so the result is routed to this fragment's onActivityResult.
        startActivityForResult(mediaEditorIntentBuilder.build(), 100);
    }

    protected void openMediaAttributeEditorForNewMedia(FlexMediaType mediaType) {
        Intent intent = new MediaActivity.IntentBuilder(getActivity(), mediaType)
                .setSignature(false)
                .setEditable(true)
                .setMultiMedia(true)
                .build();
        // Started through the hosting activity, so the result arrives at the activity's
        // onActivityResult rather than at this fragment's.
        getActivity().startActivityForResult(intent, 100);
    }

    @Override
    public void saveState(Bundle outState) {
        // Only a media attribute listener is saved; the instanceof test also rules out null.
        if (mediaResultListener != null
                && mediaResultListener instanceof MediaAttributeEditorResultListener) {

            String flexID = ((MediaAttributeEditorResultListener) mediaResultListener)
                    .flexValue.getId();
            outState.putString(KEY_MEDIA_LISTENER_ATTR_TYPE,
                    ((MediaAttributeEditorResultListener) mediaResultListener)
                            .attributeType.getName());
            outState.putString(KEY_MEDIA_LISTENER_ATTR_FLEX_ID, flexID);
        }
        // The listener keys are written before the parent saves its own state into the same
        // bundle.
        super.saveState(outState);
    }

    /**
     * Used as the button listener of the edit dialog when a delete button is present: the negative
     * (delete) button clears the attribute by reporting null, while the positive and clear buttons
     * do nothing here.
     */
    private class DeleteAttributeListener implements CustomViewDialogFragment.OnButtonListener {
        FlexBase flexBase;
        FlexAttributeType attributeType;

        DeleteAttributeListener(FlexBase flexBase, FlexAttributeType attributeType) {
            this.flexBase = flexBase;
            this.attributeType = attributeType;
        }

        @Override
        public void onPositiveClick() {
        }

        @Override
        public void onNegativeClick() {
            onFlexAttributeChanged(flexBase, attributeType, null);
        }

        @Override
        public void onClearClick() {
        }
    }

    /**
     * Binds a media editor result to one flex value and one attribute type. Success passes the
     * list of media entries as the new value, and cancel reports null.
     */
    private class MediaAttributeEditorResultListener
            implements MediaEditorResultListener {
        FlexAttributeType attributeType;
        FlexValue flexValue;

        public MediaAttributeEditorResultListener(FlexValue flexValue,
                                                  FlexAttributeType attributeType) {
            this.attributeType = attributeType;
            this.flexValue = flexValue;
        }

        @Override
        public void resultSuccess(List<String> resultMediaList) {
            onFlexAttributeChanged(flexValue, attributeType, resultMediaList);
        }

        @Override
        public void resultCanceled() {
            onFlexAttributeChanged(flexValue, attributeType, null);
        }
    }

    /**
     * Reuses the fields of the remove listener but reports the dialog's new value instead of null;
     * note that its constructor takes the arguments in the opposite order to the parent's.
     */
    public class AttributeAttachListener extends AttributeRemoveListener {

        AttributeAttachListener(FlexBase flexBase, FlexAttributeType attributeType) {
            super(attributeType, flexBase);
        }

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            onFlexAttributeChanged(flexBase, attributeType, newValue);
        }
    }

    /**
     * Ignores both the old and the new value and always reports null for its attribute.
     */
    public class AttributeRemoveListener implements SimpleDialogFragment.OnValueChangedListener {
        FlexAttributeType attributeType;
        FlexBase flexBase;

        AttributeRemoveListener(FlexAttributeType attributeType, FlexBase flexBase) {
            this.attributeType = attributeType;
            this.flexBase = flexBase;
        }

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            onFlexAttributeChanged(flexBase, attributeType, null);
        }
    }

    //---------------------------------------- Work whit attributes NA and Comments-----------

    protected abstract void onFlexAttributeChanged(FlexBase flexBase, FlexAttributeType attributeType, Object newValue);

    /**
     * called when NA attribute clicked
     *
     * @param flexBase current {@link FlexValue}
     */
    protected final void showAttachNADialog(FlexBase flexBase) {
        // No dialog is built here; the NA attribute change is reported right away with a null
        // value.
        onFlexAttributeChanged(flexBase, FlexAttributeType.NA, null);
    }

    /**
     * called when add or edit comment
     *
     * @param flexValue current {@link FlexValue}
     */
    protected final void showAttachCommentDialog(final FlexBase flexValue) {
        final FlexAttributeType attributeType = FlexAttributeType.COMMENT;
        // An existing comment opens the edit dialog, and the attribute's isImmutable() result
        // decides whether the delete option and its listeners are added; without a comment the add
        // dialog opens.
        if (flexValue.hasAttribute(attributeType)) {
            FlexAttribute commentAttribute = flexValue.getAttributeByType(attributeType);
            showEditAttributeDialog(flexValue,
                    attributeType,
                    l10n.getStringFor(R.string.edit_comment),
                    commentAttribute.isImmutable());
        } else {
            showAttachAttributeDialog(flexValue, attributeType, l10n.getStringFor(R.string.add_comment));
        }
    }

    /**
     * Show edit options for {@link FlexAttribute} of given {@link FlexAttributeType}
     *
     * @param flexBase          for operations with attributes
     * @param attributeType     {@link FlexAttributeType} to update
     * @param title             of dialog
     * @param hasClearOperation true if show delete option and false for hide it
     */
    protected void showEditAttributeDialog(FlexBase flexBase,
                                           FlexAttributeType attributeType,
                                           String title,
                                           boolean hasClearOperation) {
        // Assumes the attribute exists; both callers shown check hasAttribute first.
        FlexAttribute flexAttribute = flexBase.getAttributeByType(attributeType);
        Object value = flexAttribute.getValue();
        SimpleDialogFragment.Builder builder = DialogFragmentBuilderFactory
                .create(SimpleDialogFragment.DialogType.TEXT)
                .setTitle(title)
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setVisualValue(value);
        // Both listeners are attached only in this branch; otherwise the dialog shows the value
        // with just an OK button and registers no listener.
        if (hasClearOperation) {
            builder.makeNegativeButton(l10n.getStringFor(R.string.delete))
                    .setOnValueChangedListener(new AttributeAttachListener(flexBase, attributeType))
                    .setOnButtonListener(new DeleteAttributeListener(flexBase, attributeType));
        }

        // The tag comes from the enum name, for example "attr_COMMENT".
        dialogProvider.show(builder.build(), "attr_" + attributeType.name());
    }

    /**
     * Show add dialog for attribute
     *
     * @param flexBase      for operations with attributes
     * @param attributeType which was created
     * @param title         of dialog
     */
    protected void showAttachAttributeDialog(FlexBase flexBase, FlexAttributeType attributeType, String title) {
        // OK delivers the entered text through AttributeAttachListener as the attribute's new
        // value; Cancel has no listener.
        SimpleDialogFragment simpleDialogFragment = DialogFragmentBuilderFactory
                .create(SimpleDialogFragment.DialogType.TEXT)
                .setTitle(title)
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setOnValueChangedListener(new AttributeAttachListener(flexBase, attributeType))
                .build();
        dialogProvider.show(simpleDialogFragment, "attr_" + attributeType.name());
    }

    //--------------------------------------------------------------------------------------------
    // Work whit Barcode : Scanner, generator,

    protected final void requestPermissionAndShowBarcodeScreen(FlexValue flexValue) {
        // Only TEXT values can be scanned into; other types throw before any state changes.
        if (flexValue.getType() != FlexType.TEXT) {
            throw new IllegalArgumentException("Bar code may be use only for text type");
        }
        // Stored before the permission request so that the later permission callback, and the
        // scanner result, know which value to update.
        selectedFlexObject = flexValue;

        if (PermissionHelper.accessCameraPermissionsGranted(getActivity())) {
            showBarcodeScreenFor();
        } else {
            PermissionHelper.requestCameraPermission(this,
                    PermissionRequestCode.FLEX_ATTRIBUTE_EDITOR_FRAGMENT__CAMERA.ordinal());
        }
    }

    private void showBarcodeScreenFor() {
        Intent barcodeIntent = new Intent(getActivity(), CaptureActivity.class);
        // onActivityResult reads this same key from the result data to find the value again if the
        // fragment was recreated.
        barcodeIntent.putExtra("call_back_key", selectedFlexObject.getId());//if fragment wil destroy
        startActivityForResult(barcodeIntent, REQUEST_BARCODE_SCANNER);
    }

    protected final void showBarcodeGenerateScreenFor(FlexValue flexValue, BarcodeFormat barcodeFormat) {
        if (flexValue.getType() != FlexType.TEXT) {
            throw new IllegalArgumentException("Bar code may be use only for text type");
        }
        selectedFlexObject = flexValue;
        Bitmap bitmap = null;
        String stringValue;

        // Requires a non-null value whose string form is not empty; otherwise only the empty-input
        // toast is shown.
        if (flexValue.getValue() != null && flexValue.getValue().toString().length() > 0) {
            stringValue = flexValue.getValue().toString();
            try {
                // Only QR_CODE and CODE_39 produce a bitmap; for any other format bitmap stays
                // null and nothing is saved.
                if (barcodeFormat == BarcodeFormat.QR_CODE) {
                    bitmap = encodeAsBitmap(stringValue, BarcodeFormat.QR_CODE, GENERATED_CODE_WIDTH,
                            generateHeight(barcodeFormat));
                } else if (barcodeFormat == BarcodeFormat.CODE_39) {
                    bitmap = encodeAsBitmap(stringValue, BarcodeFormat.CODE_39, GENERATED_CODE_WIDTH,
                            generateHeight(barcodeFormat));
                }

            } catch (WriterException e) {
                // A writer failure leaves bitmap null, so saving is skipped.
                e.printStackTrace();
            }
            if (bitmap != null) {
                OutputStream out = null;
                try {
                    // The file name is the value made valid for a file name, with ".jpeg"
                    // appended.
                    stringValue = Converter.toValidFileName(stringValue);
                    stringValue = stringValue + ".jpeg";
                    // The file is created in the BARCODE area before a stream is opened on it.
                    storageManager.createFile(stringValue, StorageManager.FileType.BARCODE);
                    out = storageManager.openOutputStream(stringValue, StorageManager.FileType.BARCODE);
                    // Compressed at quality 100, the highest JPEG setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    Toast.makeText(getActivity(), R.string.generate_success, Toast.LENGTH_SHORT).show();
                } catch (IOException | StorageManager.NotEnoughFreeSpaceException e) {
                    log.toError(e);
                } finally {
                    // The stream is closed whether or not saving succeeded.
                    IOUtils.closeQuietly(out);
                }
            }
            // This check runs even when no bitmap was made; in that case stringValue is still the
            // raw value, without the ".jpeg" suffix.
            if (storageManager.fileExists(stringValue, StorageManager.FileType.BARCODE)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        FileHelper.uriFromFile(getActivity(),
                                storageManager.getFile(stringValue, StorageManager.FileType.BARCODE)),
                        "image/*");
                // Lets the viewing app read the content URI produced by FileHelper.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Shown when no installed app can handle an image view intent.
                    toastProvider.showError(l10n.getStringFor(R.string.error_file_type_not_supported));
                }
            }

        } else {
            Toast.makeText(getActivity(), R.string.code_empty_input_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * QR_CODE text is kept as is, CODE_39 text is upper-cased (for example "a%20b" becomes
     * "A%20B"), and any other format gives "", which makes encodeAsBitmap return null.
     */
    private String checkStringFormat(String stringValue, BarcodeFormat barcodeFormat) {
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            return stringValue;
        } else if (barcodeFormat == BarcodeFormat.CODE_39) {
            return stringValue.toUpperCase();
        }
        return "";
    }

    /**
     * Returns a square 200x200 for QR_CODE, a 200x100 strip for CODE_39, and 0 for any other
     * format.
     */
    private int generateHeight(BarcodeFormat barcodeFormat) {
        if (barcodeFormat == BarcodeFormat.QR_CODE) {
            return GENERATED_CODE_WIDTH;
        } else if (barcodeFormat == BarcodeFormat.CODE_39) {
            return GENERATED_CODE_WIDTH / 2;
        }
        return 0;
    }

    private Bitmap encodeAsBitmap(String stringValue, BarcodeFormat barcodeFormat, int img_width, int img_height)
            throws WriterException {
        // A null or empty input yields null without calling ZXing.
        if (stringValue == null || stringValue.length() == 0) {
            return null;
        }

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        // Percent-encodes the text before encoding it as a barcode (the second argument lists
        // characters left unencoded); for example "a b" becomes "a%20b".
        String encodedValue = Uri.encode(stringValue, "utf-8");
        encodedValue = checkStringFormat(encodedValue, barcodeFormat);
        if (encodedValue.length() > 0) {
            BitMatrix bitMatrix = multiFormatWriter.encode(encodedValue, barcodeFormat, img_width, img_height);
            // The bitmap size is taken from the matrix the writer returned rather than from the
            // requested width and height.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Row-major layout: cell (x, y) goes to index y * width + x, matching the stride
                // passed to setPixels.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? BLACK : WHITE;
                }
            }
            // RGB_565 has no alpha, which is enough for plain black and white.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            Bitmap tempBitmap = bitmap;
            // The caption uses the original text, not the percent-encoded form inside the code.
            bitmap = createBitmapWithText(stringValue, width, height, tempBitmap);
            return bitmap;
        } else {
            return null;
        }
    }

    private Bitmap createBitmapWithText(String text, int width, int height, Bitmap tempBitmap) {
        // The canvas is 20 pixels taller than the code to leave a strip for the caption
        // underneath.
        Bitmap bmpText = Bitmap.createBitmap(width, height + 20, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpText);
        canvas.drawColor(Color.WHITE);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(10);
        mPaint.setColor(Color.BLACK);
        Rect rectText = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), rectText);
        // Centres the caption horizontally; for example, with a width of 200 and text 60 pixels
        // wide, x is 70.
        int xPos = (bmpText.getWidth() - rectText.width()) / 2;
        // The baseline sits 15 pixels below the code, inside the 20-pixel strip.
        canvas.drawText(text, xPos, tempBitmap.getHeight() + 15, mPaint);
        // The code is drawn last, at the top-left corner, over the white background.
        canvas.drawBitmap(tempBitmap, 0, 0, mPaint);
        return bmpText;
    }

}
