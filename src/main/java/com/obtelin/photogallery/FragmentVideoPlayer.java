/*
 * Plays one video whose URI string comes in the fragment arguments. newInstance stores the string,
 * onCreate parses it into videoUri, and onCreateView hands it to a VideoView with a
 * MediaController for playback controls. Without arguments the view stays empty.
 */
package com.obtelin.photogallery;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A {@link Fragment} that plays a video from a URI.
 */
public class FragmentVideoPlayer extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Argument key for the video URI string that newInstance stores and onCreate reads.
     */
    private static final String ARG_URI_STRING= "uri_string";

    private Uri videoUri=null;


    public FragmentVideoPlayer() {
        // Required empty public constructor
    }

    public static FragmentVideoPlayer newInstance(int sectionNumber, String videoUriString) {
        FragmentVideoPlayer fragment = new FragmentVideoPlayer();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putString(ARG_URI_STRING, videoUriString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // If the bundle has no URI string, null reaches Uri.parse, which throws.
            videoUri =  Uri.parse(args.getString(ARG_URI_STRING));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_player, container, false);

        VideoView vidView = (VideoView)rootView.findViewById(R.id.videoView);

        // Playback starts as soon as the view is built; the controller is anchored to the
        // VideoView so its buttons drive this player.
        if(videoUri != null) {
            vidView.setVideoURI(videoUri);

            vidView.requestFocus();
            vidView.start();

            MediaController mc = new MediaController(getActivity());
            mc.setAnchorView(vidView);
            mc.setMediaPlayer(vidView);
            vidView.setMediaController(mc);
            vidView.setVideoURI(videoUri);
            vidView.requestFocus();
            vidView.start();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
