/*
 * Drives MainActivity under Robolectric with its native engine methods replaced by the
 * ShadowMainActivity shadow, which records each ndk* call as a string and hands back values the
 * test sets once. Each test launches a fresh activity, then pushes frames, keys, touches or
 * lifecycle steps into it and checks the recorded calls and the MediaPlayer and SoundPool state.
 * Sound is driven only through frames: a test sets engine.soundBGM or engine.soundSE, and the next
 * onDrawFrame polls them. MainActivity.Sp and SoundBGM are static, so the setup clears the pool
 * before each launch.
 */
package com.WelviNor.KimashiPzl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import testjni.ShadowMainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	ShadowMainActivity engine;
	final List<String> glCalls = new ArrayList<>();
	/**
	 * Records every GL call as its method name plus arguments and returns null, so only GL methods
	 * returning void or an object can be called through it without an unboxing
	 * NullPointerException.
	 */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				glCalls.add(method.getName() + Arrays.toString(args));
				return null;
			});

	@Before
	public void launch() {
		// Gives every media source 1000 ms of length and no preparation delay, so MainActivity's
		// players can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainActivity.Sp = null; // as in a new process: statics outlive each test's activity here
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		engine = Shadow.extract(activity);
	}

	void frame() {
		activity.onDrawFrame(gl);
	}

	/**
	 * One frame makes MainActivity read the code once through ndkSoundBGM, so the returned player
	 * is whatever that code left in place.
	 */
	MediaPlayer bgm(int id) {
		engine.soundBGM = id;
		frame();
		return MainActivity.SoundBGM.Mp;
	}

	void assertPlaying(MediaPlayer mp, int resId, boolean looping) {
		assertEquals(resId, shadowOf(mp).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		assertEquals(looping, mp.isLooping());
	}

	void assertReleased(MediaPlayer mp) {
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void startsFullScreenWithTheGameViewAndSounds() {
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof GLSurfaceView);
		assertEquals(R.id.GlView, content.getId());
		assertEquals(Arrays.asList("ndkOnInit[]"), engine.calls);
		// Each of the 17 effect slots must hold a loaded sound ID after creation.
		for (int i = 0; i < 17; i++) assertTrue(MainActivity.SoundSE[i].ID > 0);

		// A second activity created after the first pauses must keep the pool it has after create
		// through start and resume.
		controller.pause();
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).create();
		SoundPool pool = MainActivity.Sp;
		again.start().resume();
		assertSame(pool, MainActivity.Sp);
	}

	@Test
	public void rendererInitialisesOnceRestoresTexturesAlwaysAndUnpausesOnResize() {
		// Two surface creations give one ndkOpenGLInit but two texture restores; the resize passes
		// its size and then unpauses with ndkAppPause(0).
		activity.onSurfaceCreated(gl, null);
		activity.onSurfaceCreated(gl, null);
		activity.onSurfaceChanged(gl, 320, 480);
		assertTrue(glCalls.contains("glEnable[" + GL10.GL_DEPTH_TEST + "]"));
		assertTrue(glCalls.contains("glDisable[" + GL10.GL_DITHER + "]"));
		assertEquals(Arrays.asList("ndkOnInit[]", "ndkOpenGLInit[]", "ndkTextureRestore[]", "ndkTextureRestore[]",
				"ndkSurfaceChanged[320, 480]", "ndkAppPause[0]"), engine.calls);
	}

	@Test
	public void frameRunsSoundsUntilTheEngineEndsTheGame() {
		frame();
		// Robolectric's clock does not move by itself, so the time read here equals the one the
		// frame passed in.
		assertTrue(engine.calls.contains("ndkOpenGLMain[" + SystemClock.uptimeMillis() + "]"));
		// Index 16 is the last of the 17 effect slots, showing each frame polls all of them.
		assertTrue(engine.calls.contains("ndkSoundSE[16]"));
		assertFalse(activity.isFinishing());

		engine.calls.clear();
		engine.gameEnd = true;
		frame();
		assertEquals(Arrays.asList("ndkOpenGLMain[" + SystemClock.uptimeMillis() + "]", "ndkOnDestroy[]"), engine.calls);
		assertTrue(activity.isFinishing());
		assertEquals(2, activity.m_Finish);
		engine.calls.clear();
		// Once finishing, a further frame calls nothing in the engine even though the end flag is
		// set again.
		engine.gameEnd = true;
		frame();
		assertTrue(engine.calls.isEmpty());
	}

	@Test
	public void musicPlaysEachTrackAndStopsTheOneBefore() {
		// Codes 1 and 2 loop, codes 3 to 5 play once, and each new code releases the previous
		// player; -1 releases the current one.
		MediaPlayer main = bgm(1);
		assertPlaying(main, R.raw.main, true);
		MediaPlayer hurry = bgm(2);
		assertReleased(main);
		assertPlaying(hurry, R.raw.hurry, true);
		assertPlaying(bgm(3), R.raw.clear, false);
		assertPlaying(bgm(4), R.raw.gameover, false);
		MediaPlayer title = bgm(5);
		assertPlaying(title, R.raw.title, false);
		bgm(-1);
		assertReleased(title);
	}

	@Test
	public void musicFadesOutOverTheGivenFrames() {
		MediaPlayer main = bgm(1);
		// A negative code fades over that many frames: after the first frame the volume is below
		// 1, after three frames it still plays, and by the fifth it is released.
		bgm(-4);
		assertTrue(shadowOf(main).getLeftVolume() < 1);
		frame();
		frame();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main).getState());
		frame();
		frame();
		assertReleased(main);
	}

	@Test
	public void soundEffectPlaysRestartsAndIgnoresOtherCodes() {
		// Slot 3 plays se_04; code 1 plays it again when repeated, while codes 2 and 7 add no
		// playback, and se_05 in slot 4 is never touched.
		engine.soundSE[3] = 1;
		frame();
		engine.soundSE[3] = 1;
		frame();
		assertEquals(2, shadowOf(MainActivity.Sp).getResourcePlaybacks(R.raw.se_04).size());
		engine.soundSE[3] = 2;
		frame();
		engine.soundSE[3] = 7;
		frame();
		assertEquals(2, shadowOf(MainActivity.Sp).getResourcePlaybacks(R.raw.se_04).size());
		assertFalse(shadowOf(MainActivity.Sp).wasResourcePlayed(R.raw.se_05));
	}

	void back(boolean longPress) {
		KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		activity.dispatchKeyEvent(down);
		// A repeat with FLAG_LONG_PRESS is what turns the back press into a long press; the up
		// event follows at 600 ms.
		if (longPress) activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS));
		activity.dispatchKeyEvent(new KeyEvent(0, 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
	}

	void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.end_message), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		// Runs the main looper so the dismissal posted by the click takes effect before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backSendsAButtonAndLongBackAsksBeforeQuitting() {
		back(false);
		assertTrue(engine.calls.contains("ndkSetButton[1]"));
		engine.calls.clear();

		// A long press sends no button and asks first; "no" keeps running, while "yes" makes the
		// next frame destroy the engine and finish.
		back(true);
		assertFalse(engine.calls.contains("ndkSetButton[1]"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		frame();
		assertFalse(activity.isFinishing());

		back(true);
		answer(DialogInterface.BUTTON_POSITIVE);
		frame();
		assertTrue(engine.calls.contains("ndkOnDestroy[]"));
		assertTrue(activity.isFinishing());

		// While finishing, another long press shows no new dialog.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		back(true);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	void touch(int action, float... xy) {
		// Coordinates come in x,y pairs, one pair per pointer; a trailing odd value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The event time of 50 ms is what ndkTouchEvent receives as its time argument.
		MotionEvent event = MotionEvent.obtain(0, 50, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// Cleared here so each check sees only the calls from this one event.
		engine.calls.clear();
		activity.onTouchEvent(event);
	}

	@Test
	public void touchIsRelativeToTheGameViewAndTwoPointersPinch() {
		View view = activity.findViewById(R.id.GlView);
		// With the view moved by (5, 7), the point (10, 20) reaches the engine as (5, 13); the
		// touch flag is 1 while down or moving and 0 on up.
		view.offsetLeftAndRight(5);
		view.offsetTopAndBottom(7);
		String noPinch = "ndkPinchEvent[0.0, 0.0, 0.0, 0.0, 0]";
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		assertEquals(Arrays.asList("ndkTouchEvent[5.0, 13.0, 1, 50]", noPinch), engine.calls);
		touch(MotionEvent.ACTION_MOVE, 11, 21);
		assertEquals("ndkTouchEvent[6.0, 14.0, 1, 50]", engine.calls.get(0));
		touch(MotionEvent.ACTION_UP, 11, 21);
		assertEquals("ndkTouchEvent[6.0, 14.0, 0, 50]", engine.calls.get(0));

		// Two pointers send a touch flag of 0 and a pinch with the raw, unshifted coordinates and
		// flag 1; three pointers send the all-zero pinch again.
		touch(MotionEvent.ACTION_MOVE, 10, 20, 30, 40);
		assertEquals(Arrays.asList("ndkTouchEvent[5.0, 13.0, 0, 50]", "ndkPinchEvent[10.0, 20.0, 30.0, 40.0, 1]"),
				engine.calls);
		touch(MotionEvent.ACTION_MOVE, 10, 20, 30, 40, 50, 60);
		assertEquals(noPinch, engine.calls.get(1));
	}

	@Test
	public void pauseReleasesSoundAndResumeRestartsTheLoopingTrack() {
		MediaPlayer main = bgm(1);
		SoundPool pool = MainActivity.Sp;
		engine.calls.clear();
		// Pausing releases the player and calls texture release, ndkOnPause and ndkAppPause(1) in
		// that order.
		controller.pause();
		assertReleased(main);
		assertEquals(Arrays.asList("ndkTextureReleaseForRestore[]", "ndkOnPause[]", "ndkAppPause[1]"), engine.calls);

		// Resume builds a new pool, reloads all 17 effects and plays the looping track again;
		// repeated focus gains then send only one ndkAppPause(0).
		controller.resume();
		assertNotSame(pool, MainActivity.Sp);
		for (int i = 0; i < 17; i++) assertTrue(MainActivity.SoundSE[i].ID > 0);
		assertPlaying(MainActivity.SoundBGM.Mp, R.raw.main, true);
		engine.calls.clear();
		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(true);
		assertEquals(Arrays.asList("ndkAppPause[0]"), engine.calls);
	}

	@Test
	public void resumeDropsOneShotAndFadingTracksAndFinishingIsNotAPause() {
		// A one-shot track is not replaced on resume and its Stat is 0; a fading track stays as
		// the same, already released player.
		MediaPlayer clear = bgm(3);
		controller.pause().resume();
		assertSame(clear, MainActivity.SoundBGM.Mp);
		assertEquals(0, MainActivity.SoundBGM.Stat);

		MediaPlayer main = bgm(1);
		bgm(-60);
		controller.pause().resume();
		assertSame(main, MainActivity.SoundBGM.Mp);
		assertReleased(main);

		// Pausing while finishing sends no ndkAppPause(1).
		activity.finish();
		engine.calls.clear();
		controller.pause();
		assertFalse(engine.calls.contains("ndkAppPause[1]"));
	}

	@Test
	public void fileReadHandsTheWholeAssetToTheEngine() {
		engine.calls.clear();
		// The whole asset goes to the engine with its byte count, 6 here; a missing asset makes no
		// engine call.
		activity.FileRead("sample.txt");
		assertEquals(Arrays.asList("ndkFileRead2[sample.txt, [104, 101, 108, 108, 111, 10], 6]"), engine.calls);
		engine.calls.clear();
		activity.FileRead("missing.txt");
		assertTrue(engine.calls.isEmpty());
	}
}
