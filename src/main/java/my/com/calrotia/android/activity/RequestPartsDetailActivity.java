/*
 * Shows one parts request whose details arrive entirely as extras of the launching intent, with an
 * image pager and buttons to call, text or email the requester. Nothing is fetched from the
 * network: onCreate copies the extras into fields, writes them into text views and hides the image
 * area or the call and SMS buttons when there is nothing to show. Calling needs the CALL_PHONE
 * permission on Android 6.0 and later. The first tap only asks for it, and
 * onRequestPermissionsResult just reports the answer, so the user must tap call again.
 */
package my.com.calrotia.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import my.com.calrotia.android.R;
import my.com.calrotia.android.adapter.RequestPartImagePagerAdapter;
import my.com.calrotia.android.data.AppDelegate;

public class RequestPartsDetailActivity extends AppCompatActivity
{
    /**
     * Filled from intent extras in onCreate and read later by the click handlers. A missing extra
     * leaves null rather than "".
     */
    public String rpId = "";
    public String rpBrand = "";
    public String rpModel = "";
    public String rpName = "";
    public String rpPhone = "";
    public String rpCity = "";
    public String rpState = "";
    public String rpCountry = "";
    public String rpUser = "";
    public String rpEmail = "";
    public String rpExpired = "";
    public String rpDatetime = "";
    /**
     * Its length is read in onCreate, so the launching intent must supply this extra.
     */
    public String[] rpImageArray;

    // parts detail
    public TextView vehicleBrandTextView;
    public TextView modelTextView;
    public TextView partsRequestTextView;
    public TextView stateTextView;
    public TextView areaTextView;
    public TextView telephoneTextView;
    public TextView emailTextView;

    public TextView smsTextView;
    public TextView callTextView;

    // image
    public RelativeLayout imageLayout;
    public ViewPager pager;
    public RequestPartImagePagerAdapter pagerAdapter;
    public PageIndicator mIndicator;

    // declare
    private LinearLayout contentMain;
    private AppDelegate delegate;

    // declare
    public TextView navigationBarTitle;
    public ImageButton navigationBarLeftButton;

    // PERMISSION
    public final int REQUEST_CODE_CALL_PHONE_PERMISSIONS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // application delegate
        this.delegate = (AppDelegate) this.getApplication();

        // All extras are read before setContentView so the views can be filled as soon as they are
        // found.
        this.rpId = this.getIntent().getStringExtra("RPId");
        this.rpBrand = this.getIntent().getStringExtra("RPBrand");
        this.rpModel = this.getIntent().getStringExtra("RPModel");
        this.rpName = this.getIntent().getStringExtra("RPName");
        this.rpPhone = this.getIntent().getStringExtra("RPPhone");
        this.rpCity = this.getIntent().getStringExtra("RPCity");
        this.rpState = this.getIntent().getStringExtra("RPState");
        this.rpUser = this.getIntent().getStringExtra("RPUser");
        this.rpEmail = this.getIntent().getStringExtra("RPEmail");
        this.rpExpired = this.getIntent().getStringExtra("RPExpired");
        this.rpDatetime = this.getIntent().getStringExtra("RPDatetime");
        this.rpImageArray = this.getIntent().getStringArrayExtra("RPImageArray");

        setContentView(R.layout.activity_request_parts_detail);

        // setup view
        this.contentMain = (LinearLayout) this.findViewById(R.id.content_main);

        // action bar
        this.navigationBarLeftButton = (ImageButton) findViewById(R.id.navigation_bar_left_button);
        this.navigationBarLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        this.navigationBarLeftButton.setImageResource(R.drawable.back_icon_selector);
        this.navigationBarTitle = (TextView) this.findViewById(R.id.navigation_bar_title);
        this.navigationBarTitle.setText("Request Detail");

        this.imageLayout = (RelativeLayout) this.findViewById(R.id.image_layout);

        // image pager
        FragmentManager fm = this.getSupportFragmentManager();

        // Image ViewPager (customized) and Adapter
        this.pager = (ViewPager) this.findViewById(R.id.pager);
        // The adapter is given this activity as well as the fragment manager.
        this.pagerAdapter = new RequestPartImagePagerAdapter(fm, this);
        this.pager.setAdapter(this.pagerAdapter);
        // Keeps up to three images on each side of the current one loaded.
        this.pager.setOffscreenPageLimit(3);

        this.mIndicator = (CirclePageIndicator) this.findViewById(R.id.indicator);
        mIndicator.setViewPager(this.pager);

        // All three callbacks are empty. The indicator follows the pager without them.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // parts detail
        this.callTextView = (TextView) this.findViewById(R.id.call_textview);
        this.callTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Android 6.0 (M) permissions are granted at install, so only newer
                // versions check at run time.
                boolean callPhonePermissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(RequestPartsDetailActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED);
                if (callPhonePermissionNeeded) {
                    // The call is not placed after this request. The user has to tap again once
                    // permission is given.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PHONE_PERMISSIONS);
                } else {
                    // ACTION_CALL dials straight away instead of opening the dialer, which is why
                    // the permission is needed.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + rpPhone));
                    RequestPartsDetailActivity.this.startActivity(intent);
                }
            }
        });

        this.smsTextView = (TextView) this.findViewById(R.id.sms_textview);
        this.smsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = rpPhone;  // The number on which you want to send SMS
                // A sms: URI opens a messaging app with the number filled in and no message body.
                RequestPartsDetailActivity.this.startActivity( new Intent(Intent.ACTION_VIEW, Uri.fromParts( "sms", number, null)));
            }
        });

        this.vehicleBrandTextView = (TextView) this.findViewById(R.id.vehicle_brand_textview);
        this.modelTextView = (TextView) this.findViewById(R.id.model_textview);
        this.partsRequestTextView = (TextView) this.findViewById(R.id.parts_request_textview);
        this.stateTextView = (TextView) this.findViewById(R.id.state_textview);
        this.areaTextView = (TextView) this.findViewById(R.id.area_textview);
        this.telephoneTextView = (TextView) this.findViewById(R.id.telephone_textview);
        this.emailTextView = (TextView) this.findViewById(R.id.email_textview);

// set on click action
        this.emailTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Tapping does nothing when the address is empty. The subject joins brand, model
                // and request, so brand A, model B and request C give "A B - C".
                if (!rpEmail.equals("")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", rpEmail, null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, rpBrand + " " + rpModel + " - " + rpName);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    // The chooser lets the user pick an email app and keeps mailto handling out of
                    // this screen.
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
            }
        });

        this.vehicleBrandTextView.setText(this.rpBrand);
        this.modelTextView.setText(rpModel);
        this.partsRequestTextView.setText(rpName);
        this.stateTextView.setText(rpState);
        this.areaTextView.setText(rpCity);
        this.telephoneTextView.setText(rpPhone);
        this.emailTextView.setText(rpEmail);

        // Tells the image adapter to refresh now that the fields it can reach through this
        // activity are set.
        this.pagerAdapter.notifyDataSetChanged();

        // The image area is shown only when at least one image name arrived.
        if (this.rpImageArray.length == 0) {
            this.imageLayout.setVisibility(View.GONE);
        } else {
            this.imageLayout.setVisibility(View.VISIBLE);
        }

        // With no phone number, both call and SMS are hidden, since each builds its URI from
        // rpPhone.
        if (this.rpPhone.equals("")) {
            this.callTextView.setVisibility(View.GONE);
            this.smsTextView.setVisibility(View.GONE);
        } else {
            this.callTextView.setVisibility(View.VISIBLE);
            this.smsTextView.setVisibility(View.VISIBLE);
        }

        // check internet connection
        this.delegate.isConnected(this.contentMain, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so no options menu items appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the call permission code is handled here. Any other code is ignored.
        switch (requestCode)
        {
            case REQUEST_CODE_CALL_PHONE_PERMISSIONS:
            {
                // results are empty when the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was given, but the call was not made, so the message asks the
                    // user to tap again.
                    delegate.showSnackBar("Call Permission Granted..Please call again.", contentMain);
                }
                else
                {
                    delegate.showSnackBar("Call permission not granted", contentMain);
                }
                break;
            }
        }
    }
}
