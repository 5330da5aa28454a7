/*
 * Parses a BMS chart text file into header name/value pairs and per-channel note lists with times
 * in milliseconds, then answers lookups on them. readFile reads header lines until one contains
 * "MAIN DATA FIELD". After that it decodes each measure line into measure_data, note_data and
 * note_time, and counts the notes per channel in note_index. getValue and getValueInt search the
 * header lists, while getNextTime and getPrevTime search one channel's note times.
 */
package com.pelritor.rythmgame;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class BMS {
	boolean inited = false;
	ArrayList<String> bms_info_name = new ArrayList<String>();
	ArrayList<String> bms_info_value = new ArrayList<String>();
	String measure_data[][];
	String note_data[][];
	int note_time[][];
	int note_index[];
	int bms_keynum = 0;
	boolean bms_DP = false;
	public boolean init(boolean forceinit) {
		if( forceinit || !inited ) {
			measure_data = new String[30][10000];
			note_time = new int[30][10000];
			note_data = new String[30][10000];
			note_index = new int[30];
			return true;
		}
		return false;
	}
	public boolean init() {
		return init(false);
	}
	public void reset() {
		bms_info_name.clear();
		bms_info_value.clear();
		bms_keynum = 0;
		bms_DP = false;
	}
	public void readFile(String path) {
		// Any exception while reading is caught below and ends the read at that line, keeping
		// whatever was stored before it; the reader is closed either way.
		if( !inited ) init();
		try( BufferedReader br = new BufferedReader(new FileReader(path)) ) {
			String buf;
			boolean mainData = false;
			while( true ) {
				buf = br.readLine();
				if( buf == null ) break;
				if( mainData ) {
					if( buf.length() < 7 ) continue;
					String _num = buf.substring(1, 4);
					String _key = buf.substring(4, 6);
					if( !_num.matches("[0-9]+") || !_key.matches("[0-9]+") ) continue;
					int num = Integer.parseInt(_num);
					int key = Integer.parseInt(_key);
					// Keeps the highest last digit among channels 10 and up, so channel 18 gives
					// 8; DP turns on as soon as any channel above 20 appears.
					bms_keynum = (bms_keynum > key%10 || key < 10 ) ? bms_keynum : key%10;
					bms_DP = ( bms_DP || key > 20 );
					if( key >= 30 ) continue; //30 이상은 패스
					// Data lines look like #MMMCC:data, so characters 1-3 are the measure, 4-5 the
					// channel, and everything after position 7 is a run of two-character object
					// codes.
					measure_data[key][num] = buf.substring(7);
					int ni = note_index[key];
					int div = measure_data[key][num].length();
					// A missing #BPM counts as 130, the format's default; decimals are kept.
					String _bpm = getValue("#BPM");
					float spb = 240.0f / (_bpm.length() > 0 ? Float.parseFloat(_bpm) : 130);
					for( int i=0; i<div/2; i++ ) {
						String _s = measure_data[key][num].substring(i*2, i*2+2);
						if( !_s.equals("00") ) {
							note_data[key][ni] = _s;
							// A measure lasts 240/BPM seconds. With #BPM 120, measure 3 and eight
							// data characters (four slots), the pair at i=1 lands at (3*2 +
							// 2/4*1)*1000 = 6500 ms; "00" pairs are skipped.
							note_time[key][ni] = (int)((num*spb + (spb/(div/2))*i)*1000);
							ni++;
						}
					}
					note_index[key] = ni;
				} else {
					if( buf.indexOf("#") >= 0 ) { //Meta-Data
						int _i = buf.indexOf(" ");
						bms_info_name.add(buf.substring(0, _i));
						bms_info_value.add(buf.substring(_i+1));
					}
					if( buf.indexOf("MAIN DATA FIELD") > 0 )
						mainData = true;
				}
			}
		} catch( Throwable e ) {
			Log.v("readFile-error", "err");
		}
	}
	public int getNextTime(int key, int milisec) {
		int n=0;
		while( n < note_index[key] && note_time[key][n] <= milisec ) n++;
		if( n == note_index[key] ) return 9999999;
		return note_time[key][n];
	}
	public int getPrevTime(int key, int milisec) {
		int n=note_index[key]-1;
		while( n >= 0 && note_time[key][n] > milisec ) n--;
		if( n < 0 ) return -1;
		return note_time[key][n];
	}
	public String getValue(String s) {
		for( int i=0; i<bms_info_name.size(); i++ )
			if( bms_info_name.get(i).equals(s) )
				return bms_info_value.get(i);
		// Returns the first matching header, or an empty string when the name is absent.
		return "";
	}
	public int getValueInt(String s) {
		try {
			for( int i=0; i<bms_info_name.size(); i++ )
				if( bms_info_name.get(i).equals(s) )
					return Integer.parseInt(bms_info_value.get(i));
			// -1 covers both a missing header and a value that does not parse as an integer.
			return -1;
		} catch(Exception e) {
			return -1;
		}
	}
}
