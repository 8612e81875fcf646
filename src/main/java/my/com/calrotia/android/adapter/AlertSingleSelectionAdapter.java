/*
 * Backs the option list of a single-choice dialog used by several screens. The activityCode given
 * at construction says which activity class the stored Activity is cast to. That activity's public
 * chooseType field then says which of its public lists fills the rows, and getCount and getView
 * read that state directly on every call. The activity must set chooseType and fill the matching
 * list before the list is shown or refreshed, and the list getCount sizes must be as long as the
 * one getView reads. Each row shows the chosen entry in upper case.
 */
package my.com.calrotia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.CompanyRegistrationActivity;
import my.com.calrotia.android.activity.NewRequestPartsActivity;
import my.com.calrotia.android.activity.SearchCompanyActivity;
import my.com.calrotia.android.activity.SearchCompanySparePartsActivity;
import my.com.calrotia.android.activity.SearchProductGroupActivity;
import my.com.calrotia.android.activity.SearchRequestPartsActivity;
import my.com.calrotia.android.activity.SearchSparePartsActivity;

/**
 * Each row is only an index into the caller's list; no copy of the entries is held here.
 */
public class AlertSingleSelectionAdapter extends BaseAdapter {
    private static final int TYPE_DATA = 0;
    LayoutInflater inflater;
    private Activity activity;

    /**
     * Selects the caller: 0 SearchCompanyActivity, 1 CompanyRegistrationActivity, 2
     * NewRequestPartsActivity, 3 SearchRequestPartsActivity, 5 SearchSparePartsActivity, 6
     * SearchCompanySparePartsActivity, 7 SearchProductGroupActivity; any other value, such as 4,
     * matches no branch and gives an empty list.
     */
    private int activityCode = 0;

    /**
     * The activity must really be the class that activityCode maps to, otherwise the casts in
     * getCount and getView throw ClassCastException.
     */
    public AlertSingleSelectionAdapter(Activity activity, int activityCode) {
        super();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.activityCode = activityCode;
    }

    /**
     * Picks the list for the current activityCode and chooseType and returns its size; count stays
     * 0 when no branch matches.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (activityCode == 0) {
            SearchCompanyActivity castedActivity = ((SearchCompanyActivity) activity);
            // Values 0 to 7 each pick one name list. Every other value, not only 8, falls through
            // to vehicleModelIdList, while getView fills text only for 8 and reads
            // vehicleModelNameList. So the id and name lists must have equal length, and a
            // chooseType such as 9 gives rows with empty text.
            count = castedActivity.chooseType == 0 ? castedActivity.stateNameList.size() : castedActivity.chooseType == 1 ? castedActivity.areaNameList.size() : castedActivity.chooseType == 2 ? castedActivity.vehicleBrandNameList.size() :
                    castedActivity.chooseType == 3 ? castedActivity.mainProductNameList.size() : castedActivity.chooseType == 4 ? castedActivity.productBrandNameList.size() : castedActivity.chooseType == 5 ? castedActivity.sparepartsTypeNameList.size() :
                            castedActivity.chooseType == 6 ? castedActivity.businessTypeNameList.size() : castedActivity.chooseType == 7 ? castedActivity.countryNameList.size() : castedActivity.vehicleModelIdList.size();
        } else if (activityCode == 1) {
            CompanyRegistrationActivity castedActivity = ((CompanyRegistrationActivity) activity);
            // Only 0 and 1 are tested here; any other chooseType counts countryNameList. getView
            // shows country names only for 2, so rows for other values are blank.
            count = castedActivity.chooseType == 0 ? castedActivity.stateNameList.size() : castedActivity.chooseType == 1 ? castedActivity.areaNameList.size() : castedActivity.countryNameList.size();
        } else if (activityCode == 2) {
            NewRequestPartsActivity castedActivity = ((NewRequestPartsActivity) activity);
            // 0 to 2 pick country, state and area; any other value counts vehicleBrandNameList,
            // whose names getView shows only for chooseType 3.
            count = castedActivity.chooseType == 0 ? castedActivity.countryNameList.size() : castedActivity.chooseType == 1 ? castedActivity.stateNameList.size() : castedActivity.chooseType == 2 ? castedActivity.areaNameList.size() :
                    castedActivity.vehicleBrandNameList.size();
        } else if (activityCode == 3) {
            SearchRequestPartsActivity castedActivity = ((SearchRequestPartsActivity) activity);
            // Same mapping as the NewRequestPartsActivity branch above.
            count = castedActivity.chooseType == 0 ? castedActivity.countryNameList.size() : castedActivity.chooseType == 1 ? castedActivity.stateNameList.size() : castedActivity.chooseType == 2 ? castedActivity.areaNameList.size() :
                    castedActivity.vehicleBrandNameList.size();
        } else if (activityCode == 5) {
            // Types 5 and 6 are counted from the id lists but shown from productBrandNameList and
            // mainProductNameList, so each id list must match its name list in length. A
            // chooseType outside 0 to 6 leaves count at 0.
            SearchSparePartsActivity castedActivity = ((SearchSparePartsActivity) activity);
            if (castedActivity.chooseType == 0)
                count = castedActivity.countryNameList.size();
            else if (castedActivity.chooseType == 1)
                count = castedActivity.stateNameList.size();
            else if (castedActivity.chooseType == 2)
                count = castedActivity.areaNameList.size();
            else if (castedActivity.chooseType == 3)
                count = castedActivity.vehicleBrandNameList.size();
            else if (castedActivity.chooseType == 4)
                count = castedActivity.vehicleModelNameList.size();
            else if (castedActivity.chooseType == 5)
                count = castedActivity.productBrandIdList.size();
            else if (castedActivity.chooseType == 6)
                count = castedActivity.mainProductIdList.size();
        } else if (activityCode == 6) {
            // Types 0 to 2 count id lists while getView reads the matching name lists, so each
            // pair must stay the same length. Type 3 uses mainProductNameList for both, and any
            // other value gives no rows.
            SearchCompanySparePartsActivity castedActivity = ((SearchCompanySparePartsActivity) activity);
            if (castedActivity.chooseType == 0)
                count = castedActivity.vehicleBrandIdList.size();
            else if (castedActivity.chooseType == 1)
                count = castedActivity.vehicleModelIdList.size();
            else if (castedActivity.chooseType == 2)
                count = castedActivity.productBrandIdList.size();
            else if (castedActivity.chooseType == 3)
                count = castedActivity.mainProductNameList.size();
        } else if (activityCode == 7) {
            SearchProductGroupActivity castedActivity = ((SearchProductGroupActivity) activity);
            // Same pairing as the SearchCompanySparePartsActivity branch: id lists for the count,
            // name lists for the text.
            if (castedActivity.chooseType == 0)
                count = castedActivity.vehicleBrandIdList.size();
            else if (castedActivity.chooseType == 1)
                count = castedActivity.vehicleModelIdList.size();
            else if (castedActivity.chooseType == 2)
                count = castedActivity.productBrandIdList.size();
            else if (castedActivity.chooseType == 3)
                count = castedActivity.mainProductNameList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed index rather than the entry, so anything reading the selection gets a
        // position into whichever list chooseType currently picks.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There is only one row layout, so every position reports TYPE_DATA and the switch in
        // getView has a single case.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_DATA;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        View v = convertView;
        ViewHolder viewHolder;
        switch (type) {
            case TYPE_DATA:
                // A row is inflated only when no recycled view is offered; the ViewHolder kept in
                // the tag avoids repeating findViewById when the ListView reuses a row.
                if (v == null) {
                    v = inflater.inflate(R.layout.list_item_alert_single_selection, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.titleTextView = (TextView) v.findViewById(R.id.title_textview);
                    v.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) v.getTag();
                }
                //Content
                String value = "";
                // These branches mirror getCount: the same activityCode and chooseType pick the
                // list, and position indexes into it, so a list shorter than the count makes get
                // throw IndexOutOfBoundsException. value keeps the empty string when no branch
                // matches, which still overwrites text left on a recycled row.
                if (activityCode == 0) {
                    SearchCompanyActivity castedActivity = ((SearchCompanyActivity) activity);
                    if (castedActivity.chooseType == 0)
                        value = castedActivity.stateNameList.get(position);
                    else if (castedActivity.chooseType == 1)
                        value = castedActivity.areaNameList.get(position);
                    else if (castedActivity.chooseType == 2)
                        value = castedActivity.vehicleBrandNameList.get(position);
                    else if (castedActivity.chooseType == 3)
                        value = castedActivity.mainProductNameList.get(position);
                    else if (castedActivity.chooseType == 4)
                        value = castedActivity.productBrandNameList.get(position);
                    else if (castedActivity.chooseType == 5)
                        value = castedActivity.sparepartsTypeNameList.get(position);
                    else if (castedActivity.chooseType == 6)
                        value = castedActivity.businessTypeNameList.get(position);
                    else if (castedActivity.chooseType == 7)
                        value = castedActivity.countryNameList.get(position);
                    else if (castedActivity.chooseType == 8)
                        value = castedActivity.vehicleModelNameList.get(position);
                } else if (activityCode == 1) {
                    CompanyRegistrationActivity castedActivity = ((CompanyRegistrationActivity) activity);
                    if (castedActivity.chooseType == 0)
                        value = castedActivity.stateNameList.get(position);
                    else if (castedActivity.chooseType == 1)
                        value = castedActivity.areaNameList.get(position);
                    else if (castedActivity.chooseType == 2)
                        value = castedActivity.countryNameList.get(position);
                } else if (activityCode == 2) {
                    NewRequestPartsActivity castedActivity = ((NewRequestPartsActivity) activity);
                    if (castedActivity.chooseType == 0)
                        value = castedActivity.countryNameList.get(position);
                    else if (castedActivity.chooseType == 1)
                        value = castedActivity.stateNameList.get(position);
                    else if (castedActivity.chooseType == 2)
                        value = castedActivity.areaNameList.get(position);
                    else if (castedActivity.chooseType == 3)
                        value = castedActivity.vehicleBrandNameList.get(position);
                } else if (activityCode == 3) {
                    SearchRequestPartsActivity castedActivity = ((SearchRequestPartsActivity) activity);
                    if (castedActivity.chooseType == 0)
                        value = castedActivity.countryNameList.get(position);
                    else if (castedActivity.chooseType == 1)
                        value = castedActivity.stateNameList.get(position);
                    else if (castedActivity.chooseType == 2)
                        value = castedActivity.areaNameList.get(position);
                    else if (castedActivity.chooseType == 3)
                        value = castedActivity.vehicleBrandNameList.get(position);
                } else if (activityCode == 5) {
                    SearchSparePartsActivity castedActivity = ((SearchSparePartsActivity) activity);
                    if (castedActivity.chooseType == 0)
                        value = castedActivity.countryNameList.get(position);
                    else if (castedActivity.chooseType == 1)
                        value = castedActivity.stateNameList.get(position);
                    else if (castedActivity.chooseType == 2)
                        value = castedActivity.areaNameList.get(position);
                    else if (castedActivity.chooseType == 3)
                        value = castedActivity.vehicleBrandNameList.get(position);
                    else if (castedActivity.chooseType == 4)
                        value = castedActivity.vehicleModelNameList.get(position);
                    else if (castedActivity.chooseType == 5)
                        value = castedActivity.productBrandNameList.get(position);
                    else if (castedActivity.chooseType == 6)
                        value = castedActivity.mainProductNameList.get(position);
                } else if (activityCode == 6) {
                    SearchCompanySparePartsActivity castedActivity = ((SearchCompanySparePartsActivity) activity);
                    if (castedActivity.chooseType == 0)
                        value = castedActivity.vehicleBrandNameList.get(position);
                    else if (castedActivity.chooseType == 1)
                        value = castedActivity.vehicleModelNameList.get(position);
                    else if (castedActivity.chooseType == 2)
                        value = castedActivity.productBrandNameList.get(position);
                    else if (castedActivity.chooseType == 3)
                        value = castedActivity.mainProductNameList.get(position);
                } else if (activityCode == 7) {
                    SearchProductGroupActivity castedActivity = ((SearchProductGroupActivity) activity);
                    if (castedActivity.chooseType == 0)
                        value = castedActivity.vehicleBrandNameList.get(position);
                    else if (castedActivity.chooseType == 1)
                        value = castedActivity.vehicleModelNameList.get(position);
                    else if (castedActivity.chooseType == 2)
                        value = castedActivity.productBrandNameList.get(position);
                    else if (castedActivity.chooseType == 3)
                        value = castedActivity.mainProductNameList.get(position);
                }
                // Upper-casing uses the default locale, so an entry such as "kuala lumpur" is
                // shown as "KUALA LUMPUR"; the stored entry itself is not changed.
                viewHolder.titleTextView.setText(value.toUpperCase());
                break;
        }
        return v;
    }

    public static class ViewHolder {
        public TextView titleTextView;
    }
}
