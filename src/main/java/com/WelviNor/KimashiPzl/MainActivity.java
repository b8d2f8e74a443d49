/*
 * Hosts a native game inside a full-screen GLSurfaceView. The activity is the renderer: each frame
 * passes the uptime clock to native code, which says whether to quit, and the activity then polls
 * native code for music and sound-effect requests. Touch, back-key and lifecycle events are
 * forwarded to native calls. The activity owns the audio objects, one MediaPlayer for music and a
 * SoundPool for 17 effect slots; it releases them in onPause and rebuilds them in onResume,
 * keeping a looping track's number so that track restarts. m_Finish is written by the exit dialog
 * on the UI thread and read on the render thread.
 */
package com.WelviNor.KimashiPzl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity implements	GLSurfaceView.Renderer,GestureDetector.OnGestureListener {

	    static {
	       // Runs when the class loads, so the native methods below are bound before onCreate
	       // calls any of them.
	       System.loadLibrary("testjni");
	    }
	
	
	/**
	 * Music player state. Stat is NONE when no player exists, PLAY for a looping track that is
	 * restarted after a pause, and STOP for a one-shot track that is dropped on pause. Number is
	 * the track ID to replay, and Vol and VolChange drive the per-frame fade.
	 */
	class SoundManagerBGM
	{
		public int Stat;
		public int Number;
		public MediaPlayer Mp;
		public float Vol;
		public float VolChange;
		public int LoopPoint;
	}
	
	/**
	 * One sound-effect slot. ID is the SoundPool sample ID returned by load, and StreamID is the
	 * last stream started by play, or -1 when there is none.
	 */
	class SoundManagerSE
	{
		public int ID;
		public int Stat;
		public int StreamID;
	}
	
	private static final int SOUND_STAT_NONE=0;
	private static final int SOUND_STAT_PLAY=1;
	private static final int SOUND_STAT_STOP=2;
	/**
	 * Number of effect slots: Sound_Job polls native code once per index, and Sound_Resume loads
	 * one sample into each.
	 */
	private static final int SOUND_SE_MAX=17;
	/**
	 * Sound_BGM_PLAY ignores IDs below this value, so track ID 0 plays nothing.
	 */
	private static final int SOUND_BGM_MAX=1;

	private int height_;
    private int width_;
	private GLSurfaceView glView = null;
	/**
	 * Guards ndkOpenGLInit so it runs once per activity instance, even when the surface is created
	 * again.
	 */
	boolean m_isInit=false;
	boolean m_isPause=false;
	/**
	 * Set when a long back press opened the exit dialog, so the key-up that follows is consumed
	 * without sending the back button to native code.
	 */
	boolean m_LongBack=false;
	/**
	 * 0 while running, 1 once the user confirms exit, 2 after shutdown; volatile because the UI
	 * thread writes it and the render thread reads it.
	 */
	volatile int m_Finish = 0;
	volatile int m_Button = 0;
	
	boolean m_SoundInit=false;
	
	/**
	 * These are static, so the audio objects outlive one activity instance; m_SoundInit is per
	 * instance, which makes a new instance allocate them afresh.
	 */
	static SoundManagerBGM SoundBGM;
	static SoundManagerSE SoundSE[] = new SoundManagerSE[SOUND_SE_MAX];
	static SoundPool Sp;


	int cnt=0;
	int sendcnt=0;
	int timeCnt=100;
	long beginTime=0;
	long endTime=0;
	int calcCnt=1;
	    public native void ndkOnInit();
	    public native void ndkOnPause();
	    public native void ndkOnDestroy();
	    public native void ndkOpenGLInit();
	    public native boolean ndkOpenGLMain(long time);
	    public native void ndkOpenGLRender();
	 	public native void ndkSurfaceChanged(int w,int h);
	 	public native void ndkTextureRestore();
	 	public native void ndkTextureReleaseForRestore();
	 	public native void ndkAppPause(int flag);
	 	public native void ndkTouchEvent(float x,float y,int touch,long time);
	 	public native void ndkPinchEvent(float x0,float y0,float x1,float y1,int touch);
	 	public native void ndkFileRead2(String strFile,byte[] inBuffer,int inByte);
	 	public native void ndkSetButton(int i);
	 	public native int ndkSoundBGM();
	 	public native int ndkSoundSE(int i);
	 	public native void ndkSetDeltaTime(float DeltaTime);
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        // Android requires window features to be requested before setContentView adds content.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        setContentView(R.layout.main);


	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        // Native initialisation runs before setRenderer starts the render thread that calls
	        // into native code.
	        ndkOnInit();

	        glView = findViewById(R.id.GlView);
	        glView.setRenderer(this);
	        
	        Sound_Init();
	    }
	    protected void onDestroy() 
	    {
	    	super.onDestroy();
	    	
	    	System.gc();
	    	
	    	Runtime runtime = Runtime.getRuntime();
	    	int usedKiB = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
	    	// usedKiB is used heap after GC, so the process exits once it is above 21000 KiB
	    	// (about 20.5 MiB).
	    	if(21000<usedKiB) System.exit(0);
	    }

	    public boolean dispatchKeyEvent(KeyEvent e) 
	    {

	        // Back is acted on at key-up; every other key goes to the default handling.
	        if (e.getAction() == KeyEvent.ACTION_UP &&
	            e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        	if(!m_LongBack)
	        	{
		        	ndkSetButton(1);		    	
				}
	    		m_LongBack=false;
	            return true;
	        }
	        return super.dispatchKeyEvent(e); 
	    }
    
	    public boolean onKeyLongPress(int keyCode,KeyEvent e) 
	    {
	    	if(m_Finish==0 && keyCode==KeyEvent.KEYCODE_BACK)
	    	{
	    		m_LongBack=true;
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setMessage(getString(R.string.end_message))
	    		       .setCancelable(false)
	    		       .setPositiveButton(getString(R.string.end_message_yes), new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int id) {
	    		        	   m_Finish=1;
	    		           }
	    		       })
	    		       .setNegativeButton(getString(R.string.end_message_no), new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int id) {
	    		        	   dialog.cancel();
	    		           }
	    		       });
	    		AlertDialog alert = builder.create();
	    		alert.show();
	    		return true;
	    	}
	        return super.onKeyLongPress(keyCode,e); 
	    }
	    
	    public void onDrawFrame(GL10 gl) {
	    	
	    	// Ends when native code returns true or the user confirmed exit. Setting 2 afterwards
	    	// keeps onKeyLongPress from opening the dialog again, and later frames from calling
	    	// the torn-down native side.
	    	if(m_Finish==2) return;
	    	// ndkOpenGLMain advances the game with uptime milliseconds and returns true when it
	    	// wants to quit; sound is serviced only on frames that keep running.
	    	if( !ndkOpenGLMain(SystemClock.uptimeMillis()) && m_Finish!=1)
	    	{		    		
		    	Sound_Job();		    	    		
	    	}
	    	else 
	    	{
	    		ndkOnDestroy();
	    		finish();
	    		m_Finish=2;
	    	}        

	    }
	    
	    public void onSurfaceChanged(GL10 gl, int w, int h) {
	        width_=w;
	        height_=h;
	    	// A new surface size also clears the pause state, so the game resumes once the surface
	    	// is ready, not only when window focus returns.
	    	ndkSurfaceChanged(w,h);
	    	m_isPause=false;
	    	ndkAppPause(0);	        
	    }
	    
	    /**
	     * Runs on the render thread whenever a GL context is created, including after a pause has
	     * lost the previous one, so the fixed GL state is applied again each time.
	     */
	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	        gl.glDisable(GL10.GL_DITHER);
	        gl.glShadeModel(GL10.GL_FLAT);
	        gl.glEnable(GL10.GL_CULL_FACE);
	        gl.glEnable(GL10.GL_NORMALIZE);
	        gl.glEnable(GL10.GL_DEPTH_TEST);
	        gl.glDepthFunc(GL10.GL_LEQUAL);	        
	        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	        gl.glClearDepthf(1.0f);
	        gl.glDisable(GL10.GL_LIGHTING);
	        if(!m_isInit)
	        {
	        	ndkOpenGLInit();
	        	m_isInit=true;
	        }
			// Textures are rebuilt on every new context, pairing with ndkTextureReleaseForRestore
			// in onPause.
			ndkTextureRestore();
	    }

	    void Sound_Init()
	    {
	    	if(!m_SoundInit)
	    	{
	    		SoundBGM = new SoundManagerBGM();
	    		SoundBGM.Stat=SOUND_STAT_NONE;
	    		SoundBGM.LoopPoint=0;
	    		SoundBGM.Number=0;
	    	
	    		for(int i=0;i<SOUND_SE_MAX;i++) SoundSE[i]=new SoundManagerSE();
	    		
	    		m_SoundInit=true;
	    		Sound_Resume();
	    	}    	
	    }

	    void Sound_Job()
	    {
	    	int ID;
	    	
	    	// ndkSoundBGM returns 0 for no request, a positive track ID to start, -1 to stop at
	    	// once, and a value below -1 to fade out.
	    	ID=ndkSoundBGM();
	    	if(ID<0)
	    	{
	    		if(ID==-1)
	    		{
	    			if(SoundBGM.Stat!=SOUND_STAT_NONE)
	    			{
			    		SoundBGM.Mp.stop();
			    		SoundBGM.Mp.release();
			    		SoundBGM.Stat=SOUND_STAT_NONE;
	    			}
	    		}	    		
	    		// other negative values fade the music out over -ID frames
	    		else SoundBGM.VolChange=1.0f/ID;
	    	}    	
	    	if(ID>0)
	    	{
	    		Sound_BGM_PLAY(ID);
	    	}

	    	// With ID -30, VolChange is about -0.033, so Vol falls from 1.0 to near zero over 30
	    	// frames, and the player is released on the frame Vol drops below zero.
	    	if(SoundBGM.Stat!=SOUND_STAT_NONE && SoundBGM.VolChange!=0)
	    	{
	    		SoundBGM.Vol+=SoundBGM.VolChange;
	    		SoundBGM.Mp.setVolume(SoundBGM.Vol,SoundBGM.Vol);
	    		if(SoundBGM.Vol<0)
	    		{
		    		SoundBGM.Mp.stop();
		    		SoundBGM.Mp.release();
		    		SoundBGM.Stat=SOUND_STAT_NONE;    			
	    		}
	    	}
	    	
	    	for(int i=0;i< SOUND_SE_MAX;i++)
	    	{
	    		// For each slot, 1 restarts the effect, first stopping its previous stream so a
	    		// slot never overlaps itself; 2 stops it; any other value leaves it alone.
	    		ID=ndkSoundSE(i);
	    		switch(ID)
	    		{
	    			case 1:
	    				if(SoundSE[i].StreamID>=0) Sp.stop(SoundSE[i].StreamID);
	    				SoundSE[i].StreamID=Sp.play(SoundSE[i].ID, 1, 1, 0, 0, 1);
	    				break;
	    			case 2:
	    				if(SoundSE[i].StreamID>=0) Sp.stop(SoundSE[i].StreamID);
	    				break;
	    		}
	    	}
	    }
	    
	    
	    void Sound_BGM_PLAY(int ID)
	    {
	    	// Any current player is released before a new one is created, so only one track plays
	    	// at a time.
	    	if(ID>=SOUND_BGM_MAX)
	    	{
	    		if(SoundBGM.Stat!=SOUND_STAT_NONE)
	    		{
		    		SoundBGM.Mp.stop();
		    		SoundBGM.Mp.release();
		    		SoundBGM.Stat=SOUND_STAT_NONE;
	    		}
	    		
	    		// Tracks 1 and 2 loop and are marked PLAY, so they return after a pause; tracks 3
	    		// to 5 play once and are marked STOP.
	    		switch(ID)
	    		{
	    			case 1:
	    	    		SoundBGM.Mp=MediaPlayer.create(this, R.raw.main);
	    	    		SoundBGM.Mp.setLooping(true);
	    	    		SoundBGM.Mp.seekTo(0);
	    	    		SoundBGM.LoopPoint=0;
	    	    		SoundBGM.Stat=SOUND_STAT_PLAY;
	    				break;
	    			case 2:
	    	    		SoundBGM.Mp=MediaPlayer.create(this, R.raw.hurry);
	    	    		SoundBGM.Mp.setLooping(true);
	    	    		SoundBGM.Mp.seekTo(0);
	    	    		SoundBGM.LoopPoint=0;
	    	    		SoundBGM.Stat=SOUND_STAT_PLAY;    				
	    				break;
	    			case 3:
	    	    		SoundBGM.Mp=MediaPlayer.create(this, R.raw.clear);
	    	    		SoundBGM.Mp.setLooping(false);
	    	    		SoundBGM.Mp.seekTo(0);
	    	    		SoundBGM.LoopPoint=0;
	    	    		SoundBGM.Stat=SOUND_STAT_STOP;	    				
	    				break;
	    			case 4:
	    	    		SoundBGM.Mp=MediaPlayer.create(this, R.raw.gameover);
	    	    		SoundBGM.Mp.setLooping(false);
	    	    		SoundBGM.Mp.seekTo(0);
	    	    		SoundBGM.LoopPoint=0;
	    	    		SoundBGM.Stat=SOUND_STAT_STOP;		    				
	    				break;
	    			case 5:
	    	    		SoundBGM.Mp=MediaPlayer.create(this, R.raw.title);
	    	    		SoundBGM.Mp.setLooping(false);
	    	    		SoundBGM.Mp.seekTo(0);
	    	    		SoundBGM.LoopPoint=0;
	    	    		SoundBGM.Stat=SOUND_STAT_STOP;		    				
	    				break;
	    		}

	    		// Only looping tracks get this listener, which seeks to LoopPoint and starts
	    		// playback again when the track completes.
	    		if(SoundBGM.Stat==SOUND_STAT_PLAY)
	    		{
		    		SoundBGM.Mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    			public void onCompletion(MediaPlayer mp) {
		                mp.seekTo(SoundBGM.LoopPoint);
		                mp.start();
		            }
		        });
	    		}
	
	    		// Number is kept so Sound_Resume can replay the track; the volume resets to full
	    		// and any running fade is cancelled.
	    		SoundBGM.Number=ID;
	    		SoundBGM.Vol=1.0f;
	    		SoundBGM.VolChange=0.0f;
	    		SoundBGM.Mp.setVolume(SoundBGM.Vol,SoundBGM.Vol);
				SoundBGM.Mp.start();	    			
	    	}
	    }
	    
	    
	    /**
	     * Releases the player and the pool. A PLAY status is left in place so resume knows to
	     * restart the looping track, while a one-shot track becomes NONE.
	     */
	    void Sound_Pause()
	    {
	    	if(m_SoundInit)
	    	{
	    		if(SoundBGM.Stat!=SOUND_STAT_NONE)
	    		{
	    			SoundBGM.Mp.stop();
	    			SoundBGM.Mp.release();
	    			if(SoundBGM.Stat!=SOUND_STAT_PLAY) SoundBGM.Stat=SOUND_STAT_NONE;
	    		}
	    		for(int i=0;i< SOUND_SE_MAX;i++) Sp.stop(SoundSE[i].ID);
	    		Sp.release();
	    		// Clearing Sp is what lets Sound_Resume rebuild the pool.
	    		Sp=null;
	    	}
	    }

	    void Sound_Resume()
	    {
	    	// Skipped while the pool is live, as on the onResume that follows Sound_Init.
	    	if(m_SoundInit && Sp==null)
	    	{
	    		// A looping track is replayed from its start on resume unless it was fading. Stat
	    		// is cleared first so Sound_BGM_PLAY does not call stop on the player already
	    		// released in Sound_Pause.
	    		if(SoundBGM.Stat == SOUND_STAT_PLAY)
	    		{
	    			SoundBGM.Stat=SOUND_STAT_NONE;
	    			if(SoundBGM.VolChange==0) Sound_BGM_PLAY(SoundBGM.Number);
	    		}
	    		
	    		// Recreated on resume because Sound_Pause releases the pool. Every slot is reset to
	    		// no sample and no stream before reloading.
	    		Sp=new SoundPool(SOUND_SE_MAX,AudioManager.STREAM_MUSIC,0);
	    		for(int i=0;i< SOUND_SE_MAX;i++)
	    		{	    		
	    			SoundSE[i].Stat=SOUND_STAT_STOP;
	    			SoundSE[i].ID=-1;
	    			SoundSE[i].StreamID=-1;
	    		}
	    		// Slot order matters, because native code refers to each effect by this index in
	    		// ndkSoundSE.
	    		SoundSE[0].ID=Sp.load(this,R.raw.se_01, 1);
	    		SoundSE[1].ID=Sp.load(this,R.raw.se_02, 1);
	    		SoundSE[2].ID=Sp.load(this,R.raw.se_03, 1);
	    		SoundSE[3].ID=Sp.load(this,R.raw.se_04, 1);
	    		SoundSE[4].ID=Sp.load(this,R.raw.se_04_1, 1);
	    		SoundSE[5].ID=Sp.load(this,R.raw.se_05, 1);
	    		SoundSE[6].ID=Sp.load(this,R.raw.se_06, 1);
	    		SoundSE[7].ID=Sp.load(this,R.raw.se_07, 1);
	    		SoundSE[8].ID=Sp.load(this,R.raw.se_07_1, 1);
	    		SoundSE[9].ID=Sp.load(this,R.raw.se_07_2, 1);
	    		SoundSE[10].ID=Sp.load(this,R.raw.se_07_3, 1);
	    		SoundSE[11].ID=Sp.load(this,R.raw.se_07_4, 1);
	    		SoundSE[12].ID=Sp.load(this,R.raw.se_08, 1);
	    		SoundSE[13].ID=Sp.load(this,R.raw.se_09, 1);
	    		SoundSE[14].ID=Sp.load(this,R.raw.se_10, 1);
	    		SoundSE[15].ID=Sp.load(this,R.raw.se_11, 1);
	    		SoundSE[16].ID=Sp.load(this,R.raw.se_12, 1);
	    	}
	    }
	    
	    @Override
	    public void onResume() {
	        super.onResume();

	        // Audio is restored before the GL view resumes rendering.
	        Sound_Resume();

	        if (glView != null) {
	        	glView.onResume();
	        }
	    }
	
	    @Override
	    public void onPause() {
	        if (glView != null) {
	        	glView.onPause();
	        	// Native textures are released here and rebuilt by ndkTextureRestore when
	        	// onSurfaceCreated runs again.
	        	ndkTextureReleaseForRestore();
	        }
	        
	        Sound_Pause();
	        
	        ndkOnPause();
	        
	        // The native pause flag is set only when the activity is not finishing;
	        // onWindowFocusChanged or onSurfaceChanged clears it later.
	        if (!isFinishing())
	        {
		        m_isPause = true;
		        ndkAppPause(1);
	        }

	        super.onPause();
	    }
	    @Override
	    public void onWindowFocusChanged(boolean hasFocus)
	    {
	    	// Regaining focus clears the pause flag set in onPause.
	    	if (hasFocus)
	    	{
	    		if (m_isPause)
	    		{
	    	        m_isPause = false;
			        ndkAppPause(0);
	    	    }
	    	}
	    	super.onWindowFocusChanged(hasFocus);
	    }

	    public boolean onTouchEvent(MotionEvent event)
	    {
	    	int nAction = event.getAction();
	    	int nPoint = event.getPointerCount();
	    	int nTouch = 1;
	    	// The action is masked so pointer-index bits do not hide POINTER_DOWN and POINTER_UP.
	    	switch (nAction & MotionEvent.ACTION_MASK)
	    	{
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_MOVE:
	        	nTouch = 1;
	        	break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        	nTouch = 0;
	        	break;
	        default:
	        	break;
	    	}
	    	// only a single pointer counts as a touch
	    	if (nPoint != 1)
	    		nTouch = 0;
	    	
	    	// The position is made relative to glView's top-left corner; the pinch coordinates
	    	// below are passed as the event reports them, without that offset.
	    	ndkTouchEvent(event.getX() - glView.getLeft(), 
	    			 event.getY() - glView.getTop(), nTouch, event.getEventTime());
	    	// With exactly two pointers, both positions are sent with flag 1; otherwise zeros and
	    	// flag 0 tell native code there is no pinch.
	    	if (nPoint == 2)
	    		ndkPinchEvent(event.getX(0), 
	    				 event.getY(0), 
	    				 event.getX(1), 
	    	     		event.getY(1), 1);
	    	else
	    		ndkPinchEvent(0.0f, 
		    				  0.0f, 
		    			      0.0f,
		    			      0.0f, 0);
	    	return true;
	    }

		/**
		 * These gesture callbacks do nothing; all touch input goes through onTouchEvent.
		 */
		public boolean onDown(MotionEvent e) {return false;}
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
		public void onLongPress(MotionEvent e) {		}
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
		public void onShowPress(MotionEvent e) {		}
		public boolean onSingleTapUp(MotionEvent e) {return false;}

		/**
		 * Reads a whole asset into a buffer sized by available(), then passes the bytes and the
		 * count actually read to ndkFileRead2. On an IOException nothing is passed on and the
		 * error is dropped.
		 */
		void FileRead(String strFile)
		{
			AssetManager as=getResources().getAssets();
	    	int size,inByte;
			try {
				InputStream is=as.open(strFile);
		    	size = is.available();
		    	byte buffer[]=new byte[size];
		    	inByte=is.read(buffer);
		    	ndkFileRead2(strFile,buffer,inByte);
		    	is.close();
		    } 
		    catch (IOException e) {}
		
		}	    	
}
