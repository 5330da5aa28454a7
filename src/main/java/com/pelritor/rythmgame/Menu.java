/*
 * Drives the title screens as a state machine on game_mode. The proc_* methods advance the logic
 * for the current mode, and draw dispatches on the same field to the matching draw_* method. The
 * intro shows two logos in turn. The menu and song list load their bitmaps on background threads
 * that set loading and percent for the progress bar, and the list step scans the songs folder with
 * BMS. Touch handlers record positions: proc_list turns them into scrolling and mouseUp turns them
 * into a song choice that switches to play mode.
 */
package com.pelritor.rythmgame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Menu {
	public static final int GAMEMODE_PRE = 0;
	public static final int GAMEMODE_MENU = 1;
	public static final int GAMEMODE_LIST = 2;
	public static final int GAMEMODE_PLAY = 3;
	
	Play _p_obj;
	
	/**
	 * Set by the loader threads; while it is true, draw paints the progress bar over the screen,
	 * scaled by percent (0-100).
	 */
	boolean loading = false;
	int percent;
	View _parent;
	
	int game_mode;
	
	boolean pp_init = false;
	Bitmap pp_l1, pp_l2, pp_bit;
	Rect pp_r;
	long startTime;
	long nowTime;
	Calendar gameDate;
	int pp_alpha;
	
	Bitmap pm_bg, pm_logo;
	ArrayList<Bitmap> pm_menu = new ArrayList<Bitmap>();
	ArrayList<Bitmap> pm_menu_hover = new ArrayList<Bitmap>();
	boolean pm_init = false;
	boolean pm_loading = false;

	Bitmap pl_bg, pl_bar;
	boolean pl_init = false;
	boolean pl_loading = false;
	ArrayList<String> pl_filepath = new ArrayList<String>();
	ArrayList<String> pl_title = new ArrayList<String>();
	ArrayList<String> pl_artist = new ArrayList<String>();
	ArrayList<Integer> pl_level = new ArrayList<Integer>();
	int pl_list_top;
	
	Paint dl_p;
	Paint dp_p;
	
	String song_path;
	
	int ox, oy, nx, ny; //Mouse Position
	boolean pressing = false;
	boolean moving = false;
	
	Menu(View v, Play p) {
		_parent = v;
		_p_obj = p;
	}
	public void init() {
		//preload 초기화 필요 시 사용...
	}
	public void draw(Canvas c) {
		switch( game_mode ) {
		case GAMEMODE_PRE:
			draw_pre(c);
			break;
		case GAMEMODE_MENU:
			draw_menu(c);
			break;
		case GAMEMODE_LIST:
			draw_list(c);
		}
		if( loading ) draw_loading(c);
	}
	public void draw_pre(Canvas c) {
		// dp_p and pp_bit are created in proc_pre, so proc_pre has to run before the first draw in
		// this mode.
		dp_p.setAlpha(pp_alpha);
		c.drawBitmap(pp_bit, null, pp_r, dp_p);
	}
	public void draw_menu(Canvas c) {
		if( pm_init ) {
			c.drawBitmap(pm_bg, null, new Rect(0,0,800,480), null);
			c.drawBitmap(pm_logo, 400, 60, null);
			c.drawBitmap(pm_menu.get(0), 560, 240, null);
			c.drawBitmap(pm_menu.get(1), 560, 320, null);
			c.drawBitmap(pm_menu.get(2), 560, 400, null);
		}
	}
	public void draw_list(Canvas c) {
		if( pl_init ) {
			c.drawBitmap(pl_bg, null, new Rect(0,0,800,480), null);
			//list
			int p = pl_list_top+200;
			for( int i=0; i<pl_filepath.size(); i++ ) {
				c.save();
				// Each row sits 100 px below the previous one and shifts left by half that amount.
				// With pl_list_top 0 the rows start at (450,200), (400,300) and (350,400); mouseUp
				// repeats this layout for hit testing.
				c.translate(550-p/2, p);
				c.drawBitmap(pl_bar, 0, 0, null);
				dl_p = new Paint();
				dl_p.setColor(Color.WHITE);
				dl_p.setTextSize(25);
				c.drawText(pl_title.get(i), 16, 42, dl_p);
				p += 100;
				c.restore();
			}
		}
	}
	public void draw_loading(Canvas c) {
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		c.drawRect(new Rect(0,0,800,480), p);
		p.setColor(Color.WHITE);
		// The bar is 5 px tall along the bottom edge; percent 75 gives a width of 600.
		c.drawRect(new Rect(0,475,800*percent/100,480), p);
	}
	public void setStartTime() {
		startTime = Calendar.getInstance(Locale.KOREAN).getTimeInMillis();
	}
	/**
	 * Only refresh=true reads the clock; the int overload reuses the cached nowTime, so several
	 * reads within one step agree.
	 */
	public long getElapsedTime(boolean refresh) {
		if( refresh ) nowTime = Calendar.getInstance(Locale.KOREAN).getTimeInMillis();
		return nowTime-startTime;
	}
	public int getElapsedTime() {
		return (int)getElapsedTime(false);
	}
	public void proc_pre() {
		if( !pp_init ) {
			dp_p = new Paint();
			pp_l1 = BitmapFactory.decodeResource(_parent.getResources(), R.drawable.copy1);
			pp_l2 = BitmapFactory.decodeResource(_parent.getResources(), R.drawable.copy2);
			setStartTime();
			pp_init = true;
		}
		getElapsedTime(true); //refresh
		// Two logos of 3000 ms each: after 6000 ms the intro ends and the menu mode begins.
		if( getElapsedTime()/3000 >= 2 ) {
			//end
			game_mode = GAMEMODE_MENU;
		} else {
			// t is the position inside the current logo's 3000 ms slot. The first and last 500 ms
			// fade, so t=250 gives alpha 127 and t=2750 gives 255*250/500 = 127.
			int t = getElapsedTime()%3000;
			switch( getElapsedTime()/3000 ) {
			case 0:
				//draw logo1
				pp_bit = pp_l1;
				break;
			case 1:
				//draw logo2
				pp_bit = pp_l2;
				break;
			}
			//fade in
			if( t < 500 )
				pp_alpha = 255*t/500;
			//fade out
			else if( t > 2500 )
				pp_alpha = 255*(3000-t)/500;
			//no fade
			else
				pp_alpha = 255;
			pp_r = new Rect(0,0,800,480);
		}
	}
	public void proc_menu() {
		if( !pm_init && !pm_loading ) {
			pm_loading = true;
			new Thread(new Runnable() {
				public void run() {
					loading = true;
					percent = 0;
					// pm_init is set last, so draw_menu only touches these bitmaps once all three
					// menu images have been added.
					pm_bg = BitmapFactory.decodeFile("/sdcard/.kuna/RythmNamu/Skins/Menu/bg.png");
					pm_logo = BitmapFactory.decodeFile("/sdcard/.kuna/RythmNamu/Skins/Menu/logo.png");
					pm_menu.add(BitmapFactory.decodeFile("/sdcard/.kuna/RythmNamu/Skins/Menu/menu1.png"));
					pm_menu.add(BitmapFactory.decodeFile("/sdcard/.kuna/RythmNamu/Skins/Menu/menu2.png"));
					pm_menu.add(BitmapFactory.decodeFile("/sdcard/.kuna/RythmNamu/Skins/Menu/menu3.png"));
					loading = false;
					percent = 100;
					pm_init = true;
				}
			}).start();
		}
	}
	public void proc_list() {
		if( !pl_init ) {
			if( !pl_loading ) {
				pl_loading = true;
				new Thread(new Runnable() {
					public void run() {
						loading = true;
						percent = 0;
						pl_bg = BitmapFactory.decodeFile("/sdcard/.kuna/RythmNamu/Skins/Select/bg.png");
						pl_bar = BitmapFactory.decodeFile("/sdcard/.kuna/RythmNamu/Skins/Select/bar.png");
						final String pstr = "/sdcard/.kuna/RythmNamu/Songs";
						//bms 파일 검색
						File sdDir = new File(pstr);
						File[] subDirs = sdDir.listFiles();
						BMS _b = new BMS();
						_b.init();
						if( subDirs != null ) {
							// Progress counts top-level entries, so with 4 entries percent reads
							// 75 after the third.
							int cnt = subDirs.length;
							int nc = 0;
							for( File item : subDirs ) {
								if( item.isDirectory() ) {
									File[] bmsFiles = item.listFiles(new FilenameFilter() {
										@Override
										public boolean accept(File dir, String filename) {
											if( filename.endsWith(".bms") || filename.endsWith(".bme") )
												return true;
											return false;
										}
									});
									for( File file : bmsFiles ) {
										_b.readFile(file.getPath());
										Log.v("readbms", String.format("Key:%d, DP:%d", _b.bms_keynum, _b.bms_DP?1:0));
										// Only charts whose highest channel digit is 8 or more and
										// that use no channel above 20 are listed.
										if( _b.bms_keynum >= 8 && !_b.bms_DP ) {
											pl_filepath.add(file.getPath());
											pl_title.add(_b.getValue("#TITLE"));
											pl_artist.add(_b.getValue("#ARTIST"));
											pl_level.add(_b.getValueInt("#PLAYLEVEL"));
										}
										// Clears the header lists and key counters so the next
										// file's values start fresh.
										_b.reset();
									}
								}
								nc++;
								percent = nc*100/cnt;
							}
						}
						loading = false;
						percent = 100;
						pl_init = true;
					}
				}).start();
			}
		} else {
			//scroll list
			if( moving ) {
				// Adds the vertical travel since the last step, and resetPos makes the next step
				// count only new movement.
				pl_list_top += getDifferenceY();
				resetPos();
			}
		}
	}
	
	//이벤트 시작
	public void mouseDown(int x, int y) {
		ox = x;
		oy = y;
		pressing = true;
	}
	public void mouseMove(int x, int y) {
		nx = x;
		ny = y;
		moving = true;
	}
	public void mouseUp(int x, int y) {
		pressing = false;
		moving = false;
		if( game_mode == GAMEMODE_LIST && pl_init ) {
			//해당 곡 선택 처리
			int _x;
			int p = pl_list_top+200;
			for( int i=0; i<pl_filepath.size(); i++ ) {
				_x = 550-p/2;
				// A hit needs x right of the row's left edge and y within the 60 px below its top.
				// The loop does not stop at a match, so the last matching row sets song_path.
				if( x > _x && y > p && y < p+60 ) {	//selected
					Log.v("sel filepath", pl_filepath.get(i));
					_p_obj.init(pl_filepath.get(i));
					song_path = pl_filepath.get(i);
					game_mode = GAMEMODE_PLAY;
				}
				p += 100;
			}
		}
	}
	//이벤트 끝
	
	//인터페이스 시작
	public int getDifferenceX() {
		return nx-ox;
	}
	public int getDifferenceY() {
		return ny-oy;
	}
	public void resetPos() {
		ox = nx;
		oy = ny;
	}
	//인터페이스 끝
}
