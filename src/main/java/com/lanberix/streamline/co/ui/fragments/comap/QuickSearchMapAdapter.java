/*
 * Fills the quick-search list of map points. Each row shows the first line of the point's search
 * result as it is, and the second line with the first match of the query in bold. Rows are reused
 * through a holder stored in the view's tag.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanberix.streamline.R;

import java.util.List;

public class QuickSearchMapAdapter extends ArrayAdapter<CustomObjectMapPoint> {

    private String searchQuery;

    /**
     * Passes -1 as the layout resource because getView inflates its own layout; the query starts
     * out empty.
     */
    public QuickSearchMapAdapter(Context context) {
        super(context, -1);
        this.searchQuery = "";
    }

    /**
     * The query must be non-null, because makeText calls indexOf with it.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        CustomObjectMapPoint item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_quick_search_map, null);
            holder = new ViewHolder();
            holder.init(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Clears both lines so that a reused row shows nothing when the point has no search
        // result.
        holder.reset();

        // A list with one entry fills only the first line, and the second is left empty.
        List<String> searchResult = item.getSearchResult();
        if (searchResult != null) {
            holder.str1.setText(searchResult.size() > 0
                    ? searchResult.get(0)
                    : "");
            holder.str2.setText(searchResult.size() > 1
                    ? makeText(searchResult.get(1))
                    : "");
        }

        return convertView;
    }

    private CharSequence makeText(String src) {
        SpannableStringBuilder str = new SpannableStringBuilder(src);

        // Only the first match is bolded, and the match is case-sensitive; for example, "ab" in
        // "xabyab" bolds characters 1 to 3. Without a match the plain string is returned.
        int start = src.indexOf(searchQuery);
        if (start < 0) return src;
        int end = start + searchQuery.length();

        str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }

    private final static class ViewHolder {

        TextView str1;
        TextView str2;

        void init(View view) {
            str1 = (TextView) view.findViewById(R.id.str1);
            str2 = (TextView) view.findViewById(R.id.str2);
        }

        void reset() {
            str1.setText("");
            str2.setText("");
        }

    }

}
