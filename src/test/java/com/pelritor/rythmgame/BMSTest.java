/*
 * The chart rules that the song list and play rest on: headers, note times, lookups and key
 * counting.
 */
package com.pelritor.rythmgame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class BMSTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	BMS read(String... lines) throws Exception {
		File f = dir.newFile();
		Files.write(f.toPath(), String.join("\n", lines).getBytes());
		BMS b = new BMS();
		b.init();
		b.readFile(f.getPath());
		return b;
	}

	@Test
	public void headersUntilMainDataField() throws Exception {
		BMS b = read("#TITLE A Song", "#PLAYLEVEL x", "#BPM 120", "*--- MAIN DATA FIELD", "#00211:01");
		assertEquals("A Song", b.getValue("#TITLE"));
		assertEquals(120, b.getValueInt("#BPM"));
		assertEquals(-1, b.getValueInt("#PLAYLEVEL"));
		assertEquals(-1, b.getValueInt("#GENRE"));
		assertEquals("", b.getValue("#GENRE"));
		assertEquals(1, b.note_index[11]);
	}

	@Test
	public void noteTimesFromMeasureSlotsAndBpm() throws Exception {
		// a control line in the data is passed over; the notes after it are still read
		BMS b = read("#BPM 120", "*--- MAIN DATA FIELD", "#00211:00010002", "#RANDOM 2", "#00301:0100");
		assertEquals(2, b.note_index[11]);
		assertEquals(4500, b.note_time[11][0]);
		assertEquals("02", b.note_data[11][1]);
		assertEquals(5500, b.note_time[11][1]);
		assertEquals(1, b.note_index[1]);
		assertEquals(6000, b.note_time[1][0]);
		// next is strictly after the time, previous at or before it; past the ends they give
		// 9999999 and -1
		assertEquals(5500, b.getNextTime(11, 4500));
		assertEquals(9999999, b.getNextTime(11, 5500));
		assertEquals(4500, b.getPrevTime(11, 4500));
		assertEquals(-1, b.getPrevTime(11, 4499));
		// a decimal tempo is kept; a missing one counts as 130
		assertEquals(4266, read("#BPM 112.5", "*--- MAIN DATA FIELD", "#00211:01").note_time[11][0], 1);
		assertEquals(3692, read("*--- MAIN DATA FIELD", "#00211:01").note_time[11][0], 1);
	}

	@Test
	public void keyCountAndDoublePlay() throws Exception {
		BMS b = read("#BPM 120", "*--- MAIN DATA FIELD", "#00101:09", "#00111:01", "#00115:01");
		assertEquals(5, b.bms_keynum);
		assertFalse(b.bms_DP);
		b = read("#BPM 120", "*--- MAIN DATA FIELD", "#00118:01", "#00121:01", "#00131:01");
		assertEquals(8, b.bms_keynum);
		assertTrue(b.bms_DP);
		assertEquals(1, b.note_index[21]);
		b.reset();
		assertEquals(0, b.bms_keynum);
		assertFalse(b.bms_DP);
		assertEquals(-1, b.getValueInt("#BPM"));
	}
}
