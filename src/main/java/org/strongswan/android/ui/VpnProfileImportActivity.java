package org.strongswan.android.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * Saves a profile for the host that the server picker stored under "vpnhost", then returns to
 * the picker, which looks for that profile again.
 */
public class VpnProfileImportActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing key reads as the empty default and is treated like an empty host.
		String host = PreferenceManager.getDefaultSharedPreferences(this).getString("vpnhost", "");
		if (host.isEmpty())
		{
			// The picker gets RESULT_CANCELED with no profile saved.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		VpnProfile profile = new VpnProfile();
		profile.setGateway(host);
		VpnProfileDataSource source = new VpnProfileDataSource(this);
		source.open();
		source.insertProfile(profile);
		source.close();
		// RESULT_OK is set even when the insert added no row.
		setResult(RESULT_OK);
		finish();
	}
}
