package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.conversation.ui.GifSearchFragment;

import com.belrito.ucaas.beta.R;

/**
 * Hosts the GIF search ({@link GifSearchFragment}); the chosen GIF is its result ("SELECTED_GIPHY_FILE").
 */
public class GiphyActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_giphy);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.giphyContainer, GifSearchFragment.newInstance())
					.commit();
		}
	}
}
