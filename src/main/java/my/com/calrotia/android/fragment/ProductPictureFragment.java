/*
 * Displays one product image from fragment arguments: it reads an index, a single URL and a list
 * of URLs at creation, Glide loads the single URL into the image view, and a tap opens an image
 * gallery activity with the whole list and the stored index.
 */
package my.com.calrotia.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.ImageGalleryActivity;

import my.com.calrotia.android.R;

public class ProductPictureFragment extends Fragment {
    public ImageView imageSlide;
    public int position;
    public String imageUrl;
    public String[] imageUrlList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Arguments must be set before the fragment is created, because a null bundle makes these
        // reads throw.
        this.position = bundle.getInt("Position");
        this.imageUrl = bundle.getString("ImageUrl");
        this.imageUrlList = bundle.getStringArray("ImageUrlList");
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_picture, container, false);
        imageSlide = (ImageView) (rootView.findViewById(R.id.image_slide));
        Log.e("Image",imageUrl);
        Glide.with(getActivity())
                .load(imageUrl)
                .error(R.drawable.default_image)
                .into(imageSlide);
        imageSlide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                // Sends the whole list together with this slide's index, so position 2 points at
                // the third URL in the list.
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", imageUrlList);
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                startActivity(intent);
            }
        });
        return rootView;
    }
}
