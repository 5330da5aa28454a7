/*
 * Shows a RythmView full-screen with no title bar and keeps the screen on; on destroy it releases
 * the play session's SoundPool and stops the view's timer.
 */
package com.pelritor.rythmgame;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class RythmnamuActivity extends Activity {
	RythmView rv;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 게임 화면 생성
		rv = new RythmView(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		setContentView(rv);
    }
    @Override
    public void onDestroy(){ // 종료 이벤트
    	Log.v("close", "destroy all objs, sounds, etc");
    	
    	// After release the pool cannot play; stopping the timer ends the tick chain once any
    	// pending message has run.
    	rv.c_play.sp.release();
    	rv.stopTimer();
    	
    	super.onDestroy();
    }
}
