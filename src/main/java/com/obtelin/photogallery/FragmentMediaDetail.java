/*
 * Shows one media file, either an image, a GIF or a video. newInstance packs the path, media type,
 * MIME type, modification date and rotation into the arguments, and onCreate reads them back.
 * onCreateView chooses a layout by media type and adds a tap-to-play icon for videos. It also
 * hooks the image view so that its detail callback hides or shows the action bar and notifies
 * FragmentMediaPlacement's static listener. onActivityCreated loads the file with Glide, with a
 * signature built from the MIME type, date and rotation, so an edited file does not reuse a stale
 * cache entry. onDestroy clears the drawable.
 */
package com.obtelin.photogallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;

/**
 * The actual fragment which shows the images and handles the toggling of the
 * ActionBar visibility.
 */
public class FragmentMediaDetail extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private static final String ARG_MEDIA_TYPE = "ARG_MEDIA_TYPE";
    private static final String ARG_MIME = "ARG_MIME";
    private static final String ARG_DATE_MODIFIED = "ARG_DATE_MODIFIED";
    private static final String ARG_ROTATION = "ARG_ROTATION";

    /**
     * mediaType selects both the layout and the Glide decode path. The next three fields together
     * form the cache signature.
     */
    private int mediaType;
    private String mimeType;
    private long dateModified;
    private int rotation;
    /**
     * This path is used twice: as a file Uri for Glide, and as the file behind the FileProvider
     * Uri that is handed to the video player.
     */
    private String mImagePath;
    private MainRecyclingImageViewBase mImageView;

    public FragmentMediaDetail() {
        // Required empty public constructor
    }

    /**
     * Factory method to generate a new instance of the fragment given an image
     * path.
     *
     * @param imagePath The path of the media file
     * @return A new instance of FragmentMediaDetail with imagePath extras
     * used to show the correct image in an ImageView.
     */
    public static FragmentMediaDetail newInstance(String imagePath, int mediaType, String mimeType, long dateModified, int rotation) {
        final FragmentMediaDetail f = new FragmentMediaDetail();

        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imagePath);
        args.putInt(ARG_MEDIA_TYPE, mediaType);
        args.putString(ARG_MIME, mimeType);
        args.putLong(ARG_DATE_MODIFIED, dateModified);
        args.putInt(ARG_ROTATION, rotation);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mImagePath = args.getString(IMAGE_DATA_EXTRA);
            mediaType = args.getInt(ARG_MEDIA_TYPE);
            mimeType = args.getString(ARG_MIME);
            dateModified = args.getLong(ARG_DATE_MODIFIED);
            rotation = args.getInt(ARG_ROTATION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v;
        // Media type 1 is a still image, 2 a video, 3 a GIF
        if (mediaType == FragmentMedia.MEDIA_TYPE_PHOTO) {
            v = inflater.inflate(R.layout.image_detail_fragment, container, false);
            // Only the photo layout's view is cast to the subclass that supports double-tap. The
            // other layout is treated as the base type only.
            mImageView = (MainRecyclingImageView) v.findViewById(R.id.imageView);
            ((MainRecyclingImageView) mImageView).setDoubleTapGesture(getActivity());
        } else {
            v = inflater.inflate(R.layout.image_detail_fragment_gif, container, false);
            mImageView = (MainRecyclingImageViewBase) v.findViewById(R.id.imageView);
        }


        // Only videos show the info icon. For GIFs and photos it is never made visible here.
        if (mediaType == FragmentMedia.MEDIA_TYPE_VIDEO) {
            final ImageView imageInfo = (ImageView) v.findViewById(R.id.imageInfo);
            imageInfo.setVisibility(View.VISIBLE);
            imageInfo.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the lift of a tap opens the player; a swipe the pager takes over ends
                    // in a cancel instead.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The receiving app gets no file access of its own, so the grant is what lets
                    // it read the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The authority has to match a provider declared for the app. getUriForFile
                    // throws IllegalArgumentException when the file lies outside that provider's
                    // configured paths.
                    Uri contentUri = FileProvider.getUriForFile(getContext(), "com.obtelin.photogallery.provider", new File(mImagePath));
                    intent.setDataAndType(contentUri, "video/*");
                    startActivity(intent);
                    return true;
                }
            });

        }

        // With hide set to true the bar is hidden. With false it is shown only if it is currently
        // hidden. In both cases the static placement listener is then called if it is set, and
        // false is returned.
        mImageView.setShowDetailListener(new MainRecyclingImageViewBase.ShowDetailListener() {

            @Override
            public boolean onShowDetail(boolean hide) {
                final ActionBar actionBar = getActionBar();
                if (hide)
                    actionBar.hide();
                else if (!actionBar.isShowing())
                    actionBar.show();
                if (FragmentMediaPlacement.mPagerImageViewListener != null)
                    FragmentMediaPlacement.mPagerImageViewListener.onTouch();

                return false;
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Load the media into the ImageView
        if (this.getParentFragment() != null) {
            // On a failed load the not-found drawable is shown. AUTOMATIC lets Glide choose which
            // forms of the data to keep on disk.
            RequestOptions myOptions = new RequestOptions().error(R.drawable.ic_media_notfound).
                    diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

            // GIFs are requested as animated drawables. Every other type, videos included, is
            // requested as a single bitmap.
            if (mediaType == FragmentMedia.MEDIA_TYPE_GIF) {
                GlideApp.with(getActivity()).asGif().apply(myOptions).
                        load(Uri.fromFile(new File(mImagePath))).
                        signature(new MediaStoreSignature(mimeType, dateModified, rotation)).
                        into(mImageView);
            } else {
                GlideApp.with(getActivity()).asBitmap().apply(myOptions).
                        load(Uri.fromFile(new File(mImagePath))).
                        signature(new MediaStoreSignature(mimeType, dateModified, rotation)).
                        into(mImageView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that came without onCreateView having run. Clearing the
        // drawable drops this view's reference to the loaded image.
        if (mImageView != null)
            mImageView.setImageDrawable(null);
    }

    private ActionBar getActionBar() {
        // The cast requires the host to be an AppCompatActivity. getSupportActionBar returns null
        // when the theme has no action bar.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * This is the type of FragmentMediaPlacement's static listener, which is called on every show
     * or hide request from the image view.
     */
    public interface PagerImageViewListener{
        public boolean onTouch();
    }
}
