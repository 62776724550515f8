/*
 * Shows an autocomplete dialog for moving an asset: the user types or picks a destination while
 * the dialog also displays the source site, asset details, an optional serial number and a
 * with-children checkbox. The Builder collects these display values, creates the fragment with the
 * input type mapped from the dialog type, and copies the values into package-level fields.
 * getContentView reads those fields each time it runs. isWithChild then reports the checkbox state
 * once the views exist.
 */
package com.lanberix.streamline.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.flex.FlexObjectType;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.utils.ViewUtils;

public class AutoCompleteAssetMoveDialogFragment<T extends AutoCompleteAdapter.AutoCompletable>
    extends AutoCompleteDialogFragment<T> {

  /**
   * Inflated once and reused on later getContentView calls, so the view lookups below also run
   * only once.
   */
  protected View contentView;
  private TextView tvFromText;
  private TextView tvCheckBox;
  private TextView tvBottomTitle;
  private TextView tvTitleSn;
  private CheckBox checkBox;

  String fromSite = "";
  String assetInfo = "";
  String serialNum = "";
  FlexObjectType flexObjectType;

  protected boolean removePadding() {
    return true;
  }


  public AutoCompleteAssetMoveDialogFragment(String server, Type fullType) {
    super(server, fullType);
  }

  public View getContentView() {
    LayoutInflater inflater = LayoutInflater.from(getActivity());

    if (contentView == null) {

      contentView = inflater.inflate(R.layout.dialog_asset_move, null);

      // The destination field and result list are bound to the fields the inherited setUpEditText
      // uses, so they must be assigned before that call.
      editText = ViewUtils.getEditText(contentView, R.id.et_to);
      listView = contentView.findViewById(R.id.listView);
      tvFromText = ViewUtils.getTextView(contentView, R.id.tv_from_text);
      tvCheckBox = ViewUtils.getTextView(contentView, R.id.tv_checkbox);
      tvBottomTitle = ViewUtils.getTextView(contentView, R.id.tv_bottom_title);
      tvTitleSn = ViewUtils.getTextView(contentView, R.id.tv_title_sn);
      checkBox = ViewUtils.getCheckbox(contentView, R.id.checkbox);
    }

    setUpEditText();

    tvFromText.setText(fromSite);
    tvBottomTitle.setText(assetInfo);
    tvTitleSn.setText(serialNum);

    // An empty serial hides its label, so an asset without one leaves no blank line.
    if(serialNum.isEmpty())
      tvTitleSn.setVisibility(View.GONE);

    // A null type keeps the checkbox visible, and so do PARENT and CHILD; any other known type
    // hides both the checkbox and its label.
    if(flexObjectType != null
            && !(flexObjectType.equals(FlexObjectType.PARENT)
            || flexObjectType.equals(FlexObjectType.CHILD))) {
      tvCheckBox.setVisibility(View.GONE);
      checkBox.setVisibility(View.GONE);
    }

    return contentView;
  }

  /**
   * Valid only after getContentView has bound checkBox; before that the field is null.
   */
  public boolean isWithChild(){
    return checkBox.isChecked();
  }

  public static class Builder<T extends AutoCompleteAdapter.AutoCompletable>
      extends AutoCompleteDialogFragment.Builder<T>  {

    /**
     * Default shown when setFromSite is never called; the other display texts default to empty,
     * which hides the serial label.
     */
    String fromSite = "From Site: ....";
    FlexObjectType flexObjectType;
    String bottomTitle = "";
    private String serialNum = "";
    private String server;

    public Builder(String server, Class<T> itemsClass) {
      super(server, itemsClass);
      this.server = server;
    }

    public Builder setFromSite(final String site) {
      this.fromSite = site;
      return this;
    }

    public Builder setMoveAssesInfo(final String info) {
      this.bottomTitle = info;
      return this;
    }

    public Builder setAssesSerial(final String serialNum) {
      this.serialNum = serialNum;
      return this;
    }

    public Builder setObjectType(FlexObjectType flexObjectType) {
      this.flexObjectType = flexObjectType;
      return this;
    }

    @Override
    public AutoCompleteAssetMoveDialogFragment build() {
      // NUMERIC maps to Type.NUMERIC; TEXT or an unset type falls back to Type.FULL.
      Type type = Type.FULL;
      if (mDialogType == SimpleDialogFragment.DialogType.NUMERIC) {
        type = Type.NUMERIC;
      }

      AutoCompleteAssetMoveDialogFragment result = new AutoCompleteAssetMoveDialogFragment(server, type);
      result.itemsClass = itemsClass;
      result.predicate = predicate;
      preBuild(result);

      if (onlyAutoComplete) {

        result.setOnValidateValueListener(
            new SimpleDialogFragment.OnValidateValueListener() {

              public boolean isValueCorrect(Object value) {
                // Exact class comparison, so a subclass instance of itemsClass is rejected, as is
                // a null selection from typed text that matched no item.
                return value != null && value.getClass() == itemsClass;
              }

              public String getValidationError() {
                return "";
              }

              public String getValidationDescription() {
                return "";
              }
            });
      }

      // Copied after preBuild and after the validator is set, straight into the fragment's fields
      // that getContentView reads.
      result.fromSite = this.fromSite;
      result.assetInfo = this.bottomTitle;
      result.serialNum = this.serialNum;
      result.flexObjectType = this.flexObjectType;

      return result;
    }

  }

}
