/*
 * Stand-in for the native library testjni, the game's own C/C++ engine and GL renderer, which is
 * not here and is not rebuilt. A Robolectric shadow of MainActivity: it records each ndk* call
 * with its arguments, and answers ndkOpenGLMain, ndkSoundBGM and ndkSoundSE(i) with what its
 * caller set, each value handed out once, then false or 0 (nothing to do). No game rules.
 */
package testjni;

import com.WelviNor.KimashiPzl.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {

	/** Each call as its name followed by its arguments, e.g. "ndkSurfaceChanged[320, 480]". */
	public final List<String> calls = new ArrayList<>();
	public boolean gameEnd;
	public int soundBGM;
	public final int[] soundSE = new int[17];

	private void record(String name, Object... args) {
		calls.add(name + Arrays.deepToString(args));
	}

	@Implementation protected void ndkOnInit() { record("ndkOnInit"); }
	@Implementation protected void ndkOnPause() { record("ndkOnPause"); }
	@Implementation protected void ndkOnDestroy() { record("ndkOnDestroy"); }
	@Implementation protected void ndkOpenGLInit() { record("ndkOpenGLInit"); }
	@Implementation protected void ndkSurfaceChanged(int w, int h) { record("ndkSurfaceChanged", w, h); }
	@Implementation protected void ndkTextureRestore() { record("ndkTextureRestore"); }
	@Implementation protected void ndkTextureReleaseForRestore() { record("ndkTextureReleaseForRestore"); }
	@Implementation protected void ndkAppPause(int flag) { record("ndkAppPause", flag); }
	@Implementation protected void ndkSetButton(int i) { record("ndkSetButton", i); }

	@Implementation
	protected void ndkTouchEvent(float x, float y, int touch, long time) {
		record("ndkTouchEvent", x, y, touch, time);
	}

	@Implementation
	protected void ndkPinchEvent(float x0, float y0, float x1, float y1, int touch) {
		record("ndkPinchEvent", x0, y0, x1, y1, touch);
	}

	@Implementation
	protected void ndkFileRead2(String strFile, byte[] inBuffer, int inByte) {
		record("ndkFileRead2", strFile, inBuffer, inByte);
	}

	@Implementation
	protected boolean ndkOpenGLMain(long time) {
		record("ndkOpenGLMain", time);
		boolean end = gameEnd;
		gameEnd = false;
		return end;
	}

	@Implementation
	protected int ndkSoundBGM() {
		record("ndkSoundBGM");
		int id = soundBGM;
		soundBGM = 0;
		return id;
	}

	@Implementation
	protected int ndkSoundSE(int i) {
		record("ndkSoundSE", i);
		int id = soundSE[i];
		soundSE[i] = 0;
		return id;
	}
}
