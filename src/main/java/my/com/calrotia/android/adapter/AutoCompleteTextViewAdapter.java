/*
 * Gives an auto-complete field case-insensitive substring suggestions. The adapter starts empty,
 * and each filter pass scans contentList for matches. publishResults then replaces the adapter's
 * contents with those matches.
 */
package my.com.calrotia.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

public class AutoCompleteTextViewAdapter extends ArrayAdapter<String> {

    /**
     * The latest filter pass's matches: each pass in performFiltering fills a new list, which is
     * published as the results, so a pass never changes a list that is still being published.
     */
    public ArrayList<String> filterItems = new ArrayList<String>();
    /**
     * Kept by reference from the constructor, so later changes to the caller's list show up in the
     * next filter pass.
     */
    public ArrayList<String> contentList = new ArrayList<String>();
    public Context context;
    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return resultValue.toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {
                filterItems = new ArrayList<String>();
                String constraintString = "" + constraint;
                for (int i = 0; i < contentList.size(); i++) {
                    // Both sides are lower-cased. With entries Proton, Perodua and Honda, "pro"
                    // matches only Proton and "o" matches all three; an empty constraint matches
                    // every entry.
                    if (contentList.get(i).toLowerCase().contains(constraintString.toLowerCase())) {
                        filterItems.add(contentList.get(i));
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = filterItems;
                filterResults.count = filterItems.size();
            } else {
                // A null constraint leaves values null, so publishing it clears the list and adds
                // nothing back.
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            try {
                clear();
                ArrayList<String> filteredList = (ArrayList<String>) results.values;
                addAll(filteredList);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public AutoCompleteTextViewAdapter(Context context, int resource, ArrayList<String> contentList) {
        // No objects are passed to ArrayAdapter, so there are no suggestions until the first
        // filter pass publishes.
        super(context, resource);
        this.context = context;
        this.contentList = contentList;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

}
