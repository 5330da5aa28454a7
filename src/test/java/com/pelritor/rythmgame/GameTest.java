/*
 * One test a job, through RythmnamuActivity as Robolectric starts it: the main looper runs the
 * view's timer tick by tick, touches go to the RythmView, and the wall-clock start times are moved
 * instead of sleeping.
 */
package com.pelritor.rythmgame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * ROOT is the game data folder that setUp fills; SONG is the folder holding the sample chart
	 * and its tone.wav, which the list and play tests expect.
	 */
	static final String ROOT = "/sdcard/.kuna/RythmNamu/";
	static final String SONG = ROOT + "Songs/sample/";
	/**
	 * EXTRA holds charts written by a single test; tearDown deletes its files before the folder
	 * itself, because File.delete removes only an empty directory.
	 */
	static final File EXTRA = new File(ROOT + "Songs/test");

	ActivityController<RythmnamuActivity> ac;
	RythmView rv;
	Menu m;
	Play p;

	@Before
	public void setUp() throws IOException {
		// Files.walk visits each directory before its contents, so the directory is always created
		// before any file is copied into it, and the copied tree keeps the same shape under ROOT.
		Path from = Paths.get("RythmNamu"), to = Paths.get(ROOT);
		try( Stream<Path> all = Files.walk(from) ) {
			for( Path f : (Iterable<Path>)all::iterator ) {
				Path t = to.resolve(from.relativize(f).toString());
				// REPLACE_EXISTING lets each test overwrite the files an earlier test copied.
				if( Files.isDirectory(f) ) Files.createDirectories(t);
				else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// setup() drives the activity through its startup callbacks to a visible state, so the
		// view and its timer already exist here.
		ac = Robolectric.buildActivity(RythmnamuActivity.class).setup();
		rv = ac.get().rv;
		m = rv.c_menu;
		p = rv.c_play;
	}

	@After
	public void tearDown() {
		// listFiles gives null when EXTRA was never made, as in every test but the list one.
		File[] added = EXTRA.listFiles();
		if( added != null ) for( File f : added ) f.delete();
		EXTRA.delete();
	}

	/** Runs the timer's next step. */
	void tick() {
		// Idling the paused main looper by 20 ms runs whatever timer messages fall due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times, about 5 s of real sleep, so background loading can progress;
		// the final assert fails the test if the condition never became true.
		for( int i=0; i<500 && !done.getAsBoolean(); i++ ) {
			Thread.sleep(10);
			tick();
		}
		assertTrue(done.getAsBoolean());
	}

	void touch(int action, int x, int y) {
		rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Sets the intro's clock to ms elapsed and steps. */
	void introAt(long ms) {
		m.startTime = System.currentTimeMillis() - ms;
		tick();
	}

	/** Sets the play clock to ms elapsed and steps. */
	void playAt(long ms) {
		// Chart times such as 4000 ms in the play tests are measured from this moved start.
		p.startTime = System.currentTimeMillis() - ms;
		tick();
	}

	Bitmap screen() {
		// 800x480 is the size the tests' pixel positions assume; (400, 240) is its centre.
		Bitmap b = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		rv.draw(new Canvas(b));
		return b;
	}

	void toMenu() throws InterruptedException {
		// 6100 ms is past both logos, where the mode is already MENU; the skin then loads until
		// pm_init is set.
		introAt(6100);
		waitFor(() -> m.pm_init);
	}

	void toList() throws InterruptedException {
		toMenu();
		// A press anywhere on the menu switches to the list mode, as
		// menuLoadsSkinAndTouchOpensList checks.
		touch(MotionEvent.ACTION_DOWN, 400, 240);
		touch(MotionEvent.ACTION_UP, 400, 240);
		// the frame that starts the scan marks it, so the next frame starts no second one
		m.proc_list();
		assertTrue(m.pl_loading);
		waitFor(() -> m.pl_init);
	}

	void toPlay() throws InterruptedException {
		toList();
		// (600, 230) lies on the first row's bar, which starts at (450, 200), so this selects the
		// sample chart.
		touch(MotionEvent.ACTION_DOWN, 600, 230);
		touch(MotionEvent.ACTION_UP, 600, 230);
		// play starts only once SoundPool reports the chart's sound loaded
		waitFor(() -> p.bms_sound.size() == 1);
		Thread.sleep(50);
		tick();
		assertTrue(p.loading);
		// The shadow SoundPool does not finish loads on its own, so the test reports the tone as
		// loaded to end play's loading step.
		shadowOf(p.sp).notifyPathLoaded(SONG + "tone.wav", true);
		waitFor(() -> !p.loading);
	}

	@Test
	public void launchShowsTwoLogosThenMenu() {
		assertSame(rv, ((ViewGroup)ac.get().findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(rv._timer);
		// At 200 ms the first logo is mid-fade, so its alpha lies strictly between 0 and 255.
		introAt(200);
		assertEquals(Menu.GAMEMODE_PRE, m.game_mode);
		assertSame(m.pp_l1, m.pp_bit);
		assertTrue(m.pp_alpha > 0 && m.pp_alpha < 255);
		introAt(1000);
		// The screen's centre pixel is compared with the logo image's corner pixel, so the check
		// holds only while that colour is the same at both points.
		int logo1 = BitmapFactory.decodeResource(rv.getResources(), R.drawable.copy1).getPixel(0, 0);
		assertEquals(logo1, screen().getPixel(400, 240));
		introAt(4000);
		int logo2 = BitmapFactory.decodeResource(rv.getResources(), R.drawable.copy2).getPixel(0, 0);
		assertEquals(logo2, screen().getPixel(400, 240));
		introAt(6100);
		assertEquals(Menu.GAMEMODE_MENU, m.game_mode);
	}

	@Test
	public void menuLoadsSkinAndTouchOpensList() throws InterruptedException {
		toMenu();
		assertFalse(m.loading);
		assertEquals(3, m.pm_menu.size());
		Bitmap s = screen();
		assertEquals(BitmapFactory.decodeFile(ROOT + "Skins/Menu/bg.png").getPixel(0, 0), s.getPixel(10, 10));
		assertEquals(BitmapFactory.decodeFile(ROOT + "Skins/Menu/menu1.png").getPixel(0, 0), s.getPixel(562, 242));
		// With loading forced at 50 percent, the bar at y 477 is white left of x 400 and black
		// right of it, half of the 800-pixel width.
		m.loading = true;
		m.percent = 50;
		s = screen();
		assertEquals(Color.WHITE, s.getPixel(399, 477));
		assertEquals(Color.BLACK, s.getPixel(401, 477));
		m.loading = false;
		touch(MotionEvent.ACTION_DOWN, 400, 240);
		assertEquals(Menu.GAMEMODE_LIST, m.game_mode);
	}

	@Test
	public void listShowsEightKeySinglePlayChartsScrollsAndStarts() throws Exception {
		// Both extra charts must be left out of the list: five.bms counts 5 keys and double.bme is
		// double play, so only the 8-key single-play sample remains.
		EXTRA.mkdirs();
		String head = "#PLAYER 1\n#TITLE Other\n#BPM 120\n*--- MAIN DATA FIELD\n";
		Files.write(new File(EXTRA, "five.bms").toPath(), (head + "#00111:01\n#00115:01\n").getBytes());
		Files.write(new File(EXTRA, "double.bme").toPath(), (head + "#00111:01\n#00118:01\n#00121:01\n").getBytes());
		toList();
		assertEquals(1, m.pl_filepath.size());
		assertEquals(SONG + "sample.bms", m.pl_filepath.get(0));
		assertEquals("Sample Tone", m.pl_title.get(0));
		assertEquals("RythmNamu", m.pl_artist.get(0));
		assertEquals(1, (int)m.pl_level.get(0));
		// the title is drawn in white on the first row's bar, which starts at (450,200)
		Bitmap s = screen();
		boolean text = false;
		// Any pure-white pixel in this strip of the first row counts, so exact glyph positions do
		// not matter.
		for( int x=466; x<600; x++ ) for( int y=220; y<242; y++ ) text |= s.getPixel(x, y) == Color.WHITE;
		assertTrue(text);
		touch(MotionEvent.ACTION_DOWN, 600, 100);
		touch(MotionEvent.ACTION_MOVE, 600, 150);
		tick();
		assertEquals(50, m.pl_list_top);
		// After the 50 px drag the first row sits 50 px lower, so releasing at y 280 still lands
		// on it and starts the sample.
		touch(MotionEvent.ACTION_UP, 600, 280);
		assertEquals(Menu.GAMEMODE_PLAY, m.game_mode);
		assertEquals(SONG + "sample.bms", m.song_path);
	}

	@Test
	public void playJudgesPressesAndRunsBackgroundChannels() throws InterruptedException {
		toPlay();
		assertEquals(1, p.bms_sound.size());
		assertNotNull(p.bms_bg.get(0));
		// channels 01 and 04 hold one event each at 2000 ms
		playAt(2100);
		assertTrue(shadowOf(p.sp).wasPathPlayed(SONG + "tone.wav"));
		assertSame(p.bms_bg.get(0), p.nowBMP);
		// channel 11 (key 1) has a note at 4000 ms, channels 12 and 13 at 5000 ms
		touch(MotionEvent.ACTION_DOWN, 110, 120);
		playAt(4000);
		assertEquals(p.JUDGE_GREAT, p.note_judge[11]);
		touch(MotionEvent.ACTION_UP, 110, 120);
		tick();
		// Pressing 150 ms after lane 12's note gives GOOD; the untouched lane 13 stays 0 at 150 ms
		// late and turns POOR by 350 ms late.
		touch(MotionEvent.ACTION_DOWN, 300, 120);
		playAt(5150);
		assertEquals(p.JUDGE_GOOD, p.note_judge[12]);
		assertEquals(0, p.note_judge[13]);
		playAt(5350);
		assertEquals(p.JUDGE_POOR, p.note_judge[13]);
	}

	@Test
	public void twoPointersHoldTwoKeysAndLiftOne() throws InterruptedException {
		toPlay();
		// Pointer 0 sits on key 1 and pointer 1 at (300, 350), which maps to key 6.
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pp[1].id = 1;
		pc[0].x = 110; pc[0].y = 120;
		pc[1].x = 300; pc[1].y = 350;
		// Pointer index 1 in the action marks the second finger as the one changing, so lifting it
		// leaves only key 1 pressed.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		for( int k=1; k<=8; k++ ) assertEquals(k == 1 || k == 6, p.note_pressed[k]);
		action = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		for( int k=1; k<=8; k++ ) assertEquals(k == 1, p.note_pressed[k]);
		touch(MotionEvent.ACTION_UP, 110, 120);
		for( int k=1; k<=8; k++ ) assertFalse(p.note_pressed[k]);
	}

	@Test
	public void destroyReleasesSoundsAndStopsTimer() {
		SoundPool sp = p.sp;
		// The pool's mState field is nonzero while it is in use and 0 after destroy, which this
		// test takes as the pool being released.
		assertNotEquals(0, (int)ReflectionHelpers.getField(sp, "mState"));
		ac.pause().stop().destroy();
		// The tick after destroy runs any pending timer message, so the checks show the timer did
		// not schedule itself again.
		tick();
		assertFalse(rv._timer);
		assertFalse(rv.h.hasMessages(0));
		assertEquals(0, (int)ReflectionHelpers.getField(sp, "mState"));
	}
}
