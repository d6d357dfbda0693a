/*
 * Walks the app's first screens in Robolectric. It finds the launcher activity through the package
 * manager, then builds and sets up each activity with the intent that led to it. It runs the main
 * looper, saves a PNG of the window, and follows the next activity that screen started. The walk
 * stops after five screens, or sooner when a screen starts nothing, since getNextStartedActivity
 * then gives null.
 */
package com.quaretix.learning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would: the manifest's MAIN/LAUNCHER activity, in Robolectric,
 * with the stand-in school server running; then every activity the app starts in turn. Each
 * screen is saved as target/screens/N-Name.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		// Takes the first launcher match; with none, get(0) throws and the test fails here.
		intent.setClassName(intent.getPackage(), found.get(0).activityInfo.name);
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int n = 1; intent != null && n <= 5; n++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Gives posted layout and timed work a second to run before the picture is taken.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			save(activity, new File(dir, n + "-" + cls.getSimpleName() + ".png"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // past the splash's 2 s fade
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// By now the decor view is laid out at the configured 360x640 dp, which at mdpi is 360x640
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
