/*
 * Full-screen view that hosts the game. It owns the Menu and Play objects and drives them with a
 * Handler message that reposts itself every _timer_tick ms. Each tick calls the step for
 * c_menu.game_mode (0–2 menu stages, 3 play) and then redraws, and onDraw and onTouchEvent
 * dispatch by the same mode.
 */
package com.pelritor.rythmgame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

public class RythmView extends View {
	// 기본 변수
	int scr_margin;
	int note_margin;
	
	/* bms 파일 데이터 */
	BMS m_bms;

	boolean draw_ready = false;
	
	/* 메뉴, 플레이 객체 */
	Menu c_menu;
	Play c_play;
	
	/* 현재 날짜 */
	Calendar gameDate;
	long startTime;
	public RythmView(Context context) {
		super(context);
		
		init();
		
	}
	/**
	 * startTimer needs h from timerInit. The first message is handled only after the current
	 * main-thread work ends, so c_play and c_menu, created below, exist before handleMessage reads
	 * them.
	 */
	public void init(){
		// 여백 설정
		scr_margin = 20;
		note_margin = 10;
		
		// 초기화
		readFile();
		draw_ready = true;
		gameDate = Calendar.getInstance(Locale.KOREAN);
		startTime = gameDate.getTimeInMillis();
		
		// 타이머 설치
		timerInit();
		startTimer(20);
		
		// 플레이 객체 생성
		c_play = new Play(this, m_bms);
		
		
		// 메뉴 객체 생성
		c_menu = new Menu(this, c_play);
		c_menu.init();
	}
	public void readFile(){
		m_bms = new BMS();
		m_bms.init();
	}
	
	@Override
	public void onDraw(Canvas canvas){
		if(c_menu.game_mode == Menu.GAMEMODE_PLAY){
			// 게임 모드
			c_play.draw(canvas);
		}
		else{
			// 메뉴 모드
			c_menu.draw(canvas);
		}
		
		super.onDraw(canvas);
	}
	public void draw_menu(Canvas canvas){
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		
		canvas.drawRect(new Rect(0,0,800,480), paint);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event){
		/* 게임 모드의 경우 */
		if(c_menu.game_mode == Menu.GAMEMODE_MENU)
			c_menu.game_mode = Menu.GAMEMODE_LIST;
		// A touch in the menu has just switched to the song list above; in play mode the grid also
		// gets the raw event.
		if(c_menu.game_mode == Menu.GAMEMODE_PLAY)
			c_play.touchEvent(event);
		
		// getAction is not masked here, so secondary-pointer actions match no case and only the
		// primary pointer reaches the menu; the menu receives events in every mode.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			c_menu.mouseDown((int)event.getX(), (int)event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			c_menu.mouseMove((int)event.getX(), (int)event.getY());
			break;
		case MotionEvent.ACTION_UP:
			c_menu.mouseUp((int)event.getX(), (int)event.getY());
			break;
		}
		
		return true;
	}
	
	

	/* 타이머 구현 */
	boolean _timer = false;
	int _timer_tick = 20;
	Handler h;
	public void timerInit(){ // 타이머 초기화
		h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(c_menu.game_mode){
				case Menu.GAMEMODE_PRE: c_menu.proc_pre(); break;
				case Menu.GAMEMODE_MENU: c_menu.proc_menu(); break;
				case Menu.GAMEMODE_LIST: c_menu.proc_list(); break;
				case Menu.GAMEMODE_PLAY: c_play.proc(); break;
				}
				
				invalidate();
				// Reposting only while _timer is set keeps a single chain; after stopTimer, a
				// pending message still runs once and then the chain ends, unless startTimer
				// drops it first.
				if(_timer) h.sendEmptyMessageDelayed(0, _timer_tick);
			}

		};
	}
	/**
	 * Restarts with the last tick value; the _timer check and dropping a message left pending
	 * by stopTimer prevent a second chain.
	 */
	public void startTimer(){ // 타이머만 시작(TICK 다시지정 안함)
		if(!_timer){
			_timer = true;
			h.removeMessages(0);
			h.sendEmptyMessage(0); //즉시실행
		}
	}
	public void startTimer(int tick){ // 타이머 시작
		if(!_timer){
			// 타이머가 돌고 있지 않을 때만 (1개만 유지가 되도록)
			// 이 때 타이머 인터벌을 입력받는다.
			
			// 일단 타이머를 실행한다. (타이머 인터벌 즉시실행)
			_timer = true; // 타이머 실행 (handleMessage가 다음 메시지를 예약하도록 하는 체크요소)
			_timer_tick = tick;
			h.removeMessages(0); // 멈춘 뒤 남은 메시지는 버린다 (체인 1개 유지)
			h.sendEmptyMessage(0); //즉시실행
			
		}
	}
	public void stopTimer(){ // 타이머 종료
		_timer = false; // 다음 메시지 예약 중단
	}
}
