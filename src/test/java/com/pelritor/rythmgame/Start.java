/*
 * The start: runs the game in Robolectric (which stands in for the phone) for -Dseconds=N seconds
 * of real time, then saves the screen as target/screen.png and prints the game mode reached.
 * Run with: mvn test -Dtest=Start -Dseconds=8
 */
package com.pelritor.rythmgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		RythmnamuActivity a = Robolectric.buildActivity(RythmnamuActivity.class).setup().get();
		run(Long.getLong("seconds", 8) * 1000);
		System.out.println("game mode " + a.rv.c_menu.game_mode);
		Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		a.rv.draw(new Canvas(b));
		try( FileOutputStream out = new FileOutputStream("target/screen.png") ) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Keeps the main looper's clock in step with the wall clock that the game reads. */
	static void run(long ms) throws InterruptedException {
		long start = System.currentTimeMillis(), done = 0;
		while( done < ms ) {
			Thread.sleep(5);
			long now = Math.min(ms, System.currentTimeMillis() - start);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
			done = now;
		}
	}
}
