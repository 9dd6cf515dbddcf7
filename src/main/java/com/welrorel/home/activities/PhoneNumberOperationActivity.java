/*
 * Handles a URI sent to the app: it strips the afscnpn: and afsenpn: prefixes, hands the rest to
 * ChatVM when one exists, and finishes at once without showing a layout.
 */
package com.welrorel.home.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welrorel.chat.ChatVM;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.DefaultRegister;

import org.xutils.x;

public class PhoneNumberOperationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		MyFacade.setContext(this);
		DefaultRegister.registerAll(this);
		
		Intent i = getIntent();
		Uri uri = i.getData();
		if (ChatVM.get() != null) {
			ChatVM.get().setOperationPhoneNumber(uri.toString().replaceAll("afscnpn:", "").replaceAll("afsenpn:", ""));
		}
		
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyFacade.setContext(this);
		// Sent unconditionally here, unlike PhotoClipActivity, which first checks PlayerProxy.
		MyFacade.get().sendNotification("PlayerCheckAccount");
	}

}
