package my.com.calrotia.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.ImageGalleryActivity;

import my.com.calrotia.android.R;
import my.com.calrotia.android.data.AsynRestClient;

/**
 * One page of RequestPartsDetailActivity's image pager, the request counterpart of
 * ProductPictureFragment. The array holds bare file names, so every name is prefixed with
 * AsynRestClient.requestImagePath before it is loaded or handed to the gallery.
 */
public class RequestPartImagePageFragment extends Fragment {
    public ImageView imageSlide;
    public int position;
    public String[] imageUrlArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Set by RequestPartImagePagerAdapter: this page's index under "Position" and the whole
        // array of image names under "ImageUrlArray".
        this.position = bundle.getInt("Position");
        this.imageUrlArray = bundle.getStringArray("ImageUrlArray");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_product_picture, container, false);
        imageSlide = (ImageView) (rootView.findViewById(R.id.image_slide));

        Glide.with(getActivity())
                .load(AsynRestClient.requestImagePath + imageUrlArray[position])
                .error(R.drawable.default_image)
                .into(imageSlide);

        imageSlide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery loads the URLs as given, so it gets full paths, not bare names.
                String[] fullUrlArray = new String[imageUrlArray.length];
                for (int i = 0; i < imageUrlArray.length; i++) {
                    fullUrlArray[i] = AsynRestClient.requestImagePath + imageUrlArray[i];
                }
                Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                // Same extra keys as ProductPictureFragment. Position indexes the array so the
                // gallery opens on this picture.
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", fullUrlArray);
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                startActivity(intent);
            }
        });
        return rootView;
    }
}
