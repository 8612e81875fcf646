/*
 * Shows a portrait pager of images whose URLs and starting index come from the launching intent's
 * extras. Each page inflates a zoomable image view, loads http URLs with Glide and adds itself to
 * the pager, and that page view is its own key. Pinch zoom deactivates the pager while zoomed in,
 * and a caption tracks the current page as "n of total".
 */
package com.nostra13.universalimageloader;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import my.com.calrotia.android.R;

/**
 * Displays image gallery
 */
public class ImageGalleryActivity extends Activity {
	private String[] imageUrls;

	private DeactivableViewPager gallery;
	private int ImageType;
	ImageViewTouch mImage;
	private TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_gallery);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The launching intent must carry extras holding the image array; the start position
		// defaults to 0 when absent.
		Bundle bundle = getIntent().getExtras();
		imageUrls = bundle.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
		int galleryPosition = bundle.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);

		gallery = (DeactivableViewPager) findViewById(R.id.pager);
		gallery.setAdapter(new ImagePagerAdapter(imageUrls));
		gallery.setCurrentItem(galleryPosition);
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				int PagePosition= gallery.getCurrentItem();
				// Positions are 0-based, so page 0 of three images shows "1 of 3"; with one image
				// and ImageType not 1 the caption is left as it is.
				if(ImageType==1||imageUrls.length>1){
					title.setText((PagePosition+1)+" of "+imageUrls.length);
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// The title is looked up after the listener is attached; setCurrentItem ran before that,
		// and the listener reads title only on later page selections.
		title = (TextView) findViewById(R.id.title);
		// A single image gets an empty caption unless ImageType is 1.
		if(ImageType==1||imageUrls.length>1){
			title.setText((galleryPosition+1)+" of "+imageUrls.length);
		}else{
			title.setText("");
		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((DeactivableViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(View view, int position) {
			FrameLayout imageLayout = (FrameLayout) inflater.inflate(R.layout.item_gallery_image, null);
			// mImage is overwritten on each page creation, so it holds the most recently
			// instantiated page, not necessarily the visible one.
			mImage= (ImageViewTouch) imageLayout.findViewById(R.id.image);
			mImage.setFitToScreen(true);
			mImage.setOnScaleListener(new ImageViewTouch.OnPageScaleListener() {
				@Override
				public void onScaleBegin() {
					gallery.deactivate();
				}

				@Override
				public void onScaleEnd(float scale) {
					// Paging stays off while the image is still enlarged after the pinch and comes
					// back once scale is 1 or below.
					if(scale>1){
						gallery.deactivate();
					}else{
						gallery.activate();
					}
				}
			});

				String url=imageUrls[position];
				// Only remote images are loaded
				if(url.startsWith("http")) {
					Glide
							.with(ImageGalleryActivity.this)
							.load(url)
							.into(mImage);
				}
			((DeactivableViewPager) view).addView(imageLayout, 0);
			// The layout is inserted at child index 0 and returned as the page key that
			// destroyItem removes and isViewFromObject matches with equals.
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, and restoreState ignores any it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
