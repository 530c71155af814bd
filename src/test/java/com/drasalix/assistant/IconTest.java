/*
 * Sets AppSettings.notificationType and BGService.useLargeIconMode, posts the general notification
 * and inspects its small icon. In small mode the icon must name a drawable chosen from the
 * battery, memory or date inputs. In large mode it must be a bitmap whose lit pixels or content
 * follow those inputs. createService fixes the inputs before each test, and resetCalendar undoes
 * the calendar override after it.
 */
package com.drasalix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.GregorianCalendar;

/** The notification's status-bar icon for each AppSettings.notificationType, and the lunar calendar it shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconTest extends AppTestBase {

	@Before
	public void createService() throws Exception {
		setMemory(4L << 30, 3L << 30);
		battery(10);
		Robolectric.buildService(BGService.class).create();
		BGService.setMonitoringEnabledQuiet(false, app); // the monitor thread would set deltaTotalBytes
		set("batteryLevelPercent", 20d);
		set("calendar", new GregorianCalendar(2024, 1, 10, 12, 0));
	}

	@After
	public void resetCalendar() {
		BGService.refreshCalendar();
	}

	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Idling the main looper delivers the broadcast to the registered receivers, so the new
		// level is in place before the next icon is drawn.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Icon icon(int type, boolean large) {
		// Both values are static, so each call replaces whatever the previous call or test left
		// behind.
		AppSettings.notificationType = type;
		BGService.useLargeIconMode = large;
		BGService.showGeneralNotification(app);
		return postedNotification().getSmallIcon();
	}

	private Bitmap bitmap(int type) {
		Icon icon = icon(type, true);
		assertEquals(Icon.TYPE_BITMAP, icon.getType());
		assertEquals(BGService.iconSize, icon.getBitmap().getWidth());
		return icon.getBitmap();
	}

	/** Lit pixels of the icon's lower half (the bar's part), or of the whole icon. */
	private int lit(int type, boolean lowerHalf) {
		Bitmap b = bitmap(type);
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			// Rows start at height / 2, so with an odd height such as 25 the scan begins at row 12
			// and the middle row counts as lower half.
			for (int y = lowerHalf ? b.getHeight() / 2 : 0; y < b.getHeight(); y++) {
				n += Color.alpha(b.getPixel(x, y)) > 0 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void largeLevelIconsFillWithTheLevel() throws Exception {
		int batteryBar = lit(2, true), memory = lit(3, true), batteryPercent = lit(6, true);
		battery(90);
		// Lowering the second memory argument from 3 GiB to 1 GiB must light more of the memory
		// bar, just as raising the battery does for types 2 and 6.
		setMemory(4L << 30, 1L << 30);
		set("batteryLevelPercent", 90d);
		assertTrue(lit(2, true) > batteryBar);
		assertTrue(lit(3, true) > memory);
		assertTrue(lit(6, true) > batteryPercent);
	}

	@Test
	public void largeDateIconsShowTheDay() throws Exception {
		// The first bitmaps are kept so that sameAs can compare them pixel by pixel once the
		// calendar has changed.
		Bitmap date = bitmap(4), lunar = bitmap(5);
		assertTrue(lit(4, false) > 0 && lit(5, false) > 0);
		set("calendar", new GregorianCalendar(2023, 2, 22, 12, 0));
		assertFalse(bitmap(4).sameAs(date));
		assertFalse(bitmap(5).sameAs(lunar));
	}

	@Test
	public void largeTrafficIconOnlyOnceTrafficIsMeasured() throws Exception {
		// Before any traffic is measured, large mode for type 1 falls back to the ic_notify
		// resource. Once deltaTotalBytes is set, bitmap(1) asserts a bitmap of iconSize width.
		assertEquals(R.drawable.ic_notify, icon(1, true).getResId());
		set("deltaTotalBytes", 5000L);
		bitmap(1);
	}

	@Test
	public void smallIconsAreTheDrawablesNamedByTheInput() {
		// bat_white_10 follows the broadcast level of 10, while type 6 gives bat_white_20 from
		// batteryLevelPercent, so the two types read different battery values.
		assertEquals(R.drawable.bat_white_10, icon(2, false).getResId());
		assertEquals(R.drawable.ram_white_25, icon(3, false).getResId());
		assertEquals(R.drawable.date_white_day_10, icon(4, false).getResId());
		// Lunar day 1 agrees with lunarCalendarOnKnownDays for the same Gregorian day.
		assertEquals(R.drawable.cdate_white_day_1, icon(5, false).getResId());
		assertEquals(R.drawable.bat_white_20, icon(6, false).getResId());
	}

	@Test
	public void lunarCalendarOnKnownDays() {
		// GregorianCalendar months are zero-based, and no hour is given here.
		LunarCalendar newYear = new LunarCalendar(new GregorianCalendar(2024, 1, 10));
		assertEquals(1, newYear.getDay());
		assertEquals(1, newYear.getMonth());
		assertFalse(newYear.isLeapMonth());
		assertEquals("甲辰", newYear.getYearLabel());
		assertEquals("正月", newYear.getMonthLabel());
		LunarCalendar leap = new LunarCalendar(new GregorianCalendar(2023, 2, 22));
		assertEquals(1, leap.getDay());
		assertEquals(2, leap.getMonth());
		assertTrue(leap.isLeapMonth());
	}
}
