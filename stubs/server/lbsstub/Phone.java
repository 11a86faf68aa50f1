// Stand-in for the phone that hosts the app: under Robolectric it starts the LBS server stand-in,
// gives the phone a device id, opens the app from its launcher intent and follows the screens it
// starts on its own, printing each screen's visible text and saving a picture of it under target/screens.
// Run: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false (see README).
package lbsstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	public static final String DEVICE_ID = "356938035643809";
	private static int shots = 0;
	private static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();
	private static final java.util.List<ServiceController<?>> services = new java.util.ArrayList<>();

	/**
	 * What a phone has before the app starts: the servers it reaches, as new, and its device id.
	 * Robolectric gives each test a new Application but keeps the classes loaded, so the app's
	 * static state is set back to what a new process has.
	 */
	public static void boot() throws Exception {
		LbsServer.start().reset();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		setStatic("com.renverel.whererulib.WhereRUApplication", "mApplication", context);
		setStatic("com.renverel.whererulib.WhereRUApplication", "downMsgService", java.util.concurrent.Executors.newSingleThreadExecutor());
		setStatic("com.renverel.whererulib.MessageMan", "isDownloadingMsg", false);
		setStatic("com.renverel.whererulib.tools.DBHelper", "dbHelper", null);
		setStatic("com.renverel.whererulib.tools.MessageDBHelper", "dbHelper", null);
		setStatic("com.renverel.whererulib.lbsservice.LBSHttpClient", "mHttpClient", null);
		setStatic("com.renverel.whererulib.TrackerEmulator", "mReceiver", null);
		setStatic("com.renverel.whererulib.TrackerEmulator", "mLastLocation", null);
		setStatic("com.renverel.whererulib.TrackerPool", "mTrackerPool", new java.util.ArrayList<Object>());
	}

	private static void setStatic(String cls, String field, Object value) throws Exception {
		java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Opens the activity that the launcher intent names. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Opens an activity as the system does when it is started. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		opened.add(controller);
		return controller.setup().get();
	}

	/** Runs the service of this class that the app asked for last, as the system does. */
	public static <T extends android.app.Service> T startService(Class<T> cls) {
		Intent start = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				start = i;
			}
		}
		if (start == null) {
			throw new AssertionError(cls.getSimpleName() + " was not started");
		}
		ServiceController<T> controller = Robolectric.buildService(cls, start).create().startCommand(0, 1);
		services.add(controller);
		return controller.get();
	}

	/** Stops the running services, as the system does when the app stops them. */
	public static void stopServices() {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		services.clear();
	}

	/** The phone is switched off: every screen still open is closed, so none of their timers and threads run on. */
	public static void shutdown() {
		stopServices();
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).close();
			} catch (RuntimeException e) {
				// already destroyed
			}
		}
		opened.clear();
	}

	/** Opens the activity that the app started last, as the system would; null when it started none. */
	public static Activity follow() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Prints the screen's visible text and saves its picture. */
	public static String show(Activity activity) throws Exception {
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		String text = text(root);
		System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + text);
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("(picture: " + file + ")");
		}
		return text;
	}

	/** A finger's tap on the middle of a view. */
	public static void tap(View view) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Visible text under a view, a line for each text view. */
	public static String text(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence s = ((TextView) view).getText();
			if (s != null && s.length() > 0) {
				text.append(s).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}

	@Test
	public void start() throws Exception {
		boot();
		Activity screen = launch();
		show(screen);
		for (int i = 0; i < 10 && (screen = nextScreen()) != null; i++) {
			show(screen);
			if (screen.getClass().getSimpleName().equals("Help")) {
				// the help pages advance on a tap until the last one hands on
				View page = screen.findViewById(com.renverel.whererulib.R.id.help_relativelayout);
				for (int p = 0; p < 6 && !screen.isFinishing(); p++) {
					tap(page);
				}
			}
		}
	}

	private static Activity nextScreen() throws Exception {
		for (int i = 0; i < 50; i++) {
			Activity next = follow();
			if (next != null) {
				return next;
			}
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		return null;
	}
}
