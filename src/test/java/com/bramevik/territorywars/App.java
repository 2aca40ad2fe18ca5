package com.bramevik.territorywars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bramevik.territorywars.api.Api;
import com.bramevik.territorywars.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as the host would: the stand-in server, activities started one from another,
 * the main looper run until the app settles.
 */
public class App {
	/** Starts the stand-in game server on a free port of this machine and points the API at it. */
	public static StandInServer startServer() {
		return startServer(Api.clientId());
	}

	/** The same, for a server that knows the app by another client id. */
	public static StandInServer startServer(String clientId) {
		StandInServer server = new StandInServer(0, clientId);
		server.start();
		System.setProperty("territorywars.api.host", server.getUrl());
		return server;
	}

	/** Runs the main looper, with pauses for the background tasks, until the condition holds. */
	public static boolean settle(BooleanSupplier until, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (until.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public static void settle(long millis) {
		settle(() -> false, millis);
	}

	public static <T extends Activity> T launch(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		settle(300);
		return controller.get();
	}

	/** The options menu as the activity builds it now: its item with that title. */
	public static MenuItem item(Activity a, int title) {
		Menu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(a.getString(title))) return menu.getItem(i);
		throw new AssertionError("no item");
	}

	/** Waits for the activity to start another and launches that one, or returns null. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from, long timeoutMillis) {
		Intent[] next = new Intent[1];
		settle(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
		if (next[0] == null) return null;
		try {
			return launch((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts the screen shows, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE && view.getAnimation() == null) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Lays the screen out at phone size and draws it into a PNG. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
