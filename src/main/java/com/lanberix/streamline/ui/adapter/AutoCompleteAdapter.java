/*
 * Adapter for auto-complete suggestions. Its filter fetches candidates for the typed text, narrows
 * them with an optional predicate and caps them at a configured maximum. The results then replace
 * the adapter's items. Filtering runs through Android's Filter, so performFiltering works off the
 * UI thread and publishResults on it. Both sides synchronize on mLock around the same reused
 * result list. Each row shows the item's main string and any additional strings, with the typed
 * text highlighted in all of them. Subclasses can change the candidate source and the row binding
 * through getAutocompleteValues, initViews and setValues.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.ui.adapter.viewholder.AutoCompleteViewHolder;
import com.lanberix.streamline.ui.widget.SelectableTextView;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAdapter<T extends AutoCompleteAdapter.AutoCompletable>
        extends ArrayAdapter<AutoCompleteAdapter.AutoCompletable> {

   /**
    * Contract for suggestion items. The main and additional strings are displayed, and the visual
    * string is what goes into the text field when an item is picked.
    */
   public interface AutoCompletable {

       String getMainString();

       String[] getAdditionalStrings();

       int getResourceId();

       String getVisualString();
   }

    private static final String KEY_AUTO_COMPLETE_MAX_ITEMS = "settingAutocompleteMaxItems";
    
    /**
     * Used for inflating rows, building text views and reading resources.
     */
    protected final Context mContext;
    protected ConfigProvider configProvider;
    protected StreamlineResourceProvider resourceProvider;
    /**
     * Maximum number of suggestions kept per filtering pass, read from config with a default of
     * 10.
     */
    final int mLimit;
    final Class<T> itemsClass;
    
    /**
     * Guards filteredItems and mCurrentEnteredText between the filtering thread and the UI thread.
     */
    final Object mLock = new Object();
    
    /**
     * The typed text in its original case, used only for highlighting rows.
     */
    String mCurrentEnteredText = "";

    final Predicate<T> predicate;

    String server;

    public AutoCompleteAdapter(String server, Context context, Class<T> itemsClass) {
        this(server, context, itemsClass, null);
    }

    public AutoCompleteAdapter(String server, Context context, Class<T> itemsClass, Predicate<T> predicate) {
        super(context, 0);
        this.server = server;
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        mContext = context;
        // A missing setting yields 10 suggestions.
        mLimit = configProvider.getIntBy(KEY_AUTO_COMPLETE_MAX_ITEMS,10);
        this.itemsClass = itemsClass;
        this.predicate = predicate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AutoCompletable autoCompletableInfo = getItem(position);
        
        // Rows are recycled. A new one is inflated only when no view is handed back, and its
        // holder travels in the view tag so later calls can skip the lookups.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the layout params come from the parent list when the
            // row is attached.
            convertView = li.inflate(R.layout.auto_completable_item,
                    null, false);
            
            AutoCompleteViewHolder viewHolder = new AutoCompleteViewHolder();
            initViews(viewHolder, convertView);
            
            convertView.setTag(viewHolder);
            
        }
        
        AutoCompleteViewHolder viewHolder = (AutoCompleteViewHolder) convertView.getTag();
        setValues(viewHolder, autoCompletableInfo);
        
        return convertView;
    }

    protected void initViews(AutoCompleteViewHolder viewHolder, View v) {
  
        viewHolder.textMain = ViewUtils.getSelectableTextView(v, R.id.main);
        viewHolder.textMain.setSelectionType(
                SelectableTextView.SelectionType.BACKGROUND,
                mContext.getResources().getColor(R.color.text_selection)
                );
        
        viewHolder.blockAdditional = ViewUtils.getLinearLayout(v, R.id.additional);
        
    }

    protected void setValues(final AutoCompleteViewHolder viewHolder, AutoCompletable autoCompletableInfo) {
        viewHolder.textMain.setText(autoCompletableInfo.getMainString());
        viewHolder.textMain.selectText(mCurrentEnteredText);

        // A recycled row still holds the previous item's additional views, so they are removed
        // before new ones are added.
        viewHolder.blockAdditional.removeAllViews();

        if (autoCompletableInfo.getAdditionalStrings() != null) {
            for (String additionalComponent : autoCompletableInfo.getAdditionalStrings()) {
            
                SelectableTextView additionalText = makeSelectableTextView();
                
                additionalText.setText(additionalComponent);
                additionalText.selectText(mCurrentEnteredText);
                
                viewHolder.blockAdditional.addView(additionalText);
            }
        }
    }

    /**
     * Builds one additional-string line: 18sp black regular text with the dp4 dimension as its top
     * margin, highlighting with the same background colour as the main text.
     */
    private SelectableTextView makeSelectableTextView() {
        SelectableTextView  resultText = new SelectableTextView(mContext);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
                );
        
        int marginTop = mContext.getResources().getDimensionPixelSize(R.dimen.dp4);
        
        param.setMargins(0, marginTop, 0, 0);
        resultText.setLayoutParams(param);

        resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        resultText.makeRegular();
        
        int textColor = mContext.getResources().getColor(android.R.color.black);
        resultText.setTextColor(textColor);

        resultText.setSelectionType(
                SelectableTextView.SelectionType.BACKGROUND,
                mContext.getResources().getColor(R.color.text_selection)
                );

        return resultText;
    }

    /**
     * The default source asks the resource provider for values of itemsClass on this server that
     * match the lowercased constraint. Subclasses may replace it.
     */
    protected List<AutoCompletable> getAutocompleteValues(String constraint) {
        return resourceProvider.getAutocompleteValues(server, itemsClass, constraint);
       
	}

	protected class AutoCompleteFilter extends Filter {
	    /**
	     * Created once and reused on every pass. results.values always points at this same list.
	     */
	    private List<AutoCompletable> filteredItems;
        private FilterResults results ;

        AutoCompleteFilter() {
	        results = new FilterResults();
	        // Sized up front to the cap, since no more than mLimit items survive a pass.
	        filteredItems = new ArrayList<>(mLimit);
	        results.values = filteredItems;
	        results.count = 0;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
            synchronized (mLock) {
				filteredItems.clear();

				// An empty or null constraint becomes "", which both clears the highlight and
				// requests values for empty text.
				mCurrentEnteredText = TextUtils.isEmpty(constraint) ? "" : constraint.toString();

				String filterString = TextUtils.isEmpty(constraint) ? "" : constraint.toString().toLowerCase();

				filteredItems.addAll(getAutocompleteValues(filterString));
                // Removes candidates the predicate rejects before the cap is applied, so rejected
                // items do not use up slots.
                CollectionUtils.filter(filteredItems, predicate);

				if (filteredItems.size() > mLimit) {
					// Cuts the list to the cap. With mLimit = 10 and 15 matches, indices 10 to 14
					// are dropped and the first 10 are kept.
					filteredItems.subList(mLimit, filteredItems.size()).clear();
				}
				
				results.count = filteredItems.size();
				results.values = filteredItems;

				return results;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
		    synchronized (mLock) {
				// The adapter's items are fully replaced on each publish. Copying them out of the
				// shared list under the lock means the next filtering pass cannot clear that list
				// mid-copy.
				clear();

				if (results.count > 0 && results.values != null) {
					@SuppressWarnings("unchecked")
					List<AutoCompletable> newItems = (List<AutoCompletable>) results.values;
					for (AutoCompletable item : newItems) {
						add(item);
					}
				}

				notifyDataSetChanged();
			}
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
            // Supplies the visual string as the text written into the field for a chosen
            // suggestion.
            if (resultValue instanceof AutoCompletable) {
                return ((AutoCompletable) resultValue).getVisualString();
            } else {
                return super.convertResultToString(resultValue);
            }
		}
	}

	private AutoCompleteFilter mFilter;
	
	@Override
	public Filter getFilter() {
		// Created lazily and then reused, so every call returns the same filter and its shared
		// result list.
		if (mFilter == null) {
			mFilter = new AutoCompleteFilter();
		}
		return mFilter;
	}
}
