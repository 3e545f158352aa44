/*
 * Shows one page of a tutorial. newInstance stores the page index in the fragment's arguments, and
 * onCreateView reads it back to pick the title, subtitle and image at that index from three
 * parallel arrays. Each array holds four entries, so the index must lie in 0..3.
 */
package com.gardefen.downloadvideo.mydownloader.help;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.downloadvideo.R;

public class FragmentTut extends Fragment {
	/**
	 * Equals the length of each parallel array below; a page count above it would index past their
	 * ends.
	 */
	public static final int TOTAL_PAGE = 4;
	private static final int[] IMAGES = {
			R.drawable.h1,
			R.drawable.h2,
			R.drawable.h3,
			R.drawable.h4,
	};

	private static final String[] TITLE = {
			"DOWNLOAD VIDEO",
			"DOWNLOAD",
			"PROTECT VIDEOS",
			"NEW PAGE DEFAULT"
	};

	private static final String[] SUBTITLE = {
			"When you navigate to a video, the app will prompt you if you want to download",
			"To see your downloads list, the first click to menu icon on the top left and then tap to download item as screen below",
			"By setting a password, you can protect your downloads list and other people can not view your videos",
			"Set up a new page"
	};

	/**
	 * The page goes into the arguments Bundle rather than a field, so the framework can restore it
	 * when it recreates the fragment.
	 */
	public static FragmentTut newInstance(int page) {
		FragmentTut f = new FragmentTut();
		Bundle bundle = new Bundle();
		bundle.putInt("page", page);
		f.setArguments(bundle);
		return f;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tut, container, false);
		TextView tut_title = (TextView) view.findViewById(R.id.tut_title);
		TextView tut_subtitle = (TextView) view.findViewById(R.id.tut_subtitle);
		ImageView tut_image = (ImageView) view.findViewById(R.id.tut_image);

		// Arguments are only set by newInstance, so this fragment must be created through that
		// factory for this lookup to find a Bundle.
		final int page = getArguments().getInt("page");
		tut_title.setText(TITLE[page]);
		tut_subtitle.setText(SUBTITLE[page]);
		tut_image.setImageResource(IMAGES[page]);

		return view;
	}
}
