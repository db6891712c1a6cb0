/*
 * Shows a mixed grid of text headers, photos, videos and GIFs from the data list, picking a layout
 * and holder per view type and binding each row by its mediatype. Two Glide requests share one set
 * of square, center-cropped options with a placeholder and an error image. The bitmap request
 * serves stills, and the GIF request is used only when play_gif_thumb is set. getPreloadItems and
 * getPreloadRequestBuilder feed Glide's ListPreloader with the same requests the binder uses,
 * bounded by itemSize. The view type given for a position must agree with that item's mediatype,
 * because binding casts the holder to the class chosen at creation.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerAdapterMedia extends RecyclerAdapterMediaBase implements ListPreloader.PreloadModelProvider<MediaStoreData> {
    /**
     * When true, GIF cells load animated; when false, they load as a still bitmap, both when
     * binding and when preloading.
     */
    private boolean play_gif_thumb = false;
    private final GlideRequest<Bitmap> bitmapRequest;
    private final GlideRequest<GifDrawable> GIFRequest;
    RecyclerAdapterMedia(Activity context, List<MediaStoreData> data, RecyclerAdapterMediaBase.OnItemClickListener listener, ActionMode.Callback actionModeCallBack, int colSize, boolean play_gif_thumb) {
        this.data_raw = data;
        this.listener = listener;
        this.actionModeCallBack = actionModeCallBack;
        mContext = context;
        setHasStableIds(true);
        this.colSize=colSize;
        this.play_gif_thumb=play_gif_thumb;
        RequestOptions myOptions;
        // error shows ic_media_notfound in place of the thumbnail when a load fails.
        myOptions = new RequestOptions()
                .centerCrop()
                .override(colSize, colSize)
                .placeholder(new ColorDrawable(Color.LTGRAY))
                .error(R.drawable.ic_media_notfound)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        // Both requests are built once and reused for every cell; the GIF request differs only in
        // decoding to an animated GifDrawable.
        bitmapRequest = GlideApp.with(mContext).asBitmap().apply(myOptions);
        GIFRequest = GlideApp.with(mContext).asGif().apply(myOptions);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ListViewHolder mListViewHolder;
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Headers get no click or long-click listeners, so they cannot be opened or selected; any
        // view type other than text, photo or video gets the GIF layout.
        if (viewType == FragmentMedia.MEDIA_TYPE_TEXT) {
            View view = inflater.inflate(R.layout.recycler_item_header, viewGroup, false);
            mListViewHolder = new ListViewHolderHeader(view);
        } else if (viewType == FragmentMedia.MEDIA_TYPE_PHOTO) {
            View view = inflater.inflate(R.layout.recycler_item_media, viewGroup, false);
            mListViewHolder = new ListViewHolderItem(view);
            setViewClickListener(view, mListViewHolder);
            setViewLongClickListener(view, mListViewHolder);

        } else if (viewType == FragmentMedia.MEDIA_TYPE_VIDEO) {
            View view = inflater.inflate(R.layout.recycler_item_media_vid, viewGroup, false);
            mListViewHolder = new ListViewHolderItemVideo(view);
            setViewClickListener(view, mListViewHolder);
            setViewLongClickListener(view, mListViewHolder);
        } else {
            View view = inflater.inflate(R.layout.recycler_item_media_gif, viewGroup, false);
            mListViewHolder = new ListViewHolderItemGIF(view);
            setViewClickListener(view, mListViewHolder);
            setViewLongClickListener(view, mListViewHolder);
        }
        return mListViewHolder;
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        final MediaStoreData current = data.get(position);
        // Each branch casts holder to the class onCreateViewHolder made for that type, so a view
        // type that disagrees with mediatype throws ClassCastException here. Items with any other
        // mediatype are left unbound.
        if (current.mediatype == FragmentMedia.MEDIA_TYPE_TEXT) {
            ListViewHolderHeader viewHolder = (ListViewHolderHeader) holder;
            viewHolder.text.setText(current.name);
        } else if (current.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO) {
            ListViewHolderItem viewHolder = (ListViewHolderItem) holder;
            bitmapRequest.load(Uri.fromFile(new File(current.path)))
                    .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                    .into(viewHolder.image);

            // Set both ways because recycled holders keep the previous item's checkmark.
            if (isPositionChecked(position))
                viewHolder.imagePick.setVisibility(View.VISIBLE);
            else
                viewHolder.imagePick.setVisibility(View.INVISIBLE);
        } else if (current.mediatype == FragmentMedia.MEDIA_TYPE_VIDEO) {
            ListViewHolderItemVideo viewHolder = (ListViewHolderItemVideo) holder;
            bitmapRequest.load(Uri.fromFile(new File(current.path)))
                    .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                    .into(viewHolder.image);

            if (isPositionChecked(position))
                viewHolder.imagePick.setVisibility(View.VISIBLE);
            else
                viewHolder.imagePick.setVisibility(View.INVISIBLE);

            // vidLength is shown as its raw number, with no formatting.
            viewHolder.txtMediaInfo.setText(String.valueOf(current.vidLength));

        } else if (current.mediatype == FragmentMedia.MEDIA_TYPE_GIF) {
            ListViewHolderItemGIF viewHolder = (ListViewHolderItemGIF) holder;
            // Chooses animated or still loading by play_gif_thumb; getPreloadRequestBuilder makes
            // the same choice so preloads match what is bound.
            if (play_gif_thumb) {
                GIFRequest.load(Uri.fromFile(new File(current.path)))
                        .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                        .into(viewHolder.image);
            } else {
                bitmapRequest.load(Uri.fromFile(new File(current.path)))
                        .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                        .into(viewHolder.image);
            }
            if (isPositionChecked(position))
                viewHolder.imagePick.setVisibility(View.VISIBLE);
            else
                viewHolder.imagePick.setVisibility(View.INVISIBLE);
        }

    }

    @NonNull
    @Override
    public List<MediaStoreData> getPreloadItems(int position) {
        // Positions outside 0..itemSize-1 give an empty list, so the preloader skips them.
        if (position>=0&&position<itemSize)
            return Collections.singletonList(data.get(position));
        else
            return new ArrayList<>();
    }

    @Override
    public RequestBuilder getPreloadRequestBuilder(@NonNull MediaStoreData item) {
        // Headers have no image, so no request is returned for them.
        if (item.mediatype == FragmentMedia.MEDIA_TYPE_TEXT) {
            return null;
        } else if (item.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO) {
            // Photos and videos use a clone of the bitmap request, so preloading leaves the shared
            // builder unchanged. The signature matches binding, so the cached results are reused.
            return bitmapRequest.clone()
                    .load(Uri.fromFile(new File(item.path)))
                    .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation));
        } else if (item.mediatype == FragmentMedia.MEDIA_TYPE_VIDEO) {
            return bitmapRequest.clone()
                    .load(Uri.fromFile(new File(item.path)))
                    .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation));
        } else {
            if (play_gif_thumb) {
                return GIFRequest.clone()
                        .load(Uri.fromFile(new File(item.path)))
                        .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation));
            } else {
                return bitmapRequest.clone()
                        .load(Uri.fromFile(new File(item.path)))
                        .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation));
            }
        }
    }

    /**
     * Each item holder finds its views by id and fills the inherited imagePick checkmark, which
     * onBindViewHolder shows or hides.
     */
    class ListViewHolderItemGIF extends ListViewHolder {
        private final ImageView image;

        ListViewHolderItemGIF(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            imagePick = itemView.findViewById(R.id.imagePick);
        }


    }

    /**
     * Adds txtMediaInfo, the label that shows the video length.
     */
    class ListViewHolderItemVideo extends ListViewHolder {
        private final ImageView image;
        private final TextView txtMediaInfo;

        ListViewHolderItemVideo(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            imagePick = itemView.findViewById(R.id.imagePick);
            txtMediaInfo = itemView.findViewById(R.id.txtMediaInfo);
        }


    }

    class ListViewHolderItem extends ListViewHolder {
        private final ImageView image;


        ListViewHolderItem(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            imagePick = itemView.findViewById(R.id.imagePick);
        }


    }

    /**
     * Header cells hold only a text label and never set imagePick.
     */
    class ListViewHolderHeader extends ListViewHolder {
        final TextView text;


        ListViewHolderHeader(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
        }


    }
}
