/*
 * Shows the tutorial's pages, FragmentTut 0 to TOTAL_PAGE - 1, in a ViewPager.
 */
package com.gardefen.downloadvideo.mydownloader.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.gardefen.downloadvideo.R;

public class TutorialActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
	}

	class TutorialPagerAdapter extends FragmentPagerAdapter {
		TutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return FragmentTut.newInstance(position);
		}

		@Override
		public int getCount() {
			return FragmentTut.TOTAL_PAGE;
		}
	}
}
