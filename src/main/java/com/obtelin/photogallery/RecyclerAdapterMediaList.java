/*
 * Shows media items in a RecyclerView with four row layouts: a header text row, and photo, video
 * and GIF rows that show a thumbnail, a selection mark and the name with the date taken. The
 * constructor builds two Glide request templates, one for bitmaps and one for GIFs, with shared
 * options. onCreateViewHolder picks a layout and holder class from the view type, and
 * onBindViewHolder casts to that same class from the item's mediatype. The class is also a
 * ListPreloader model provider: it returns the item at a position and a request built like the
 * bound one, so preloaded images land in the same cache entries the rows later use.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecyclerAdapterMediaList extends RecyclerAdapterMediaBase implements ListPreloader.PreloadModelProvider<MediaStoreData> {

    /**
     * Formats dateTaken as day/month/year with a 12-hour clock and an AM/PM marker, in the default
     * locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", java.util.Locale.getDefault());

    /**
     * Two typed templates built once from the same options; every thumbnail request starts from
     * one of them.
     */
    private final GlideRequest<Bitmap> bitmapRequest;
    private final GlideRequest<GifDrawable> GIFRequest;
    /**
     * When true, GIF rows load through GIFRequest and animate; when false, they load as a still
     * bitmap like photos.
     */
    private boolean play_gif_thumb = false;

    RecyclerAdapterMediaList(Activity context, List<MediaStoreData> data, OnItemClickListener listener
            , ActionMode.Callback actionModeCallBack, int colSize, boolean play_gif_thumb) {
        this.data_raw = data;
        this.listener = listener;
        this.actionModeCallBack = actionModeCallBack;
        this.mContext = context;
        // Stable ids let RecyclerView match holders across data changes; getItemId is not
        // overridden in this class.
        setHasStableIds(true);
        this.colSize = colSize;
        this.play_gif_thumb = play_gif_thumb;

        // Center-crops into the row image, shows a light gray fill while loading and the not-found
        // drawable if the load fails.
        RequestOptions myOptions = new RequestOptions()
                .centerCrop().placeholder(new ColorDrawable(Color.LTGRAY))
                .error(R.drawable.ic_media_notfound).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        bitmapRequest = GlideApp.with(mContext)
                .asBitmap().apply(myOptions);

        GIFRequest = GlideApp.with(mContext)
                .asGif().apply(myOptions);

    }

    // view types / media types: 1 = image, 2 = video, 3 = gif, 4 = header
    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view;
        ListViewHolder mViewHolder;
        // Header rows get no click or long-click listener, so they cannot be tapped or selected.
        if (viewType == FragmentMedia.MEDIA_TYPE_TEXT) {
            view = inflater.inflate(R.layout.recycler_item_header, viewGroup, false);
            mViewHolder = new ListViewHolderHeader(view);
        } else if (viewType == FragmentMedia.MEDIA_TYPE_PHOTO) {
            view = inflater.inflate(R.layout.recycler_lv_item_media, viewGroup, false);
            mViewHolder = new ListViewHolderItem(view);
            setViewClickListener(view, mViewHolder);
            setViewLongClickListener(view, mViewHolder);
        } else if (viewType == FragmentMedia.MEDIA_TYPE_VIDEO) {
            view = inflater.inflate(R.layout.recycler_lv_item_media_vid, viewGroup, false);
            mViewHolder = new ListViewHolderItemVideo(view);
            setViewClickListener(view, mViewHolder);
            setViewLongClickListener(view, mViewHolder);
        } else {
            view = inflater.inflate(R.layout.recycler_lv_item_media_gif, viewGroup, false);
            mViewHolder = new ListViewHolderItemGIF(view);
            setViewClickListener(view, mViewHolder);
            setViewLongClickListener(view, mViewHolder);
        }
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {

        // Each cast below holds only if the view type that created the holder equals
        // current.mediatype.
        MediaStoreData current = data.get(position);
        if (current.mediatype != FragmentMedia.MEDIA_TYPE_TEXT) {
            if (current.mediatype == FragmentMedia.MEDIA_TYPE_PHOTO) {
                ListViewHolderItem viewHolder = (ListViewHolderItem) holder;

                // The file path becomes a file Uri. The signature combines mime type, modified
                // date and orientation, so an edited or rotated file gets a new cache key instead
                // of an old thumbnail.
                bitmapRequest
                        .load(Uri.fromFile(new File(current.path)))
                        .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                        .into(viewHolder.image);

                // Both branches are needed because a recycled holder may still show the mark from
                // the row it last bound.
                if (isPositionChecked(position))
                    viewHolder.imagePick.setVisibility(View.VISIBLE);
                else
                    viewHolder.imagePick.setVisibility(View.INVISIBLE);

                // Name on the first line, formatted date taken on the second.
                viewHolder.txtName.setText(current.name + "\n" + dateFormat.format(new Date(current.dateTaken)));

            } else if (current.mediatype == FragmentMedia.MEDIA_TYPE_VIDEO) {
                ListViewHolderItemVideo viewHolder = (ListViewHolderItemVideo) holder;

                bitmapRequest
                        .load(Uri.fromFile(new File(current.path)))
                        .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                        .into(viewHolder.image);

                if (isPositionChecked(position))
                    viewHolder.imagePick.setVisibility(View.VISIBLE);
                else
                    viewHolder.imagePick.setVisibility(View.INVISIBLE);

                // vidLength is shown as its raw number, with no formatting.
                viewHolder.txtMediaInfo.setText(String.valueOf(current.vidLength));

                viewHolder.txtName.setText(current.name + "\n" + dateFormat.format(new Date(current.dateTaken)));

            } else if (current.mediatype == FragmentMedia.MEDIA_TYPE_GIF) {
                ListViewHolderItemGIF viewHolder = (ListViewHolderItemGIF) holder;

                // Chooses an animated or still thumbnail. getPreloadRequestBuilder makes the same
                // choice, so preloads match.
                if (this.play_gif_thumb) {
                    GIFRequest
                            .load(Uri.fromFile(new File(current.path)))
                            .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                            .into(viewHolder.image);

                } else {
                    bitmapRequest
                            .load(Uri.fromFile(new File(current.path)))
                            .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                            .into(viewHolder.image);
                }

                if (isPositionChecked(position))
                    viewHolder.imagePick.setVisibility(View.VISIBLE);
                else
                    viewHolder.imagePick.setVisibility(View.INVISIBLE);

                viewHolder.txtName.setText(current.name + "\n" + dateFormat.format(new Date(current.dateTaken)));
            }
        } else {
            ListViewHolderHeader viewHolder = (ListViewHolderHeader) holder;
            // Concatenating with an empty string shows a null name as the text "null" instead of
            // failing.
            viewHolder.text.setText("" + current.name);
        }

    }

    /**
     * imagePick is not declared here; it is a field inherited from ListViewHolder and is filled in
     * the constructor.
     */
    class ListViewHolderItem extends ListViewHolder {
        private final ImageView image;
        private final TextView txtName;

        ListViewHolderItem(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            imagePick = itemView.findViewById(R.id.imagePick);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }

    /**
     * Same as the photo holder, plus a text view for the video length.
     */
    class ListViewHolderItemVideo extends ListViewHolder {
        private final ImageView image;
        private final TextView txtName;
        private final TextView txtMediaInfo;

        ListViewHolderItemVideo(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            imagePick = itemView.findViewById(R.id.imagePick);
            txtMediaInfo = itemView.findViewById(R.id.txtMediaInfo);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }

    class ListViewHolderItemGIF extends ListViewHolder {
        private final ImageView image;
        private final TextView txtName;

        ListViewHolderItemGIF(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            imagePick = itemView.findViewById(R.id.imagePick);
            txtName = itemView.findViewById(R.id.txtName);
        }
    }

    /**
     * Header rows hold only one text view, filled with the item name.
     */
    class ListViewHolderHeader extends ListViewHolder {
        final TextView text;

        ListViewHolderHeader(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
        }
    }

    @NonNull
    @Override
    public List<MediaStoreData> getPreloadItems(int position) {
        // Preloads the single item at a position inside [0, itemSize). Any other position gives an
        // empty list, so nothing is preloaded; for example, position == itemSize yields an empty
        // list.
        return position >= 0 && position < itemSize
                ? Collections.singletonList(data.get(position))
                : new ArrayList<MediaStoreData>();
    }

    @Override
    public RequestBuilder getPreloadRequestBuilder(@NonNull MediaStoreData item) {
        // Header rows have no image, so they return null. Non-GIF items get a bitmap request. GIF
        // items get the GIF template or the bitmap one, depending on play_gif_thumb. Each branch
        // clones its template, so every preload gets its own builder.
        return item.mediatype != FragmentMedia.MEDIA_TYPE_TEXT
                ? item.mediatype != FragmentMedia.MEDIA_TYPE_GIF
                ? bitmapRequest.clone()
                .load(Uri.fromFile(new File(item.path)))
                .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation))
                : this.play_gif_thumb ? GIFRequest.clone()
                .load(Uri.fromFile(new File(item.path)))
                .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation))
                : bitmapRequest.clone()
                .load(Uri.fromFile(new File(item.path)))
                .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation)) : null;
    }
}
