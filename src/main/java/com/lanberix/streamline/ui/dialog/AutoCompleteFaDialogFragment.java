/*
 * Autocomplete dialog over a caller-supplied list, optionally opening with one item already
 * selected.
 */
package com.lanberix.streamline.ui.dialog;

import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.ui.adapter.AutoCompleteFaAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filtered autocomplete dialog fragment - must define the list of objects to filter
 *
 * @param <T> Generic type must implement AutoCompletable
 */
public class AutoCompleteFaDialogFragment<T extends AutoCompleteAdapter.AutoCompletable> extends AutoCompleteDialogFragment<T> {
  /**
   * Non-null when built through the Builder, which passes an empty list in place of null.
   */
  private List<T> items = null;

  public AutoCompleteFaDialogFragment(String server,
                                      Type type,
                                      List<T> items,
                                      AutoCompleteAdapter.AutoCompletable selectedItem) {
    super(server, type);
    this.items = items;
    this.selectedItem = selectedItem;
  }

  /**
   * Hands the fixed list to the filtering adapter instead of the base adapter's source.
   */
  protected AutoCompleteAdapter<T> getAdapter() {
    return new AutoCompleteFaAdapter<>(server, getActivity(), itemsClass, predicate, items);
  }

  public static class Builder<T extends AutoCompleteAdapter.AutoCompletable>
      extends AutoCompleteDialogFragment.Builder<T> {

    private List<T> items = null;
    private AutoCompleteAdapter.AutoCompletable selectedItem;

    public Builder(String server, Class<T> itemsClass) {
      super(server, itemsClass);
    }

    public Builder<T> setItems(List<T> items) {
      this.items = items;
      return this;
    }

    /**
     * The item is passed to the constructor, and the base setup then writes its visual string into
     * the text field.
     */
    public Builder<T> selectItem(T item) {
      this.selectedItem = item;

      return this;
    }

    @Override
    protected AutoCompleteDialogFragment<T> getDialogFragment(Type type) {
      // A null item list becomes an empty ArrayList, so the adapter always receives a list.
      return new AutoCompleteFaDialogFragment<>(server,
          type,
          items == null ? new ArrayList<T>() : items,
          selectedItem);
    }
  }
}
