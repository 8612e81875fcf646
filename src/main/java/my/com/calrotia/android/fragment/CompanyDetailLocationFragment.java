package my.com.calrotia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import my.com.calrotia.android.R;
import my.com.calrotia.android.activity.CompanyDetailActivity;

/**
 * Location section of a company's detail screen. It shows the company's map and street view
 * frames from the hosting CompanyDetailActivity, each in its own WebView, and carries the same
 * section tabs as the information, product and promotion sections. It makes no request of its own.
 */
public class CompanyDetailLocationFragment extends Fragment
{
    /**
     * The frames are embedded from Google, so that origin is used as the base URL of the wrapper
     * page.
     */
    private static final String FRAME_BASE_URL = "https://www.google.com/";

    public View rootView;
    public CompanyDetailActivity activity;
    public LinearLayout informationSection;
    public LinearLayout productSection;
    public LinearLayout locationSection;

    public WebView mapWebView;
    public WebView streetViewWebView;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_company_detail_location, container, false);
        // Assumes the host is CompanyDetailActivity; any other host throws ClassCastException.
        activity = (CompanyDetailActivity) getActivity();

        informationSection = (LinearLayout) rootView.findViewById(R.id.information_section);
        informationSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CompanyDetailInformationFragment fragment = new CompanyDetailInformationFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Every back-stack entry is cleared before the replace, and the replace is not
                // added to the back stack, so section switches leave no back history.
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });

        productSection = (LinearLayout) rootView.findViewById(R.id.product_section);
        productSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CompanyDetailProductListFragment fragment = new CompanyDetailProductListFragment();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });

        locationSection = (LinearLayout) rootView.findViewById(R.id.location_section);
        // This section is the one already shown, so a tap on it does nothing.
        locationSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });

        mapWebView = (WebView) rootView.findViewById(R.id.map_webview);
        streetViewWebView = (WebView) rootView.findViewById(R.id.street_view_webview);
        setupWebView(mapWebView);
        setupWebView(streetViewWebView);

        setData();

        activity.delegate.isConnected(rootView, activity);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mapWebView != null) {
            mapWebView.onResume();
        }
        if (streetViewWebView != null) {
            streetViewWebView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        if (mapWebView != null) {
            mapWebView.onPause();
        }
        if (streetViewWebView != null) {
            streetViewWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // The WebViews are released with the view, since a section switch replaces this fragment.
        if (mapWebView != null) {
            mapWebView.destroy();
            mapWebView = null;
        }
        if (streetViewWebView != null) {
            streetViewWebView.destroy();
            streetViewWebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return true;
    }

    public void setData()
    {
        // The frames from the server come first. When a frame is empty, the map falls back to an
        // embed built from the coordinates; street view needs the same coordinates.
        String mapFrame = trim(activity.cdGMapFrameStr);
        String streetFrame = trim(activity.cdGStreetFrameStr);
        String latitude = trim(activity.cdlatitudeStr);
        String longitude = trim(activity.cdlongitudeStr);
        boolean hasCoordinates = !latitude.equals("") && !longitude.equals("");

        if (mapFrame.equals("") && hasCoordinates) {
            mapFrame = "<iframe src=\"https://maps.google.com/maps?q=" + latitude + "," + longitude
                    + "&amp;z=15&amp;output=embed\" frameborder=\"0\" style=\"border:0\" allowfullscreen></iframe>";
        }
        if (streetFrame.equals("") && hasCoordinates) {
            streetFrame = "<iframe src=\"https://maps.google.com/maps?layer=c&amp;cbll=" + latitude + "," + longitude
                    + "&amp;cbp=11,0,0,0,0&amp;output=svembed\" frameborder=\"0\" style=\"border:0\" allowfullscreen></iframe>";
        }

        loadFrame(mapWebView, mapFrame);
        loadFrame(streetViewWebView, streetFrame);
    }

    private void setupWebView(WebView webView)
    {
        WebSettings settings = webView.getSettings();
        // The embedded map and street view pages need JavaScript and DOM storage to draw.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Wraps the iframe HTML in a page that stretches every frame to the WebView's size. A view
     * with nothing to show is hidden.
     */
    private void loadFrame(WebView webView, String frame)
    {
        if (frame.equals("")) {
            webView.setVisibility(View.GONE);
            return;
        }
        webView.setVisibility(View.VISIBLE);
        // A bare address instead of iframe markup is embedded as the frame's source.
        if (frame.startsWith("http")) {
            frame = "<iframe src=\"" + frame + "\" frameborder=\"0\" style=\"border:0\" allowfullscreen></iframe>";
        }
        String html = "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;height:100%;}"
                + "iframe{width:100%;height:100%;border:0;}</style>"
                + "</head><body>" + frame + "</body></html>";
        webView.loadDataWithBaseURL(FRAME_BASE_URL, html, "text/html", "UTF-8", null);
    }

    private static String trim(String value)
    {
        return value == null ? "" : value.trim();
    }
}
