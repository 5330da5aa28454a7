/*
 * Runs one play session of a BMS chart on an 800×480 canvas. init loads the chart and its images
 * and sounds on a background thread. After that, proc runs on each timer tick: it turns fresh
 * touches into judgements, marks missed notes, fires background sounds and images, and asks the
 * view to redraw. The loading flag, the start time and the per-channel arrays are shared between
 * the loader thread, proc, touchEvent and draw. Key channels 11–18 map onto a 4×2 grid of buttons,
 * which note_pressed and note_cache number 1–8.
 */
package com.pelritor.rythmgame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Play {
	
	// 판정 상수
	int JUDGE_GREAT = 3;
	/**
	 * Together with JUDGE_GREAT above, these are the values that draw labels GREAT (3), BAD (2)
	 * and POOR (1); 0 draws an empty label.
	 */
	int JUDGE_GOOD = 2;
	int JUDGE_POOR = 1;
	
	// 플레이 버튼 여백 상수
	int scr_margin = 10;
	/**
	 * Both margins feed the button grid: each button is (800-20-50)/4 = 182 px wide and
	 * (480-20-30)/2 = 215 px tall, so the top-left button spans x 20–202 and y 20–235.
	 */
	int note_margin = 10;
	
	/* 기본 변수 */
	Calendar gameDate;
	long startTime;
	long nowTime;
	/* 게임 버튼 변수 (11~18) */
	int[] note_judge;
	/**
	 * Per channel, the index of the next note or event not yet handled; proc_press, proc_time and
	 * the BGM/BG steps advance it. note_judge holds the latest judgement per key channel, and both
	 * arrays are indexed by channel number.
	 */
	int[] note_judge_index;
	boolean[] note_pressed;
	/**
	 * note_pressed is the grid state from the latest touch event (indices 1–8); note_cache is its
	 * copy from the previous proc, used to detect new presses.
	 */
	boolean[] note_cache;
	/* BMP, WAV 데이터 */
	ArrayList<Bitmap> bms_bg = new ArrayList<Bitmap>();
	/**
	 * Parallel lists: bms_bg_str[i] is the id after #BMP and bms_bg[i] its bitmap; the sound lists
	 * likewise pair an id after #WAV with a SoundPool sound id.
	 */
	ArrayList<String> bms_bg_str = new ArrayList<String>();
	ArrayList<Integer> bms_sound = new ArrayList<Integer>();
	ArrayList<String> bms_sound_str = new ArrayList<String>();
	/**
	 * Allows up to 255 simultaneous streams on the music stream; the activity releases it on
	 * destroy.
	 */
	SoundPool sp = new SoundPool(255, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Sounds of the current chart that SoundPool has finished loading; guarded by this Play.
	 */
	int sound_loaded = 0;
	/* etc */
	boolean loading = true;
	/**
	 * Written by the loader thread and read by draw and proc on the UI thread.
	 */
	int loading_perc = 0;
	
	/* bms 파일 데이터 */
	View _parent;
	BMS _bms;
	
	/**
	 * Creates and initialises its own BMS; the note arrays are sized to hold channel numbers up to
	 * 29 and grid indices up to 9.
	 */
	Play(View parent, BMS bms) {
		_parent = parent;
		_bms = new BMS();
		_bms.init();
		
		note_judge = new int[30];
		note_judge_index = new int[30];
		note_pressed = new boolean[10];
		note_cache = new boolean[10];
	}
	
	public void init(final String path){ // Play 파일 초기화
		// reset runs on the calling thread, so the loading screen shows and proc does nothing
		// until the worker clears the flag.
		reset();
		final Play _play = this;
		
		// 스레드 실행
		(new Thread(new Runnable() {
			@Override
			public void run() {
				_play.loading = true;
				_play.loading_perc = 0;
				// The chart is read before any resource lookup, since the #BMP and #WAV names come
				// from its info lists.
				_play._bms.reset();
				_play._bms.readFile(path);
				// Counts each finished load, so the start below waits for every queued sound.
				synchronized(_play) { _play.sound_loaded = 0; }
				sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						synchronized(_play) { _play.sound_loaded++; _play.notifyAll(); }
					}
				});
				int _wait = 0;
				
				String _s;
				String _s_cmd;
				String _s_path;
				
				/* 현재 bms파일 폴더 경로 */
				String folderpath = "";
				int _l=0;
				// Finds the last '/' by searching from just after the previous hit; for
				// "/sdcard/bms/song.bms" it stops at index 11, giving folderpath "/sdcard/bms/".
				// With no '/' after index 0, _l stays 0 and only the first character is kept.
				while(true){
					int l = path.indexOf("/", _l+1);
					
					if(l<0) break;
					_l = l;
				}
				
				// 현재 파일명 길이 빼고 자름
				folderpath = path.substring(0, _l+1);
				Log.v("load", folderpath);
				
				int _cnt = _bms.bms_info_name.size();
				// BMP, WAV 로딩
				for(int i=0; i<_cnt; i++){
					_s = _bms.bms_info_name.get(i);
					
					/* 이미지 불러오기 */
					if(_s.indexOf("#BMP")>=0){
						// Any name containing #BMP qualifies; for "#BMP01" the id kept is "01",
						// and the file value is resolved against the chart's folder. decodeFile
						// yields null if the image cannot be decoded.
						_s_cmd = _s.substring(4);
						_s_path = folderpath + _bms.bms_info_value.get(i);
						
						bms_bg_str.add(_s_cmd);
						bms_bg.add(BitmapFactory.decodeFile(_s_path));
					}
					/* 사운드 불러오기 */
					if(_s.indexOf("#WAV")>=0){
						_s_cmd = _s.substring(4);
						_s_path = folderpath + _bms.bms_info_value.get(i);
						bms_sound_str.add(_s_cmd);
						// load returns the SoundPool id that runWAV later passes to play.
						bms_sound.add(sp.load(_s_path, 1));
						// A load that fails at once returns 0 and never completes.
						if( bms_sound.get(bms_sound.size()-1) != 0 ) _wait++;
					}
					
					// Progress after each entry; with 4 entries it reads 0, 25, 50, 75, so the bar
					// never shows full before loading ends. An empty list skips the loop and the
					// division.
					loading_perc = i*100/_cnt;
				}
				

				// Waits until SoundPool has loaded every queued sound; the start time is then set
				// before loading is cleared, so elapsed time counts from the end of loading.
				synchronized(_play) {
					while( _play.sound_loaded < _wait )
						try { _play.wait(); } catch(InterruptedException e) { break; }
				}
				_play.setStartTime();
				_play.loading = false;
				
				return;
			}
		})).start();
	}
	
	public void reset(){ // Play 리셋
		loading = true;
		loading_perc = 0;
	}
	
	// 플레이 그림 생성
	public void draw(Canvas canvas){
		// 로딩 중 화면
		if(loading){
			// Black screen with a 5 px progress bar along the bottom, 800*loading_perc/100 wide,
			// e.g. 400 px at 50%.
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			canvas.drawRect(new Rect(0,0,800,480), paint);
			
			paint.setColor(Color.WHITE);
			canvas.drawRect(new Rect(0,475,800*loading_perc/100, 480), paint);
			
			return;
		}
		
		Paint paint = new Paint();
		/* SCREEN BITMAP 배경 */
		paint.setColor(Color.BLACK);
		canvas.drawRect(
				new Rect(0,0,800,480), paint);
		
		/* 현재 BG 그림 */
		if(nowBMP != null){
			Paint bp = new Paint();
			// Alpha 100 of 255 dims the current background image under the grid.
			bp.setAlpha(100);
			canvas.drawBitmap(nowBMP, null, new Rect(0,0,800,480), bp);
		}
		
		/* 게임 버튼 */
		paint.setColor(0x33FFFFFF);
		canvas.drawRect(new Rect(10,10,790,470), paint);
		int nowBeat = 0; // beat 표현
		// Uses the time cached by the last proc and does not read the clock.
		int time = getElapsedTime();
		
		for(int y=1; y<=2; y++){
			for(int x=1; x<=4; x++){
				paint.reset();
				
				/* 게임 버튼 */
				paint.setColor(0x66000000);
				
				/* 다음 노트가 가까우면 노란색, 지난 노트 직후면 보라색 */
				int nt = _bms.getNextTime((y-1)*4+x+10, time);
				int pt = _bms.getPrevTime((y-1)*4+x+10, time);
				// The yellow highlight strengthens as a note nears: a is half the ms left, capped
				// at 150, and alpha is 150 - a, so 100 ms before a note gives alpha 100. setAlpha
				// overrides the 0x66 alpha in the colour.
				if(nt-time < 300){
					paint.setColor(0x66FFFF00);
					int a = (int)((nt-time) * 0.5f);
					if(a>150) a=150;
					paint.setAlpha(150-a);
				}
				else if(time-pt < 200){
					// The purple flash after the previous note fades over 200 ms: 100 ms after it
					// gives a = 75 and alpha 75.
					paint.setColor(0x66FF00FF);
					int a = (int)((time-pt) * 0.75f);
					if(a>150) a=150;
					paint.setAlpha(150-a);
				}
				
				// Button rectangle for grid cell (x, y); touchEvent repeats the same formula for
				// hit testing, so both must change together.
				canvas.drawRect(new Rect(
						scr_margin+note_margin +
						 ((800-scr_margin*2-note_margin*(5))/4)*(x-1) + note_margin*(x-1),
						scr_margin+note_margin +
						 ((480-scr_margin*2-note_margin*(3))/2)*(y-1) + note_margin*(y-1),
						scr_margin+note_margin +
						 ((800-scr_margin*2-note_margin*(5))/4)*x + note_margin*(x-1),
						scr_margin+note_margin +
						 ((480-scr_margin*2-note_margin*(3))/2)*y + note_margin*(y-1)
						),paint);
				/* 키 눌렸을 때 표시 */
				if(note_pressed[(y-1)*4+x]){
					// Inset by 5 px so the 10 px stroke stays inside the button.
					paint.reset();
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(0xCCFFFF00);
					paint.setStrokeWidth(10);
					canvas.drawRect(new Rect(
						(scr_margin+note_margin +  // 왼쪽
						 ((800-scr_margin*2-note_margin*(5))/4)*(x-1) + note_margin*(x-1))+5,
						(scr_margin+note_margin +  // 위쪽
						 ((480-scr_margin*2-note_margin*(3))/2)*(y-1) + note_margin*(y-1))+5,
						(scr_margin+note_margin +  // 오른쪽
						 ((800-scr_margin*2-note_margin*(5))/4)*x + note_margin*(x-1))-5,
						(scr_margin+note_margin +  // 아래쪽
						 ((480-scr_margin*2-note_margin*(3))/2)*y + note_margin*(y-1))-5
						),paint);
				}
				
				/* JUDGE 표시 */
				paint.reset();
				paint.setTextSize(20);
				String judgeText = "";
				// 판정 텍스트
				switch(note_judge[(y-1)*4+x+10]){
				case 1:
					judgeText = "POOR";
					paint.setColor(0xCCFF9999);
					break;
				case 2:
					judgeText = "BAD";
					paint.setColor(0xCCFFFF99);
					break;
				case 3:
					judgeText = "GREAT";
					paint.setColor(0xCC9999FF);
					break;
				}
				// Labels sit at a fixed point per cell, 200 px apart horizontally and 240 px
				// vertically, e.g. (100, 120) for the top-left cell.
				canvas.drawText(judgeText, x*200-100, y*240-120, paint);
					
				
			}
		}
		paint.setColor(Color.BLACK);
		
		/* DEBUG 정보 띄우기 */
		Paint fp = new Paint();
		fp.setColor(Color.WHITE);
		fp.setTextSize(18);
		canvas.drawText(String.format("time:%d", time), 30, 50, fp);
		canvas.drawText(String.format("beat:%d", nowBeat), 30, 60, fp);
	}
	public void touchEvent(MotionEvent event) { // 모션 이벤트 알림
		// Ignored during loading. Every button is cleared first, then set again for each pointer
		// inside it. On ACTION_UP nothing is set, so all buttons read as released; on
		// ACTION_POINTER_UP only the lifted pointer is left out.
		if(loading) return;
		
		int x = 0;
		int y = 0;
		
		/* 버튼 입력 초기화 */
		for(y=1; y<=2; y++){
			for(x=1; x<=4; x++){
				note_pressed[(y-1)*4+x] = false;
			}
		}
		
		for(int i=0; i<event.getPointerCount(); i++){
			float px = event.getX(i);
			float py = event.getY(i);
			// ACTION_MOVE 또는 ACTION_DOWN (멀티터치 : ACTION_POINTER_DOWN)
			if((event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_MOVE
					|| (event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_DOWN
					|| (event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_POINTER_DOWN
					|| ((event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_POINTER_UP
						&& i != event.getActionIndex())){
				for(y=1; y<=2; y++){
					for(x=1; x<=4; x++){
						// NOTE BTN 너비
						if(scr_margin+note_margin +  // 왼쪽
								 ((800-scr_margin*2-note_margin*(5))/4)*(x-1) + note_margin*(x-1) <= px
						&& (scr_margin+note_margin +  // 위쪽
								 ((480-scr_margin*2-note_margin*(3))/2)*(y-1) + note_margin*(y-1) <= py)
						&& (scr_margin+note_margin +  // 오른쪽
								 ((800-scr_margin*2-note_margin*(5))/4)*x + note_margin*(x-1) >= px)
						&& (scr_margin+note_margin +  // 아래쪽
								 ((480-scr_margin*2-note_margin*(3))/2)*y + note_margin*(y-1) >= py)
								) note_pressed[(y-1)*4+x] = true;
					}
				}
			}
		}
	}
	
	
	/* 기본 프로세스 */
	public void proc(){ // Play 알림
		if(loading){
			_parent.invalidate();
			return;
		}
		
		// 프로세스
		getElapsedTime(true);
		int t = getElapsedTime();
		
		/* 버튼 눌림 */
		for(int y=1; y<=2; y++){
			for(int x=1; x<=4; x++){
				// Only a button that was released on the previous tick and is pressed now counts,
				// so holding a button triggers one judgement.
				if(!note_cache[(y-1)*4+x] && note_pressed[(y-1)*4+x]){
					// x,y 처리
					proc_press((y-1)*4+x+10, t);
				}
			}
		}
		
		
		/* 게임 시간 */
		proc_time(t);
		
		/* 키 누름 예약 */
		note_cache = note_pressed.clone();
		
		_parent.invalidate();
	}
	/**
	 * Plays the keysound of the next unjudged note for this key whatever the timing, then judges
	 * only if that note is at most 300 ms ahead. For a note at 5000, a press at 4920 gives d = 80
	 * (GREAT) and one at 5150 gives d = 150 (GOOD); either advances the index. A press 300 ms or
	 * more late leaves the note for proc_time to mark POOR.
	 */
	public void proc_press(int key, int militime){
		int n = note_judge_index[key];
		
		Log.v("press", String.format("key:%d, index:%d", key, n));
		for(int i=0; i<100; i++){
			Log.v("debug", String.format("%d", _bms.note_time[key][i]));
		}
		
		
		/* 음악 플레이 */
		runWAV(_bms.note_data[key][n]);
		if(_bms.note_time[key][n] - militime <= 300){
			
			int d = Math.abs(_bms.note_time[key][n] - militime);
			
			if(d < 100){
				note_judge[key] = JUDGE_GREAT;
				note_judge_index[key]++;
			}else if(d < 300){
				note_judge[key] = JUDGE_GOOD;
				note_judge_index[key]++;
			}
			
		}
		
	}
	public void proc_time(int militime){ // 게임 시간 프로세스
		int n;
		/* 게임 노트 */
		
		// 놓친 노트 POOR 처리
		for(int i=11; i<=18; i++){
			// Every note more than 300 ms past is marked POOR and skipped, up to note_index[i]; at
			// time 5400 a note at 5000 qualifies. Several missed notes show as a single POOR.
			n = note_judge_index[i];
			
			while(militime-300 > _bms.note_time[i][n] && n < _bms.note_index[i]){
				note_judge[i] = JUDGE_POOR;
				n++;
			}
			note_judge_index[i] = n;
		}
		
		/* BGM (#01) */
		n = note_judge_index[1];
		// At most one BGM event fires per call, so events with the same time play on consecutive
		// ticks.
		if(militime > _bms.note_time[1][n] && n < _bms.note_index[1]){
			runWAV(_bms.note_data[1][n]);
			n++;
		}
		note_judge_index[1] = n;
		
		
		/* BG 그림 (#04) */
		n = note_judge_index[4];
		// Channels 4 and 6 both switch the shown background image through runBMP, each one event
		// per call.
		if(militime > _bms.note_time[4][n] && n < _bms.note_index[4]){
			runBMP(_bms.note_data[4][n]);
			n++;
		}
		note_judge_index[4] = n;
		
		/* BG 그림 (#06) */
		n = note_judge_index[6];
		if(militime > _bms.note_time[6][n] && n < _bms.note_index[6]){
			runBMP(_bms.note_data[6][n]);
			n++;
		}
		note_judge_index[6] = n;
	}
	Bitmap nowBMP;
	public void runBMP(String code){ // BMP 그림 출력
		// Linear search over ids: if an id appears twice, the later bitmap wins, and an unknown id
		// leaves the current image.
		for(int i=0; i<bms_bg_str.size(); i++){
			if(bms_bg_str.get(i).equals(code)){
				nowBMP = bms_bg.get(i);
			}
		}
		
	}
	public void runWAV(String code){ // WAV 사운드 출력
		// Plays every sound whose id matches, at full volume on both sides, priority 0, no loop,
		// normal rate.
		for(int i=0; i<bms_sound_str.size(); i++){
			if(bms_sound_str.get(i).equals(code)){
				sp.play(bms_sound.get(i), 1, 1, 0, 0, 1f);
				Log.v("sound", "code");
			}
		}
	}
	
	
	/* 시간 관련 작업 */
	public void setStartTime(){
		// Play 밀리타임 설정
		startTime = Calendar.getInstance(Locale.KOREAN).getTimeInMillis();
	}
	/**
	 * With refresh set it reads the clock first; otherwise it returns elapsed ms from the cached
	 * nowTime. getTimeInMillis is epoch milliseconds whatever the locale.
	 */
	public long getElapsedTime(boolean refresh){
		if(refresh){
			nowTime = Calendar.getInstance(Locale.KOREAN).getTimeInMillis();
		}
		return nowTime-startTime;
	}
	public int getElapsedTime(){
		// Narrowed to int, which holds about 24 days of elapsed milliseconds.
		return (int)getElapsedTime(false);
	}
	
}
