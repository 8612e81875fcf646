package my.com.calrotia.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.CompanyDetailActivity;
import my.com.calrotia.android.activity.HomeActivity;
import my.com.calrotia.android.data.AsynRestClient;

/**
 * One page of the second (vertical) home slider. It reads the static slider 2 lists on
 * HomeActivity at this page's position, so those lists must be filled before the page is shown.
 */
public class AdvertisemetPageSubFragment extends Fragment {

    private ImageView backgroundImage;

    private int position = 0, size = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // Arguments must contain "Position" and "Size". "Size" acts as a flag: 0 selects the
        // small-image lists and any other value selects the big-image lists.
        position = bundle.getInt("Position");
        size = bundle.getInt("Size");

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_advertisement_page, container, false);

        backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                if(size == 0) {
                    url = HomeActivity.slider2SmallImageLinkList.get(position);
                } else {
                    url = HomeActivity.slider2BigImageLinkList.get(position);
                }
                // Web links open in a custom tab, anything else is treated as a company link
                if(url.startsWith("http")) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                } else {
                    // slider2CompanyIdList is read at the same position as the link lists, so all
                    // three lists must stay in the same order.
                    Intent intent = new Intent(getActivity(), CompanyDetailActivity.class);
                    intent.putExtra("CompanyId", HomeActivity.slider2CompanyIdList.get(position));
                    startActivity(intent);
                }
            }
        });

        if(size == 0) {
            // The image is loaded only when the position lies within the list. Otherwise the view
            // keeps its layout default.
            if(HomeActivity.slider2SmallImageList.size() > position) {
                // The stored name is appended to slider2ImagePath. Glide shows default_image if
                // the load fails.
                Glide.with(getActivity()).load(AsynRestClient.slider2ImagePath + HomeActivity.slider2SmallImageList.get(position))
                        .error(R.drawable.default_image).into(backgroundImage);
            }
        } else {
            if(HomeActivity.slider2BigImageList.size() > position) {
                Glide.with(getActivity()).load(AsynRestClient.slider2ImagePath + HomeActivity.slider2BigImageList.get(position))
                        .error(R.drawable.default_image).into(backgroundImage);
            }
        }

        return rootView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return false;
    }
}
