/*
 * Builds the launcher and checks that it shows its logo and a showing licence-refusal dialog
 * carrying the update message.
 */
package com.ralnovio.battleshipsworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

	@Test
	public void launcherShowsLogoAndLicenceRefusal() {
		RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
		// A drawable on the logo view shows the layout was inflated with its image.
		assertNotNull(((ImageView) activity.findViewById(R.id.logo)).getDrawable());
		// getLatestAlertDialog returns the most recently created alert, here the refusal raised
		// during setup.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(R.string.you_need_to_download_an_update),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}
}
