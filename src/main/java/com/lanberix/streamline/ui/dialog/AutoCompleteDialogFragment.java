/*
 * Base autocomplete dialog: typed text filters an adapter shown in a list, and tapping a row
 * selects it and copies its visual string into the text field. Any later text that differs clears
 * the selection, so getSelectedValue returns an item only while the text still matches it. The
 * adapter comes from getAdapter, which subclasses override, and orientation controls side padding
 * and title visibility. The Builder builds the fragment through getDialogFragment and can add a
 * validator that accepts only a selected item.
 */
package com.lanberix.streamline.ui.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.data.utils.OrientationUtils;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.ui.listener.ListViewDirectionScrollListener;
import com.lanberix.streamline.ui.utils.DensityConverter;

public class AutoCompleteDialogFragment<T extends AutoCompleteAdapter.AutoCompletable>
    extends TextDialogFragment {

  /**
   * Hides the keyboard when the list is scrolled downward; relies on deviceManager, which is
   * resolved in onAttach.
   */
  final class HideKeyboardOnScrollDownListener extends ListViewDirectionScrollListener {
    @Override
    public void onDownScrolling() {
      deviceManager.hideKeyboard(editText);
    }
  }

  /**
   * Null unless the text field currently shows this item's visual string; set by a list tap, or
   * beforehand by a subclass.
   */
  protected AutoCompleteAdapter.AutoCompletable selectedItem;
  protected String server;

  protected DeviceManager deviceManager;

  protected ListView listView;
  protected View searchProgress;
  protected View searchStop;
  protected View noSearchResults;
  protected Predicate<T> predicate;
  protected Class<T> itemsClass;
  protected AutoCompleteAdapter<T> adapter;

  public AutoCompleteDialogFragment(String server, Type fullType) {
    super(fullType);
    this.server = server;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.TransparentDialog);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  public View getContentView() {

    final View view = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_dialog, null);

    // rootView and title must already exist when this runs, because both update methods use them.
    boolean isLandscape = OrientationUtils.INSTANCE.isLandscape(requireActivity());
    updateHorizontalPadding(isLandscape);
    updateToolbarVisibility(isLandscape);

    // listView is bound before setUpEditText, which sets the adapter and click listener on it.
    listView = view.findViewById(R.id.listView);
    listView.setOnScrollListener(new HideKeyboardOnScrollDownListener());

    editText = (EditText) view.findViewById(R.id.searchEdit);

    setUpEditText();

    errorMsg = view.findViewById(R.id.errorMsg);

    return view;
  }

  protected void setUpEditText() {
    super.setUpEditText();

    // Resolved through the overridable getAdapter, so a subclass can substitute a differently
    // sourced adapter.
    adapter = getAdapter();

    listView.setAdapter(adapter);

    listView.setOnItemClickListener((parent, view, position, id) -> {
        // The selection is stored before setText, so the watcher sees matching text and keeps it.
        // For example, tapping "Pump A" sets selectedItem, then setText("Pump A") compares equal
        // and only re-filters.
        selectedItem = adapter.getItem(position);
        editText.setText(selectedItem.getVisualString());
    });

    // Stops the keyboard from switching to a full-screen editor, which would cover the list in
    // landscape.
    editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (selectedItem != null && !TextUtils.equals(s, selectedItem.getVisualString())) {
          selectedItem = null;
        }
        // Every change, including programmatic setText, re-runs the adapter's filter with the full
        // current text.
        adapter.getFilter().filter(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // A preselected item fills the field; the watcher is already attached, so this also filters
    // the list to it and keeps the selection.
    if (selectedItem != null) {
      editText.setText(selectedItem.getVisualString());
    }
  }

  protected AutoCompleteAdapter<T> getAdapter() {
    return new AutoCompleteAdapter<T>(server, getActivity(), itemsClass, predicate);
  }

  public View getFocusedView() {
    return editText;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    updateHorizontalPadding(isLandscape);
    updateToolbarVisibility(isLandscape);
  }

  private void updateHorizontalPadding(boolean isLandscape) {
    int horizontalTransparentPadding = getHorizontalTransparentPadding(isLandscape);
    rootView.setPadding(horizontalTransparentPadding, 0, horizontalTransparentPadding, 0);
  }

  private int getHorizontalTransparentPadding(boolean isLandscape) {
    // 0 dp in landscape and 10 dp in portrait, converted to pixels for the current screen density.
    return DensityConverter.dp(requireContext(), isLandscape ? 0 : 10);
  }

  private void updateToolbarVisibility(boolean isLandscape) {
    // The title is hidden in landscape, where vertical space is short.
    title.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
  }

  protected Object getSelectedValue() {
    return selectedItem;
  }

  protected boolean disableScrollView() {
    return true;
  }

  public static class Builder<T extends AutoCompleteAdapter.AutoCompletable>
      extends SimpleDialogFragment.Builder {

    protected boolean onlyAutoComplete;
    protected Predicate<T> predicate;
    protected final Class<T> itemsClass;
    final protected String server;

    public Builder(String server, Class<T> itemsClass) {
      this.server = server;
      this.itemsClass = itemsClass;
    }

    @Override
    public Builder<T> setType(SimpleDialogFragment.DialogType dialogType) {
      // Only TEXT and NUMERIC pass; anything else throws at configuration time.
      if (dialogType != SimpleDialogFragment.DialogType.TEXT
          && dialogType != SimpleDialogFragment.DialogType.NUMERIC) {
        throw new IllegalArgumentException("Only TEXT or NUMERIC dialog types allowed");
      }

      return (Builder<T>) super.setType(dialogType);
    }

    public Builder<T> allowValuesOnlyFromAutoComplete() {
      this.onlyAutoComplete = true;

      return this;
    }

    public Builder<T> setPredicate(Predicate<T> predicate) {
      this.predicate = predicate;

      return this;
    }

    @Override
    public AutoCompleteDialogFragment<T> build() {

      // NUMERIC selects Type.NUMERIC; TEXT or no type leaves Type.FULL.
      Type type = Type.FULL;
      if (mDialogType == SimpleDialogFragment.DialogType.NUMERIC) {
        type = Type.NUMERIC;
      }

      AutoCompleteDialogFragment<T> result = this.getDialogFragment(type);
      result.itemsClass = itemsClass;
      result.predicate = predicate;
      // itemsClass and predicate are assigned before preBuild, and the validator is set after it.
      preBuild(result);

      if (onlyAutoComplete) {
        result.setOnValidateValueListener(
            new SimpleDialogFragment.OnValidateValueListener() {

              public boolean isValueCorrect(Object value) {
                // Exact class match: a null selection (typed text never picked) or an instance of
                // a subclass fails, and the localized not-selected message is shown.
                return value != null && value.getClass() == itemsClass;
              }

              public String getValidationError() {
                return DependencyInjector.getInstance(L10NProviderImpl.class)
                    .getStringFor(R.string.dialog_error_not_selected);
              }

              public String getValidationDescription() {
                return "";
              }
            }
        );
      }

      return result;
    }

    /**
     * Factory hook that subclass builders override to return their own fragment type; build still
     * applies the common settings afterward.
     */
    protected AutoCompleteDialogFragment<T> getDialogFragment(Type type) {
      return new AutoCompleteDialogFragment<>(server, type);
    }

  }
}
