/*
 * Extends the autocomplete dialog with a scan row that opens a barcode capture screen, with camera
 * permission handled on the way. A tap on the scan row checks the camera permission. It requests
 * the permission if needed and handles a denial with a rationale dialog or a settings dialog. Once
 * access is granted it starts CaptureActivity for a result. A successful scan is posted as a
 * sticky event tagged with CALL_BACK rather than written into the field here. When the dialog is
 * set up again, a non-empty InventoryOldObjectFragment.barCodeValue is written into the text
 * field. The text field is an AutoCompleteTextView with its own drop-down adapter. The nested
 * Builder mirrors the base builder's type rules and validation.
 */
package com.lanberix.streamline.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.events.CaptureCodeEvent;
import com.lanberix.streamline.ui.activity.zxing.CaptureActivity;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.ui.fragments.InventoryOldObjectFragment;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;

public class AutoCompleteBarCodeDialogFragment<T extends AutoCompleteAdapter.AutoCompletable>
    extends AutoCompleteDialogFragment<T> {

  /**
   * Used both as the capture screen's "call_back_key" extra and as the tag on the posted
   * CaptureCodeEvent.
   */
  protected static final String CALL_BACK = "bar_code_callback";
  /**
   * Request code passed to startActivityForResult and matched in onActivityResult; results with
   * any other code are ignored.
   */
  protected final static int REQUEST_BARCODE_SCANNER = 200;

  protected AutoCompleteAdapter<T> adapter;
  protected PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper();

  public AutoCompleteBarCodeDialogFragment(String server, Type fullType) {
    super(server, fullType);
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    // The helper gets the context and fragment manager here, before any of its permission dialogs
    // can be shown.
    permissionDialogHelper.onAttach(context, getFragmentManager());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the capture screen's request is handled. A scanned code goes to the inventory screen
    // (CALL_BACK), which reopens this dialog filled with it.
    if (requestCode == REQUEST_BARCODE_SCANNER) {
      // Runs for every result code from the capture screen, so a camera denial reported by that
      // screen still produces the settings dialog.
      handleCaptureActivityResult(resultCode);
      if (resultCode == Activity.RESULT_OK) {
        // Posted as sticky so a subscriber that registers after this result still receives the
        // scan; data is read only when the result is RESULT_OK.
        DependencyInjector.getInstance(GreenRobotEventBus.class).postSticky(new CaptureCodeEvent(this, data.getStringExtra(CaptureActivity.SCAN_RESULT), CALL_BACK));
      }
    }
  }

  private void handleCaptureActivityResult(final int resultCode) {
    // result code of the capture screen when camera access is missing
    if (resultCode == CaptureActivity.RESULT_CAMERA_PERMISSION_DENIED) {
      permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode,
      final String[] permissions,
      final int[] grantResults
  ) {
    // The request code is the enum constant's ordinal, the same value passed to
    // requestCameraPermission below.
    if (requestCode == PermissionRequestCode.AUTO_COMPLETE_BAR_CODE_DIALOG_FRAGMENT__CAMERA.ordinal()) {
      handleCameraPermissionResult(grantResults);
    }
  }

  private void handleCameraPermissionResult(final int[] grantResults) {
    // An empty grantResults array counts as a denial, and only the first entry is examined.
    if ((grantResults.length > 0) && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
      showBarcodeScreenFor();
    } else {
      // While a rationale may still be shown, the dialog's callback requests the permission
      // again. Otherwise the user is sent to system settings.
      if (PermissionHelper.INSTANCE.shouldShowCameraPermissionRationale(this)) {
        // The rationale dialog's callback re-enters requestPermissionAndShowBarcodeScreen, so
        // accepting it repeats the check-then-request path.
        permissionDialogHelper.showRequiredPermissionDialog(
            R.string.media_camera_required,
            this::requestPermissionAndShowBarcodeScreen
        );
      } else {
        permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
      }
    }
  }

  @Override
  public View getContentView() {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    // Inflated once; the bindings and the click listener on the scan row persist across later
    // calls.
    if (contentView == null) {

      contentView = inflater.inflate(R.layout.dialog_scan_bar_code, null);

      editText = ViewUtils.getEditText(contentView, R.id.edit_text);
      listView = contentView.findViewById(R.id.listView);
      llScanBarCode = ViewUtils.getLinearLayout(contentView, R.id.ll_scan_bar_code);

      llScanBarCode.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              requestPermissionAndShowBarcodeScreen();
            }
          }
      );

    }

    setUpEditText();

    return contentView;
  }

  /**
   * If access is already granted the scanner opens at once. Otherwise the request's outcome
   * arrives later in onRequestPermissionsResult.
   */
  private void requestPermissionAndShowBarcodeScreen() {
    if (PermissionHelper.INSTANCE.accessCameraPermissionsGranted(getActivity())) {
      showBarcodeScreenFor();
    } else {
      PermissionHelper.INSTANCE.requestCameraPermission(
          this,
          PermissionRequestCode.AUTO_COMPLETE_BAR_CODE_DIALOG_FRAGMENT__CAMERA.ordinal()
      );
    }
  }

  void showBarcodeScreenFor() {
    log.toDebug("Show barcode screen");
    Intent intent = new Intent(getActivity(), CaptureActivity.class);
    intent.putExtra("call_back_key", CALL_BACK);
    // Started from this fragment, so the result is delivered to this fragment's onActivityResult.
    startActivityForResult(intent, REQUEST_BARCODE_SCANNER);
  }

  protected Object getSelectedValue() {
    return selectedItem;
  }

  @Override
  protected void setUpEditText() {
    // The base setup builds its own adapter for the list view and attaches a watcher that filters
    // it. The adapter field here is a separate instance, used by the text field's drop-down.
    super.setUpEditText();

    adapter = new AutoCompleteAdapter(server, getActivity(), itemsClass, predicate);

    // setImeOptions replaces the flag set by the base setup, so this flag takes its place rather
    // than adding to it.
    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

    ((AutoCompleteTextView)editText).setDropDownHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    ((AutoCompleteTextView)editText).setAdapter(adapter);

    ((AutoCompleteTextView)editText)
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // selectedItem is set only on a drop-down click; the base text watcher clears it when
            // the text is then changed to something else.
            selectedItem = adapter.getItem(position);
          }
        });

    // Setting the text fires the base text watcher, which filters the list to the scanned value
    // and clears any selection that no longer matches.
    if (InventoryOldObjectFragment.barCodeValue != null && InventoryOldObjectFragment.barCodeValue.length() > 0) {
      editText.setText(InventoryOldObjectFragment.barCodeValue);
    }
  }

  public static class Builder<T extends AutoCompleteAdapter.AutoCompletable>
      extends SimpleDialogFragment.Builder {

    protected boolean onlyAutoComplete;
    protected Predicate<T> predicate;
    protected final Class<T> itemsClass;
    private String server;

    public Builder(String server, Class<T> itemsClass) {
      this.server = server;
      this.itemsClass = itemsClass;
    }

    @Override
    public Builder setType(SimpleDialogFragment.DialogType dialogType) {
      // Any type other than TEXT or NUMERIC throws, so a bad type surfaces when the builder is
      // configured, not later in build.
      if (dialogType != SimpleDialogFragment.DialogType.TEXT
          && dialogType != SimpleDialogFragment.DialogType.NUMERIC) {
        throw new IllegalArgumentException("Only TEXT or NUMERIC dialog types allowed");
      }

      return (Builder) super.setType(dialogType);
    }

    public Builder allowValuesOnlyFromAutoComplete() {
      this.onlyAutoComplete = true;

      return this;
    }

    public Builder setPredicate(Predicate<T> predicate) {
      this.predicate = predicate;

      return this;
    }

    @Override
    public AutoCompleteBarCodeDialogFragment build() {

      // NUMERIC maps to Type.NUMERIC; TEXT or an unset type gives Type.FULL.
      Type type = Type.FULL;
      if (mDialogType == SimpleDialogFragment.DialogType.NUMERIC) {
        type = Type.NUMERIC;
      }

      AutoCompleteBarCodeDialogFragment result = new AutoCompleteBarCodeDialogFragment(server, type);
      result.itemsClass = itemsClass;
      result.predicate = predicate;
      preBuild(result);

      if (onlyAutoComplete) {
        result.setOnValidateValueListener(
            new SimpleDialogFragment.OnValidateValueListener() {

              @Override
              public boolean isValueCorrect(Object value) {
                // Accepts only a non-null value whose class is exactly itemsClass; text typed
                // without picking from the drop-down leaves the selection null and fails.
                return value != null && value.getClass() == itemsClass;
              }

              @Override
              public String getValidationError() {
                return "";
              }

              @Override
              public String getValidationDescription() {
                return "";
              }
            }
        );
      }

      return result;
    }
  }

}
