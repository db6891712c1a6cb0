/*
 * Binds album entries to grid cells and loads each cover thumbnail with Glide. It also serves
 * Glide's ListPreloader, so covers near the visible range are fetched ahead. One request builder
 * is made in the constructor and reused for binding and preloading. A tap opens the album through
 * the listener, or toggles the cell when selection mode is on; a long press starts selection mode.
 */
package com.obtelin.photogallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerAdapterAlbum extends RecyclerAdapterAlbumBase implements ListPreloader.PreloadModelProvider<MediaStoreAlbum> {

    private RequestOptions myOptions;
    private GlideRequest<Bitmap> bitmapRequest;

    RecyclerAdapterAlbum(Activity context, List<MediaStoreAlbum> data, RecyclerAdapterAlbumBase.OnItemClickListener listener,
                         ActionMode.Callback actionModeCallBack, int colSize) {
        super();
        this.data_raw = data;
        this.listener = listener;
        this.actionModeCallBack = actionModeCallBack;
        this.mContext = context;
        setHasStableIds(true);
        this.colSize = colSize;

        // Covers are center-cropped to a colSize by colSize square, the same size given to each
        // view holder, and stay light gray until loaded.
        myOptions = new RequestOptions()
                .centerCrop()
                .override(colSize, colSize)
                .placeholder(new ColorDrawable(Color.LTGRAY))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        bitmapRequest = GlideApp.with(mContext)
                .asBitmap()
                .apply(myOptions);

    }

    @Override
    public RecyclerAdapterAlbumBase.ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_item_album, viewGroup, false);

        final RecyclerAdapterAlbumBase.ListViewHolder mViewHolder = new RecyclerAdapterAlbumBase.ListViewHolder(view, colSize);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once selection mode is on, a tap goes to startSelection instead of opening the
                // album.
                if (RecyclerAdapterAlbum.this.mIsSelectable) {

                    RecyclerAdapterAlbum.this.startSelection(mViewHolder);
                } else {
                    listener.onItemClick(v, mViewHolder.getAdapterPosition());
                }
            }
        });

        if (mAllowSelection) view.setLongClickable(true);

        if (mAllowSelection) view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only the first long press enters selection mode. It clears earlier picks, starts
                // the action mode (the context must be a MainActivity when a callback is set) and
                // then selects the pressed cell. Returning true consumes the press, so no click
                // follows.
                if (!RecyclerAdapterAlbum.this.mIsSelectable) {

                    RecyclerAdapterAlbum.this.mIsSelectable = true;

                    RecyclerAdapterAlbum.this.mSelection.clear();

                    if (RecyclerAdapterAlbum.this.actionModeCallBack != null) {

                        MainActivity activity = (MainActivity) RecyclerAdapterAlbum.this.mContext;
                        RecyclerAdapterAlbum.this.actionMode = activity.startSupportActionMode(RecyclerAdapterAlbum.this.actionModeCallBack);
                    }

                    RecyclerAdapterAlbum.this.startSelection(mViewHolder);
                }
                return true;
            }
        });

        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final ListViewHolder viewHolder, int i) {

        MediaStoreAlbum current = data.get(i);

        // The MediaStoreSignature built from MIME type, modification date and orientation is part
        // of the cache key, so a changed or rotated file gets a fresh thumbnail.
        bitmapRequest.load(Uri.fromFile(new File(current.path)))
                .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                .into(viewHolder.image);


        viewHolder.text.setText(current.name);
        viewHolder.lblcount.setText("" + current.count);
        viewHolder.lblsize.setText(current.sizeStr + "");

        // Cells are recycled, so both branches set visibility to clear whatever the previous item
        // left.
        if (isPositionChecked(i)) {
            viewHolder.imagePick.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imagePick.setVisibility(View.INVISIBLE);
        }

        if (current.isFromSDCard == FragmentAlbum.STORAGE_SD) {

            viewHolder.imgSDCard.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgSDCard.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public List<MediaStoreAlbum> getPreloadItems(int position) {

        // A position outside 0..itemSize-1 yields an empty list, so the preloader requests nothing
        // there.
        return (position >= 0 && position < itemSize) ? Collections.singletonList(data.get(position)) : new ArrayList<MediaStoreAlbum>();

    }

    @Override
    public RequestBuilder getPreloadRequestBuilder(MediaStoreAlbum item) {

        // clone() keeps this item's load and signature off the shared builder. The signature is
        // the same as in onBindViewHolder, so the preloaded image is a cache hit.
        return bitmapRequest.clone().load(Uri.fromFile(new File(item.path))).signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation));

    }

}
