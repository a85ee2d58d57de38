/*
 * Base class for the app's activities. onCreate opens the private "Config" preferences and then
 * calls the setupViews hook, so preference helpers work from setupViews onward. Activity results
 * are passed on to every registered listener, and pause and resume are reported to MobclickAgent.
 * The class also offers helpers for navigation, opening URLs, storing strings and ints, and hiding
 * the system bars.
 */
package dowmload.belnevia.com.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Callback for code that is not an activity itself but needs the results of activities started
	 * through this one.
	 */
	public interface OnActivityResultListener {
		void onActivityResult(int requestCode, int resultCode,
				Intent data);
	}

	/**
	 * Listeners are only ever added and are called in the order they were registered.
	 */
	private List<OnActivityResultListener> listeners = new ArrayList<OnActivityResultListener>();

	private SharedPreferences prefs;

	/**
	 * Empty hook called at the end of onCreate. It runs before a subclass's own code that follows
	 * super.onCreate, so a layout set there is not yet inflated.
	 */
	public void setupViews() {
	}

	public void addListener(OnActivityResultListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (OnActivityResultListener listener : listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("Config", MODE_PRIVATE);
		setupViews();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void navigateTo(Class<?> cls) {
		Intent intent = new Intent(getActivity(), cls);
		// SINGLE_TOP reuses the target if it is already on top, and finish then removes this
		// screen so Back does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	public void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the viewing app open in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	public void saveString(String key, String val) {
		// commit writes synchronously, and its boolean result is ignored.
		prefs.edit().putString(key, val).commit();
	}

	public void saveInt(String key, int val) {
		prefs.edit().putInt(key, val).commit();
	}

	// First argument is the key, optional second one the default value
	public String getStringPref(String... keyAndValue) {
		// Needs at least one argument. getStringPref("k") falls back to an empty string, and
		// getStringPref("k", "x") falls back to "x".
		return prefs.getString(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
	}

	public int getIntPref(String key) {
		// A missing key reads as 0.
		return prefs.getInt(key, 0);
	}

	public Activity getActivity() {
		return this;
	}

	protected void hideSystemUi() {
		// The bars are hidden only strictly above HONEYCOMB and below KITKAT. At HONEYCOMB or
		// lower nothing changes.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			// IMMERSIVE_STICKY lets a swipe show the bars briefly, after which they hide again on
			// their own.
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	public String getLoginUser() {
		// Both values come from the same preference store and are empty when no login was saved.
		return getStringPref("login_user");
	}

	public String getLoginPass() {
		return getStringPref("login_pass");
	}
}
