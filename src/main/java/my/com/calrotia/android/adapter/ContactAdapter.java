/*
 * Lists a company's contacts for CompanyDetailInformationFragment, reading names and numbers by
 * position from cdcontactNameList and cdcontactNumberList on the fragment's activity field. Each
 * row offers a call button and an SMS button whose click listeners capture the row position. The
 * call path needs the CALL_PHONE permission: without it the click asks the fragment to request it
 * under REQUEST_CODE_CALL_PHONE_PERMISSIONS and places no call, so the user taps again once it is
 * granted. The SMS path asks for no permission because it only opens an sms: URI for another app
 * to handle.
 */
package my.com.calrotia.android.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import my.com.calrotia.android.R;
import my.com.calrotia.android.fragment.CompanyDetailInformationFragment;

public class ContactAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Caches a row's four text views; stored as the view's tag for reuse.
     */
    public static class ViewHolder {
        public TextView contactNameTextView;
        public TextView contactPhoneTextView;
        public TextView callTextView;
        public TextView smsTextView;
    }
    private static final int TYPE_DATA = 0;
    private CompanyDetailInformationFragment fragment;
    public ContactAdapter(CompanyDetailInformationFragment fragment) {
        // The inflater comes from the fragment's host activity, so the fragment must be attached
        // when the adapter is built.
        inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
    }
    public int getCount() {
        // Row count follows the contact name list; cdcontactNumberList must be at least as long.
        return fragment.activity.cdcontactNameList.size();
    }
    public Object getItem(int position) {
        return position;
    }
    public long getItemId(int position) {
        return position;
    }
    public int getViewTypeCount() {
        return 1;
    }
    public int getItemViewType(int position) {
        return TYPE_DATA;
    }
    public View getView(final int position, View v, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder viewHolder;
        // There is only one view type, so this branch is taken for every row.
        if(type == TYPE_DATA) {
            if(v == null) {
                v = inflater.inflate(R.layout.list_item_contact,parent, false);
                viewHolder = new ViewHolder();
                viewHolder.contactNameTextView = (TextView)v.findViewById(R.id.contact_name_textview);
                viewHolder.contactPhoneTextView = (TextView)v.findViewById(R.id.contact_phone_textview);
                viewHolder.callTextView = (TextView)v.findViewById(R.id.call_textview);
                viewHolder.smsTextView = (TextView)v.findViewById(R.id.sms_textview);
                v.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)v.getTag();
            }
            FragmentManager mgr = fragment.getActivity().getSupportFragmentManager();
            mgr.findFragmentById(R.id.content_frame).getClass().getName();
            viewHolder.contactNameTextView.setText(fragment.activity.cdcontactNameList.get(position));
            viewHolder.contactPhoneTextView.setText(fragment.activity.cdcontactNumberList.get(position));
            // Listeners are replaced on every bind, so a recycled row acts on its current
            // position, not on the one it was first built for.
            viewHolder.callTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission is checked at click time; when it is not granted the system
                    // dialog is shown and its result goes to the fragment's permission callback.
                    if (ContextCompat.checkSelfPermission(fragment.activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        fragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, fragment.REQUEST_CODE_CALL_PHONE_PERMISSIONS);
                    } else {
                        // An empty number places no call. ACTION_CALL dials directly rather than
                        // opening the dialer, which is why the permission above is required.
                        if(!fragment.activity.cdcontactNumberList.get(position).equals(""))
                        {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + fragment.activity.cdcontactNumberList.get(position)));
                            fragment.startActivity(callIntent);
                        }
                    }
                }
            });
            viewHolder.smsTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uri.fromParts puts the number in the scheme-specific part, e.g. "0123456789"
                    // gives sms:0123456789, and the system picks an app to open it.
                    Intent smsIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.fromParts(
                                    "sms",
                                    fragment.activity.cdcontactNumberList.get(position),
                                    null
                            )
                    );
                    fragment.startActivity(smsIntent);
                }
            });
        }
        return v;
    }
}
