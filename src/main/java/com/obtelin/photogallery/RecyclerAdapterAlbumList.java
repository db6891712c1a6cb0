/*
 * Shows albums as list rows, each with a cover thumbnail, name, item count, size label and an SD
 * card marker, using the base adapter's filtered data and selection state. The constructor
 * prepares one Glide bitmap request sized colSize square. Binding and preloading both use that
 * request, so preloaded covers match what rows later load. A tap opens an item or, in selection
 * mode, toggles it; a long press enters selection mode and starts the action mode.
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

public class RecyclerAdapterAlbumList extends RecyclerAdapterAlbumBase implements ListPreloader.PreloadModelProvider<MediaStoreAlbum> {

    private RequestOptions myOptions;
    private GlideRequest<Bitmap> bitmapRequest;

    /**
     * Assigns the base fields directly; the implicit super() runs the base no-argument
     * constructor.
     */
    RecyclerAdapterAlbumList(Activity context, List<MediaStoreAlbum> data, OnItemClickListener listener, ActionMode.Callback actionModeCallBack, int colSize) {
        this.data_raw = data;
        this.listener = listener;
        this.actionModeCallBack = actionModeCallBack;
        mContext = context;
        setHasStableIds(true);
        this.colSize=colSize;
        // centerCrop with override(colSize, colSize) decodes each cover to a colSize square, with
        // a light gray placeholder shown until it loads.
        myOptions = new RequestOptions()
                .centerCrop()
                .override(colSize, colSize)
                .placeholder(new ColorDrawable(Color.LTGRAY))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        bitmapRequest=(GlideApp.with(mContext).asBitmap().apply(myOptions));
    }


    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_item_album_list, viewGroup, false);
        final ListViewHolder mViewHolder = new ListViewHolder(view,colSize);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSelectable) {
                    startSelection(mViewHolder);
                } else
                    listener.onItemClick(v, mViewHolder.getAdapterPosition());
            }
        });
        // Long-click is wired only if selection was allowed when this holder was created, so
        // setAllowSelection(true) must be called before rows are inflated.
        if (mAllowSelection) {
            view.setLongClickable(true);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The first long press clears the old selection, starts the action mode and
                    // checks this row; later long presses change nothing. Returning true consumes
                    // the event, so no click follows it.
                    if (!mIsSelectable) {

                        mIsSelectable = true;
                        mSelection.clear();
                        if (actionModeCallBack != null) {
                            MainActivity mainActivity = (MainActivity) mContext;
                            actionMode = mainActivity.startSupportActionMode(actionModeCallBack);
                        }
                        startSelection(mViewHolder);
                    }
                    return true;
                }
            });
        }
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(ListViewHolder viewHolder, int i) {
        final MediaStoreAlbum current = data.get(i);

        // MediaStoreSignature keys the cache on mime type, modification date and orientation, so
        // an edited or rotated cover is loaded again instead of served from the cache.
        bitmapRequest.load(Uri.fromFile(new File(current.path)))
                .signature(new MediaStoreSignature(current.mimeType, current.dateModified, current.orientation))
                .into(viewHolder.image);
        viewHolder.text.setText(current.name);
        viewHolder.lblcount.setText(""+current.count);
        viewHolder.lblsize.setText(""+current.sizeStr);
        // Visibility is set both ways on every bind because recycled holders keep the previous
        // row's state.
        if (isPositionChecked(i))
            viewHolder.imagePick.setVisibility(View.VISIBLE);
        else
            viewHolder.imagePick.setVisibility(View.INVISIBLE);

        if (current.isFromSDCard==FragmentAlbum.STORAGE_SD)
            viewHolder.imgSDCard.setVisibility(View.VISIBLE);
        else
            viewHolder.imgSDCard.setVisibility(View.INVISIBLE);
    }

    @Override
    public List<MediaStoreAlbum> getPreloadItems(int position) {
        // Positions outside 0..itemSize-1 give an empty list, so the preloader skips them.
        if (position>=0&&position<itemSize)
            return Collections.singletonList(data.get(position));
        else
            return new ArrayList<>();
    }

    @Override
    public RequestBuilder getPreloadRequestBuilder(MediaStoreAlbum item) {
        // Cloned so the preload's model and signature stay off the shared request; the options and
        // signature mirror onBindViewHolder, so preloaded images land in the same cache entries.
        return bitmapRequest.clone()
                .load(Uri.fromFile(new File(item.path)))
                .signature(new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation));


    }

}
