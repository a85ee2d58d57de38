/*
 * Splash screen. It drops duplicate launcher starts, shows a warning when NetworkUtils reports a
 * proxy, and on API 23 and up asks for storage read and write access before going on. Once
 * permission is granted or not needed, launchAfterDelay prepares the database, waits 1.5 seconds,
 * logs in with any saved user and replaces this screen with Main2Activity.
 */
package dowmload.belnevia.com.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.download.util.MessageUtils;
import app.download.util.NetworkUtils;

import com.belnevia.dowmload.R;
import com.belnevia.download.helper.DatabaseInitializer;
import com.belnevia.download.network.LoginTask;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

	/**
	 * Database setup runs synchronously on the calling thread. Login and navigation run on the
	 * Timer thread 1500 ms later.
	 */
	private void launchAfterDelay() {
		DatabaseInitializer.initDatabase(this);
		Timer timer = new Timer();
		timer.schedule(new TimerTask()  {
			@Override
			public void run() { 
				Log.e("AppLog", "start login...");
				Log.e("AppLog", getLoginUser());
				// Login is attempted only when a user name was saved, while navigation happens
				// either way without waiting for it.
				if (!TextUtils.isEmpty(getLoginUser())) {
					new LoginTask().login(MainActivity.this);
				}
				navigateTo(Main2Activity.class);
			}
		}, 1500);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// When the task already holds activities and this start came from the launcher, the
		// activity finishes at once so a second splash does not open on top.
		if (!isTaskRoot()) {
			Intent intent= getIntent();
			String action = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}

		// Only a toast is shown, and start-up continues.
		if (NetworkUtils.isProxied(getActivity())) {
			MessageUtils.showToast(getActivity(), "非法操作,即将退出");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
						checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			// Request code 1024 ties this request to the matching case in
			// onRequestPermissionsResult.
			requestPermissions(
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE},
					1024
			);
		} else {
			launchAfterDelay();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only the first result, for write storage, decides whether start-up goes on.
			case 1024: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchAfterDelay();
				} else {
					MessageUtils.showToast(getActivity(), "请给应用必须的权限！");
					// Asked again only while the system still shows the request.
					if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) requestPermissions(
							new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.READ_EXTERNAL_STORAGE},
							1024
					);
				}
				return;
			}
		}
	}
}
