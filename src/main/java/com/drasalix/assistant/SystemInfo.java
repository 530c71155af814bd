/*
 * Gathers device and app facts for an Android app and formats them for display: OS version and
 * manufacturer checks; storage, memory, battery, CPU and network readings; package, permission and
 * signature lookups; plus dialog and text helpers. Everything is static. The state that methods
 * write and later reuse is the PackageManager and PowerManager cached from the first context that
 * reaches them, the /proc/stat handle and previous counter sample that getCpuUsage carries between
 * calls, and the lazily built sizeUnits table. Storage totals take roots from
 * getExternalStorageDirs or getStoragePaths, narrow them with filterStoragePaths, then measure
 * each root with StatFs. Several methods run external commands and split their output on spaces;
 * updateMonitorState combines readProcessInfo with getUptimeSeconds and records the outcome in
 * AppSettings.
 */
package com.drasalix.assistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.drasalix.assistant.security.SignatureVerifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.acra.ACRA;

public class SystemInfo {

	public static boolean enabled = true;
	/**
	 * Shared formatter instances; DecimalFormat is not thread-safe, so callers on different
	 * threads should not use the same instance at once.
	 */
	public static DecimalFormat integerFormat = new DecimalFormat("#");
	public static DecimalFormat decimalFormat = new DecimalFormat("#.#");
	/**
	 * Precompiled splitter that getStoragePaths uses to take the last folder of the external
	 * storage path.
	 */
	private static final Pattern slashPattern = Pattern.compile("/");
	public static final String[] placeholders = {"","","","","","","","",""};
	public static final String[] blankLabels = {"","","1","","0 ","","","","5"};
	/**
	 * Last /proc/stat counter sample kept by getCpuUsage; -1 in prevUser means no sample exists
	 * yet, so the next call reads its own baseline first.
	 */
	private static long prevUser = -1;
	private static long prevNice = -1;
	private static long prevSystem = -1;
	private static long prevIdle = -1;
	private static long prevIoWait = -1;
	private static long prevIrq = -1;
	private static long prevSoftIrq = -1;
	/**
	 * Filled from the first Context passed to findPackage and reused afterwards, even when later
	 * calls pass other contexts.
	 */
	private static PackageManager packageManager;
	/**
	 * Filled from the first non-null Context passed to isScreenOn and reused afterwards.
	 */
	private static PowerManager powerManager;
	/**
	 * Opened on the first getCpuUsage call and kept open; each sample seeks back to offset 0 so
	 * that /proc/stat is read afresh.
	 */
	private static RandomAccessFile procStatFile;
	/**
	 * Evaluated once when the class is initialized, so it does not change if /proc/uid_stat
	 * appears or vanishes later.
	 */
	private static boolean hasUidStat = hasUidStatSupport();
	/**
	 * Built lazily by formatBytes or formatBytesShort with five entries, indexed by the power of
	 * 1024 found for the value.
	 */
	private static String[] sizeUnits;
	
	/**
	 * Scales by display density and adds 0.5 before the int cast, which rounds positive results to
	 * the nearest whole number: 3 dp at density 2.75 is 8.25 + 0.5 = 8.75, which truncates to 8.
	 */
	public static int dpToPx(Context c, float dp) {
	    final float scale = c.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Counts whole 24-hour spans. Long division truncates before the absolute value is taken, so
	 * argument order does not matter and 36 hours in either direction gives 1.
	 */
	public static long daysBetween(Date fromDate, Date toDate) {
		long diff = toDate.getTime() - fromDate.getTime();
		long days = diff / DateUtils.DAY_IN_MILLIS;
		return Math.abs(days);
	}
	
	/**
	 * The checks run in order: a null message, then a null or empty signature, each logged and
	 * answered false before any key is built. Only after both pass does SignatureVerifier build
	 * the key from public_key and check msg against signature.
	 */
	public static boolean verifySignature(String public_key, String msg, String signature) {
	    if (msg == null) {
	        Log.e("moneybb", "data is null");
	        return false;
	    }
	
	    if (TextUtils.isEmpty(signature)) {
	        Log.w("moneybb", "signature is empty");
	        return false;
	    }
	
	    if (!SignatureVerifier.verify(SignatureVerifier.generatePublicKey(public_key), msg, signature)) {
	        Log.w("moneybb", "Signature verification failed.");
	        return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Copies elements in iteration order; a null element fails while unboxing with a
	 * NullPointerException.
	 */
	public static int[] toIntArray(List<Integer> list){
	    int[] ret = new int[list.size()];
	    int i = 0;
	    for (Integer e : list) { 
	        ret[i++] = e;
	    }
	    return ret;
	}
	
	/**
	 * Returns null when the package is not installed or when any other exception occurs while
	 * loading the icon, so callers must handle null.
	 */
	public static Drawable getAppIcon(String packageName, Context context) {
		Drawable ret = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = null;
			try {
				applicationInfo = packageManager
						.getApplicationInfo(packageName, 0);
			} catch (final PackageManager.NameNotFoundException e) {
			}
			if (applicationInfo != null) {
				ret = packageManager.getApplicationIcon(applicationInfo);
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Shows the dialog before returning it. The message TextView is looked up after show(), once
	 * the dialog content exists. If the view cannot be found or resized, the error is printed and
	 * the dialog is still returned.
	 */
	public static AlertDialog createDialog(Context context, String title, String message, String positiveLabel, String negativeLabel,
			DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback
			,final int messageSize, final View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setView(v);
		dialog.setNegativeButton(negativeLabel, negativeCallback);
		dialog.setPositiveButton(positiveLabel, positiveCallback);
		AlertDialog ret = dialog.show();
		try {
			TextView dialogMessage = (TextView) ret.findViewById(android.R.id.message);
			// setTextSize(float) takes scaled pixels, so messageSize follows the user's font
			// scale.
			dialogMessage.setTextSize(messageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns an AppInfo with only packageName and uid set, or null when the package is not
	 * installed.
	 */
	public static AppInfo findPackage(Context context, String name) {
		AppInfo ret = null;
		if (packageManager == null) {
			packageManager = context.getPackageManager();
		}
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(name, 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		
		if (applicationInfo != null) {
			ret = new AppInfo();
			ret.packageName = name;
			ret.uid = applicationInfo.uid;
		}
		return ret;
	}
	
	/**
	 * Runs an external command that takes the pid as its third argument and splits each output
	 * line on runs of spaces into 25 columns. Each line replaces ret, so the last line read is the
	 * one returned. The result is null when no line was read or the command could not start.
	 */
	public static ProcessInfo readProcessInfo(int pid) {
		ProcessInfo ret = null;
		InputStream in = null;
		
		try {
			String[] cmdline = {"", "", "" + pid + ""};
			Process p = Runtime.getRuntime().exec(cmdline);
			in = p.getInputStream();
			
			BufferedReader s = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = s.readLine()) != null) {
				// A line with fewer than 25 fields throws while indexing. The catch below logs it,
				// and ret is returned as it stands at that point.
				String[] props = line.split(" +");
				ret = new ProcessInfo();
				ret.column0 = props[0];ret.column1 = props[1];ret.column2 = props[2];
				ret.column3 = props[3];ret.column4 = props[4];ret.column5 = props[5];
				ret.column6 = props[6];ret.column7 = props[7];ret.column8 = props[8];
				ret.column9 = props[9];ret.column10 = props[10];ret.column11 = props[11];
				ret.column12 = props[12];ret.column13 = props[13];ret.column14 = props[14];
				ret.column15 = props[15];ret.column16 = props[16];ret.column17 = props[17];
				ret.column18 = props[18];ret.column19 = props[19];ret.column20 = props[20];
				ret.column21 = props[21];ret.column22 = props[22];ret.column23 = props[23];
				ret.column24 = props[24];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Collects, in output order, the second field of each output line that ends with name or
	 * contains name followed by a colon. The line must have more than three fields, and that field
	 * must pass isNumeric. Returns an empty list when nothing matches or the command fails.
	 */
	public static ArrayList<Integer> findPids(String name) {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		InputStream in = null;
		
		try {
			String[] cmdLine = {"", "", "" + name};
			Process p = Runtime.getRuntime().exec(cmdLine);
			in = p.getInputStream();
			
			BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = bReader.readLine()) != null) {
				// The colon form also catches lines where the name carries a suffix after a colon,
				// such as name:sync.
				if (line.endsWith(name) || line.contains(name + ":")) {
					String[] props = line.split(" +");
					if (props.length > 3) {
						String pid = props[1];
						if (isNumeric(pid)) {
							ret.add(Integer.parseInt(pid));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Relies on /proc holding one directory per live process id; a process that has exited has no
	 * entry.
	 */
	public static boolean pidExists(int pid) {
		boolean ret = false;
		File f = new File("/proc/" + pid);
		if (f.exists())
			ret = true;
		
		return ret;
	}
	
	/**
	 * Prefixes a zero to single-digit values so clock fields line up: 7 gives "07" and 12 gives
	 * "12".
	 */
	public static String padTwoDigits(long num) {
		return num >= 10 ? String.valueOf(num) : "0" + String.valueOf(num);
	}
	
	/**
	 * Runs its check only while the saved testedHertz flag is false. It reads this process's info,
	 * turns column21 into seconds by dividing by 100, and compares the result with the uptime. For
	 * an uptime of 5000 s and column21 of 495000, 4950 s leaves a gap of 50, which is under 60, so
	 * setHertz100(true) is called.
	 */
	public static void updateMonitorState(Context context) {
		if (context != null && !AppSettings.testedHertz) {
			if (BGService.processRunning) {
				PackageManager packageManager = context.getPackageManager();
				int pid = android.os.Process.myPid();
				ProcessInfo process = SystemInfo.readProcessInfo(pid);
				if (process != null) {
					// getUptimeSeconds returns -1 on failure, which makes the gap negative and so
					// also selects true.
					double uptimeSeconds = SystemInfo.getUptimeSeconds();
					// Double.parseDouble throws on a non-numeric column. The exception leaves this
					// method, so testedHertz is not set on that path.
					long timeSpent = (long) (Double.parseDouble(process.column21) / 100.0);
					long diff = ((long) uptimeSeconds) - timeSpent;
					if (diff < 60) {
						AppSettings.getInstance(context).setHertz100(true);
					} else {
						AppSettings.getInstance(context).setHertz100(false);
					}
				}
			}
			// Set even when the service is not running or no process info was read, so those cases
			// are not retried.
			AppSettings.getInstance(context).setTestedHertz(true);
		}
	}
	
	public static boolean isNumeric(String str) { 
	  return str.matches("");
	}
	
	/**
	 * Picks the largest power of 1024 not above the value and formats the quotient with up to two,
	 * one or zero decimals; any other decimal value uses zero decimals. For example, 1536 bytes
	 * gives exponent 1 and 1.5, printed as "1.5" followed by a space and sizeUnits[1]. Zero or
	 * negative input returns an empty string.
	 */
	public static String formatBytes(long bytes, int decimal) {
	    String dataSizeString = "";
	    if (bytes > 0) {
		    if (sizeUnits == null) {
		    	sizeUnits = new String[] {"","","","",""};
		    }
		    // The ratio of base-10 logarithms is the base-1024 logarithm, and the int cast floors
		    // it for positive values: 5000 gives about 1.23, so exponent 1.
		    int exponent = (int) (Math.log10(bytes) / Math.log10(1024));
		    if (decimal == 2) {
		    	dataSizeString = new DecimalFormat("#,##0.##").format(bytes / Math.pow(1024, exponent)) + " " + sizeUnits[exponent];
		    } else if (decimal == 1) {
		    	dataSizeString = new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, exponent)) + " " + sizeUnits[exponent];
		    } else if (decimal == 0) {
		    	dataSizeString = new DecimalFormat("#,##0").format(bytes / Math.pow(1024, exponent)) + " " + sizeUnits[exponent];
		    } else {
		    	dataSizeString = new DecimalFormat("#,##0").format(bytes / Math.pow(1024, exponent)) + " " + sizeUnits[exponent];
		    }
	    }
	    
	    return dataSizeString;
	}
	
	/**
	 * Same scaling and decimal choice as formatBytes, but the unit follows the number with no
	 * space.
	 */
	public static String formatBytesShort(long bytes, int decimal) {
	    String dataSizeString = "";
	    if (bytes > 0) {
		    if (sizeUnits == null) {
		    	sizeUnits = new String[] {"","","","",""};
		    }
		    int exponent = (int) (Math.log10(bytes) / Math.log10(1024));
		    if (decimal == 2) {
		    	dataSizeString = new DecimalFormat("#,##0.##").format(bytes / Math.pow(1024, exponent)) + sizeUnits[exponent];
		    } else if (decimal == 1) {
		    	dataSizeString = new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, exponent)) + sizeUnits[exponent];
		    } else if (decimal == 0) {
		    	dataSizeString = new DecimalFormat("#,##0").format(bytes / Math.pow(1024, exponent)) + sizeUnits[exponent];
		    } else {
		    	dataSizeString = new DecimalFormat("#,##0").format(bytes / Math.pow(1024, exponent)) + sizeUnits[exponent];
		    }
	    }
	    
	    return dataSizeString;
	}
	
	/**
	 * A lone path is kept even if it is emulated. With two or more paths, every path containing
	 * "emulated" is dropped, so an array of only emulated paths yields an empty list and the
	 * storage totals then add nothing. An empty array also yields an empty list.
	 */
	private static ArrayList<String> filterStoragePaths(String[] total) {
		ArrayList<String> ret = new ArrayList<String>();
			
		if (total.length == 1) {
			ret.add(total[0]);
		} else {
			for (int i = 0; i != total.length; i++) {
				String mount = total[i];
				if (!mount.contains("emulated")) {
					ret.add(mount);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Splits a count of seconds into days, hours and minutes and shows at most two units. Days
	 * show with hours when hours are at least 1. Hours show minutes only from 30 minutes up. Below
	 * one hour, only minutes show. 93784 s is 1 day, 2 hours and 3 minutes, giving 1+day+2+hour;
	 * 5400 s gives 1+hour+30+minute; 59 s gives 0+minute.
	 */
	public static String formatDuration(long time, String day, String hour, String minute, String sec)
	{
	    int days = (int) TimeUnit.SECONDS.toDays(time);
	    long hours = TimeUnit.SECONDS.toHours(time) - TimeUnit.SECONDS.toDays(time)*24;
	    long minutes = TimeUnit.SECONDS.toMinutes(time) - TimeUnit.SECONDS.toHours(time)*60;
	    long seconds = TimeUnit.SECONDS.toSeconds(time) - TimeUnit.SECONDS.toMinutes(time)*60;
	    
	    String resultLabel = "";
	    if (days >= 1) {
	    	if (hours >= 1) {
	    		resultLabel = days + day + hours + hour;
	    	} else {
	    		resultLabel = days + day;
	    	}
	    } else if (hours >= 1) {
	    	if (minutes >= 30) {
	    		resultLabel = hours + hour + minutes + minute;
	    	} else {
	    		resultLabel = hours + hour;
	    	}
	    } else {
	    	resultLabel = minutes + minute;
	    }
	    
	    return resultLabel;
	}
	
	/**
	 * Formats seconds as a clock string whose hours do not wrap at a day: 45 gives "00:45", 125
	 * gives "00:02:05", 3725 gives "01:02:05" and 90000 gives "25:00:00".
	 */
	public static String formatElapsed(long time)
	{
	    long hours = TimeUnit.SECONDS.toHours(time);
	    long minutes = TimeUnit.SECONDS.toMinutes(time) - TimeUnit.SECONDS.toHours(time)*60;
	    long seconds = TimeUnit.SECONDS.toSeconds(time) - TimeUnit.SECONDS.toMinutes(time)*60;
	    
	    String result = "";
	    if (hours == 0) {
	    	if (minutes == 0) {
		    	result = "00:" + padTwoDigits(seconds);
	    	} else {
	    		result = "00:" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
	    	}
	    } else {
	    	result = padTwoDigits(hours) + ":" 
	    			+ padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
	    }
	    
	    return result;
	}
	
	
	/**
	 * Milliseconds since the epoch from PackageInfo.firstInstallTime, or -1 if the app's own
	 * package cannot be looked up.
	 */
	public static long getFirstInstallTime(Context context) {
		long installTime = -1;
		try {
			installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installTime;
	}
	
	/**
	 * Reloads the AppSettings instance obtained from the context through refresh().
	 */
	public static void resetState(Context context, Activity activity) {
		AppSettings.getInstance(context).refresh();
	}
	
	/**
	 * Delegates to the two-argument overload with the same context and activity.
	 */
	public static void resetState(Context context, AppCompatActivity activity,
			boolean state) {
		SystemInfo.resetState(context, activity);
	}
	
	/**
	 * Attaches a key and value to later ACRA crash reports, but only on API 23 and up; on older
	 * versions the call does nothing.
	 */
	public static void reportCustomData(String key, String value) {
		if (isMarshmallowOrNewer()) {
			ACRA.getErrorReporter().putCustomData(key, value);
		}
	}
	
	/**
	 * Shows a non-cancelable dialog, so back presses and outside taps do not dismiss it and the
	 * positive button closes it. A null or empty title leaves the title unset.
	 */
	public static void showViewDialog(Context context, String title, String label
			, DialogInterface.OnClickListener positive, View view) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		if (title != null && !title.equals("")) {
			dialog.setTitle(title);
		}
		dialog.setView(view);
		dialog.setCancelable(false);
		dialog.setPositiveButton(label, positive);
		dialog.show();
	}
	
	/**
	 * One-button form of createDialog: it shows the dialog, then resizes the message text. A
	 * resize failure is printed, and the dialog stays up.
	 */
	public static void showSizedDialog(Context context, String title, String message
			, String positiveLabel, DialogInterface.OnClickListener positiveCallback
			, final int messageSize) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(positiveLabel, positiveCallback);
		AlertDialog ret = dialog.show();
		try {
			TextView dialogMessage = (TextView) ret.findViewById(android.R.id.message);
			dialogMessage.setTextSize(messageSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the dialog and keeps no reference to it, so callers react only through the two
	 * listeners.
	 */
	public static void showTwoButtonDialog(Context context, String title, String message
			, String positiveLabel, String negativeLabel, DialogInterface.OnClickListener positiveCallback
			, DialogInterface.OnClickListener negativeCallback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setNegativeButton(negativeLabel, negativeCallback);
		dialog.setPositiveButton(positiveLabel, positiveCallback);
		dialog.show();
	}
	
	/**
	 * On API 15 through 23 only, it uses reflection to clear the private static
	 * sHasPermanentMenuKey flag of ViewConfiguration, so the framework acts as if the device had
	 * no hardware menu key. Any failure, including a missing field or a reflection Error, is
	 * ignored.
	 */
	public static void removePermanentMenuKey(Context context) {
		if (context != null) {
			try {
				int sdkVersion = Build.VERSION.SDK_INT;
				if (sdkVersion == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
						sdkVersion == Build.VERSION_CODES.JELLY_BEAN ||
						sdkVersion == Build.VERSION_CODES.JELLY_BEAN_MR1 || 
						sdkVersion == Build.VERSION_CODES.JELLY_BEAN_MR2 ||
						sdkVersion == Build.VERSION_CODES.KITKAT ||
						sdkVersion == Build.VERSION_CODES.KITKAT_WATCH ||
						sdkVersion == Build.VERSION_CODES.LOLLIPOP ||
						sdkVersion == Build.VERSION_CODES.LOLLIPOP_MR1 ||
						sdkVersion == Build.VERSION_CODES.M) {
					// ViewConfiguration.get runs first so the configuration object exists. Because
					// the field is static, the instance passed to setBoolean is not what reaches
					// it.
					ViewConfiguration config = ViewConfiguration.get(context);
					Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
					if (menuKeyField != null) {
						menuKeyField.setAccessible(true);
						menuKeyField.setBoolean(config, false);
					}
				}
			} catch (Exception | Error e) {
				// Ignore it.
			}
		}
	}
	
	/**
	 * ORs the underline flag into the current paint flags, so flags already set stay set.
	 */
	public static void underline(TextView tv) {
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
	
	/**
	 * Underlines first, then attaches the listener, which replaces any listener set earlier.
	 */
	public static void setUnderlineClick(TextView tv, View.OnClickListener listener) {
		underline(tv);
		tv.setOnClickListener(listener);
	}
	
	/**
	 * Divides the millisecond difference by 1000 with long division, dropping the fraction before
	 * the comparison. For min 10000 and compare 14999, -4999 / 1000 = -4, and its absolute value 4
	 * is within 5. Null arguments fail when unboxed.
	 */
	public static boolean isWithinSeconds(Long min, Long compare, int sec) {
		return Math.abs((min - compare) / 1000) <= sec;
	}
	
	/**
	 * Each click on the label builds and shows a new sized dialog. Its OK button has a listener
	 * that does nothing, and the button's default dismissal closes the dialog.
	 */
	public static void bindDialogOnClick(TextView label, final String title
			, final String message, final Context context, final int messageSize) {
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				
				showSizedDialog(context, title, message, context
						.getString(R.string.ok), positiveCallback, messageSize);
			}
		});
	}
	
	/**
	 * Compares only the first signature of the named package with the first signature of the
	 * "android" package. A package that cannot be found yields false.
	 */
	public static boolean checkSignature(Context context, String name) {
		boolean ret = false;
		
		try {
			PackageManager pm = context.getPackageManager();
		
			// GET_SIGNATURES is required; without it PackageInfo.signatures stays null and the
			// comparison below never runs.
			PackageInfo installed = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
			PackageInfo system = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);

			// Only a package signed like the platform answers true.
			if (installed != null && installed.signatures != null) {
				if (system.signatures[0].equals(installed.signatures[0])) {
					ret = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return ret;
	}
	
	/**
	 * Builds storage roots from environment variables in a HashSet, so duplicates collapse and the
	 * returned order is not defined. Without EMULATED_STORAGE_TARGET, it uses EXTERNAL_STORAGE or,
	 * if that is empty, the primary external directory. With it, the target path is used, with a
	 * numeric folder appended when one is found.
	 */
	public static String[] getStoragePaths() {
		Set<String> paths = new HashSet<String>();
		String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
		String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");
		String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			if (TextUtils.isEmpty(rawExternalStorage)) {
				paths.add(Environment.getExternalStorageDirectory().getPath());
			} else {
				paths.add(rawExternalStorage);
			}
		} else {
			String rawUserId;
			// Below API 17, no folder is appended to the target.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				rawUserId = "";
			} else {
				// The last segment of the external storage path counts only if it parses as an
				// integer. /storage/emulated/0 gives "0", so the entry becomes the target plus /0;
				// a non-numeric segment leaves the target as it is.
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();

				String[] folders = slashPattern.split(path);
				String lastFolder = folders[folders.length - 1];
				boolean isDigit = false;
				try {
					Integer.valueOf(lastFolder);
					isDigit = true;
				} catch (NumberFormatException e) {
				}
				rawUserId = isDigit ? lastFolder : "";
			}
			if (TextUtils.isEmpty(rawUserId)) {
				paths.add(rawEmulatedStorageTarget);
			} else {
				paths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}
		// SECONDARY_STORAGE may list several paths separated by File.pathSeparator, so
		// "/mnt/a:/mnt/b" adds both.
		if (!TextUtils.isEmpty(rawSecondaryStorage)) {
			String[] rawSecondaryStorages = rawSecondaryStorage.split(File.pathSeparator);
			Collections.addAll(paths, rawSecondaryStorages);
		}
		return paths.toArray(new String[paths.size()]);
	}
	
	/**
	 * Returns the system's available memory in bytes from ActivityManager.MemoryInfo.availMem, or
	 * 0 for a null context.
	 */
	public static long getAvailableMemory(Context context) {
		long ret = 0;
		
		if (context != null) {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    activityManager.getMemoryInfo(mi);
		    
		    ret = mi.availMem;
		}
	    
	    return ret;
	}
	
	/**
	 * True only when /system/bin/ps exists and isAppInfoRunning also answers true. Without the
	 * file, no command is run.
	 */
	public static boolean hasPsBinary() { 
		boolean ret = false;
		File f = new File("/system/bin/ps");
		if (f.exists()) {
			ret = isAppInfoRunning();
		}
		return ret;
	}
	
	/**
	 * Runs an external command, joins all its output lines without separators and searches for a
	 * fixed package name. The result starts as true, so an IOException while starting or reading
	 * leaves it true. Other exception types are not caught here.
	 */
	public static boolean isAppInfoRunning() {
		InputStream in = null;
		boolean ret = true;
		try {
			String[] cmdLine = {"", "", ""};
			Process p = Runtime.getRuntime().exec(cmdLine);
			in = p.getInputStream();

			BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
			String tmpvalue = "";
			
			StringBuffer builder = new StringBuffer();
			while ((tmpvalue = bReader.readLine()) != null) {
				builder.append(tmpvalue);
			}
			
			String total = builder.toString();
			boolean contains = total.contains("info.kfsoft.appinfo");
			
			if (contains) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Sums used bytes across the storage roots. Roots come from getExternalStorageDirs on API 19
	 * and up, or from getStoragePaths otherwise. They pass through filterStoragePaths, and each is
	 * measured with StatFs. Returns 0 when external storage is neither mounted nor mounted
	 * read-only, when there are no roots, or when anything outside the inner fallback fails.
	 */
	public static double getUsedStorage(Context context) {
		String state = Environment.getExternalStorageState();
		String[] paths = null;
		double ret = 0;
		
		boolean sdCard = Environment.MEDIA_MOUNTED.equals(state);
		boolean sdRo = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		boolean sdAvailable = sdCard || sdRo;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				paths = getExternalStorageDirs(context);
			} else {
				paths = getStoragePaths();
			}
			// The mount-state check comes after the path lookup, so a failure in the lookup also
			// ends in the outer catch with 0.
			if (!sdAvailable) {
				return 0;
			}
			int length = paths.length;
			if (length <= 0) {
				return 0;
			}
			
		    try {
		    	ArrayList<String> filteredPaths = filterStoragePaths(paths);
		    	for (int i = 0; i != filteredPaths.size(); i++) {
			        StatFs sf = null;
			        double total = 0.0d;
			        double available = 0.0d;
			        // API 18 added the long-returning StatFs getters; older versions use the int
			        // ones. For example, 1000 blocks with 400 available at 4096 bytes each adds
			        // 600 × 4096 = 2,457,600 bytes.
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				        sf = new StatFs(filteredPaths.get(i));
				        total = sf.getBlockCountLong();
				        available = sf.getAvailableBlocksLong();
				        ret += (total - available) * sf.getBlockSizeLong();
			        } else {
				        sf = new StatFs(filteredPaths.get(i));
				        total = sf.getBlockCount();
				        available = sf.getAvailableBlocks();
				        ret += (total - available) * sf.getBlockSize();
			        }
		    	}
		    } catch (Exception e) {
		        // Fall back to the primary external storage only.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			        StatFs sf1 = new StatFs(Environment.getExternalStorageDirectory().getPath());
			        double total = sf1.getBlockCountLong();
			        double available = sf1.getAvailableBlocksLong();
			        // This is assignment, not addition: a failure on any root discards the sum of
			        // earlier roots and keeps only the primary storage figure.
			        ret = (total - available) * sf1.getBlockSizeLong();
		        } else {
			        StatFs sf1 = new StatFs(Environment.getExternalStorageDirectory().getPath());
			        double total = sf1.getBlockCount();
			        double available = sf1.getAvailableBlocks();
			        ret = (total - available) * sf1.getBlockSize();
		        }
		    }
		} catch (Exception e) {
			ret = 0;
		}
	    
	    return ret;
	}
	
	/**
	 * Same root lookup, filtering and fallback as getUsedStorage, but it adds available blocks
	 * times block size, which is the space open to ordinary apps.
	 */
	public static double getFreeStorage(Context context) {
		String state = Environment.getExternalStorageState();
		String[] paths = null;
		double ret = 0;
		
		boolean sdCard = Environment.MEDIA_MOUNTED.equals(state);
		boolean sdRo = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		boolean sdAvailable = sdCard || sdRo;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				paths = getExternalStorageDirs(context);
			} else {
				paths = getStoragePaths();
			}
			if (!sdAvailable) {
				return 0;
			}
			int length = paths.length;
			if (length <= 0) {
				return 0;
			}
			
		    try {
		    	ArrayList<String> filteredPaths = filterStoragePaths(paths);
		    	for (int i = 0; i != filteredPaths.size(); i++) {
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				        StatFs sf = new StatFs(filteredPaths.get(i));
				        double available = sf.getAvailableBlocksLong();
				        ret += available * sf.getBlockSizeLong();
	
			        } else {
				        StatFs sf = new StatFs(filteredPaths.get(i));
				        double available = sf.getAvailableBlocks();
				        ret += available * sf.getBlockSize();
			        }
		    	}
		    } catch (Exception e) {
		        // Fall back to the primary external storage only.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
			        double available = sf.getAvailableBlocksLong();
			        // As in getUsedStorage, the fallback replaces any partial sum instead of
			        // adding to it.
			        ret = available * sf.getBlockSizeLong();
		        } else {
			        StatFs sf= new StatFs(Environment.getExternalStorageDirectory().getPath());
			        double available = sf.getAvailableBlocks();
			        ret = available * sf.getBlockSize();
		        }
		    }
		} catch (Exception e) {
			ret = 0;
		}
	    
	    return ret;
	}
	
	/**
	 * Runs an external command and returns the first field of the first line that passes
	 * isNumeric, parsed as a double. The result is -1 when no such line is found or the command
	 * fails.
	 */
	public static double getUptimeSeconds() {
		InputStream in = null;
		double ret = -1;
		
		try {
			String[] cmdLine = {"", "", ""};
			Process p = Runtime.getRuntime().exec(cmdLine);
			in = p.getInputStream();

			BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			
			while ((line = bReader.readLine()) != null) {
				String[] props = line.split(" +");
				String uptime = props[0];
				if (isNumeric(uptime)) {
					ret = Double.parseDouble(uptime);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}

	/**
	 * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its last
	 * intent without registering anything. The percent uses integer division, so level 45 on scale
	 * 50 gives 90. Temperature is kept as reported, in tenths of a degree Celsius, and voltage in
	 * millivolts; missing extras read as -1.
	 */
	public static BatteryInfo getBatteryInfo(Context context) {
		BatteryInfo batteryInfo = null;
		if (context != null) {
			Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int temperatureInt = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
			int percent = level * 100 / scale;
			
			batteryInfo = new BatteryInfo();
			batteryInfo.percent = percent;
			batteryInfo.temperature = temperatureInt;
			batteryInfo.scale = scale;
			batteryInfo.level = level;
			batteryInfo.voltage = voltage;
		}
		
		return batteryInfo;
	}
	
	/**
	 * Divides densityDpi by 5.45 and truncates, so 480 dpi gives about 88.07 and returns 88.
	 */
	public static int getDensityScale(Context context) {
		return (int) (context.getResources().getDisplayMetrics().densityDpi / 5.45F);
	}
	
	/**
	 * Lists the public fields of c, inherited ones included, one per line as tag.name=value. A
	 * null or empty tag drops the prefix, and a null value leaves nothing after '='. Values are
	 * read with f.get(null), so static fields are expected, and array values print through
	 * Arrays.toString.
	 */
	private static String dumpStaticFields(Class<?> c, String tag) {
	    StringBuilder buf = new StringBuilder();
	    for (Field f : c.getFields()) {
	        if (tag != null && tag.length() != 0) {
	        	buf.append(tag);
	        	buf.append('.');
	        }
	        buf.append(f.getName());
	        buf.append('=');
	        try {
	        	Object value = f.get(null);
	        	if (value != null) {
	        		if (f.getType().isArray()) {
	        			buf.append(Arrays.toString((Object[]) value));
	        		} else {
		        		buf.append(value.toString());
	        		}
	        	}
	        } catch (final IllegalArgumentException e) {
	        	buf.append("");
	        } catch (final IllegalAccessException e) {
	        	buf.append("");
	        }
	        buf.append('\n');
	    }
	    return buf.toString();
	}
	
	/**
	 * Only API 23 and up can give true. For the manufacturer matched by the first test, the dumped
	 * Build fields decide: any line that passes the prefix check and contains "true" in lowercase
	 * makes the answer false, and an exception makes it true. For other devices, the answer is
	 * true unless one of the three further manufacturer tests matches.
	 */
	public static boolean hasSoftNavigation(Context context) {
		boolean result = false;
		
		boolean samsung = isSamsung();
		boolean sony = isSony();
		boolean coolpad = isCoolpad();
		boolean blank = isManufacturerBlank();
		
		final boolean marshmallowOrNewer = isMarshmallowOrNewer();
		
		if (marshmallowOrNewer) {
			if (samsung) {
				// Detect the device type.
				try {
					Class<?> c = Build.class;
					String fieldStr = dumpStaticFields(c, "");
					String[] fields = fieldStr.split("\n");
					boolean hasNavFlag = false;
					for (int i = 0; i != fields.length; i++) {
						String val = fields[i].toLowerCase(Locale.US);
						if (val.startsWith("")) {
							if (val.contains("true")) {
								hasNavFlag = true;
								break;
							}
						}
					}
					
					if (!hasNavFlag) {
						result = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = true;
				}
			} else if (!sony && !coolpad && !blank) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Falls back to the package name itself when the package is missing or has no label.
	 */
	public static String getAppLabel(String packageName, Context context) {
		String result = packageName;
		
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
	    try {
	        applicationInfo = packageManager.getApplicationInfo(packageName, 0);
	        CharSequence temp = applicationInfo.loadLabel(packageManager);
	        if (temp != null) {
	        	result = temp.toString();
	        }
	    } catch (final PackageManager.NameNotFoundException e) {
	    	// Ignore it.
	    }
	    
	    return result;
	}
	
	/**
	 * Starts from true and turns false only when the lang resource equals one of the first three
	 * compared values. Any exception, such as one from a null context in getString, leaves true.
	 */
	public static boolean isLocaleSupported(Context context) {
		boolean ret = true;
		
		try {
			String app = context.getString(R.string.lang);
			
			if (context != null) {
                if (app.equals("") || app.equals("") 
                		|| app.equals("")) { 
                	ret = false;
                } else if (!app.equals("")) {
                	app.equals("");
                }
            }
		} catch (Exception e) {
			// Ignore it.
		}
		
		return ret;
	}
	

	/**
	 * Turns each app-specific external files directory into its volume root by cutting at
	 * /Android/data, so /storage/emulated/0/Android/data/pkg/files becomes /storage/emulated/0.
	 * Entries without that segment are skipped. If anything fails, such as a null entry for an
	 * unavailable volume, the list is reset to the primary external storage only.
	 */
	@SuppressLint("NewApi")
	private static String[] getExternalStorageDirs(Context context) {
		ArrayList<String> ret = new ArrayList<String>();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
		    	File[] files = context.getExternalFilesDirs(null);
		    	for (int i = 0; i != files.length; i++) {
		    		String mount = files[i].getAbsolutePath();
		    		if (mount.contains("/Android/data")) {
			    		mount = mount.split("/Android/data")[0];
			    		ret.add(mount);
		    		}
		    	}
			} catch (Exception e) {
				e.printStackTrace();
				ret.clear();
				ret.add(Environment.getExternalStorageDirectory().getPath());
			}
		} else {
			ret.add(Environment.getExternalStorageDirectory().getPath());
		}
		
		return ret.toArray(new String[0]);
	}
	
	/**
	 * Lowercases with Locale.US so the match ignores case without locale-specific rules. A
	 * failure, such as a null manufacturer, is logged and gives false; the checks that follow work
	 * the same way.
	 */
	private static boolean isSony() {
		boolean result = false;
		try {
			String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
			if (manufacturer.contains("sony")) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static boolean isSamsung() {
		boolean result = false;
		try {
			String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
			if (manufacturer.contains("samsung")) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private static boolean isCoolpad() {
		boolean result = false;
		try {
			String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
			if (manufacturer.contains("coolpad")) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private static boolean isManufacturerBlank() {
		boolean result = false;
		try {
			String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
			if (manufacturer.contains("")) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Prefix tests on the release string: "5.1.1" and "5.2.0" match, while a plain "5.1" does not.
	 */
	public static boolean isLollipopMinor() {
		boolean result = false;
		try {
			boolean isMinorRelease = Build.VERSION.RELEASE.startsWith("5.1.1") 
					|| Build.VERSION.RELEASE.startsWith("5.1.2")
					|| Build.VERSION.RELEASE.startsWith("5.1.3")
					|| Build.VERSION.RELEASE.startsWith("5.2")
					|| Build.VERSION.RELEASE.startsWith("5.3");
			
			if (isMinorRelease) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * True for API 21 or for any release string starting with "5.", so a 5.1 device on API 22 also
	 * counts. The catch repeats only the SDK test.
	 */
	public static boolean isLollipop() {
		boolean ret = false;
		
		try {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				ret = true;
			} else if (Build.VERSION.RELEASE.startsWith("5.")) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * True on API 23 and later.
	 */
	public static boolean isMarshmallowOrNewer() {
		boolean ret = false;
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ret = true;
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * True on API 21 and up, or when a lower API level reports a release string starting with
	 * "5.".
	 */
	public static boolean isLollipopOrNewer() {
		boolean ret = false;
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ret = true;
			} else if (Build.VERSION.RELEASE.startsWith("5.")) {
				ret = true;
			}
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ret = true;
			}
		}

		return ret;
	}
	
	public static boolean isKitKatOrLower() {
		boolean ret = false;
		
		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				ret = true;
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	public static boolean isNougatOrNewer() {
		boolean ret = false;
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				ret = true;
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * True up to and including API 22; the empty first branch leaves false for newer versions.
	 */
	public static boolean isLollipopOrLower() {
		boolean ret = false;
		
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			} else {
				ret = true;
			}
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Requires /proc/uid_stat to exist, be a directory and be readable; this result sets the
	 * hasUidStat field at class load.
	 */
	public static boolean hasUidStatSupport() {
		boolean result = false;
		try {
			File f = new File("/proc/uid_stat/");
			if (f.exists() && f.isDirectory() && f.canRead()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Walks the installed packages in the order returned and stops at the first one that decides.
	 * Both per-uid counters unsupported gives false, and any received or sent byte gives true.
	 * Packages with no versionName, that findPackage does not find, or with no traffic are passed
	 * over. If none decides, or an exception or Error occurs, the answer is false.
	 */
	public static boolean hasAppTraffic(Context context) {
		try {
			List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
			for (int i = 0; i < installedPackages.size(); i++) {
				PackageInfo packageInfo = installedPackages.get(i);
				if (packageInfo.versionName == null) {
					continue;
				}
				// findPackage caches the PackageManager from this context if none is cached yet.
				AppInfo app = findPackage(context, packageInfo.packageName);
				if (app == null) {
					continue;
				}
				TrafficInfo traffic = new TrafficInfo();
				traffic.selected = false;
				traffic.rxBytes = TrafficStats.getUidRxBytes(app.uid);
				traffic.txBytes = TrafficStats.getUidTxBytes(app.uid);
				traffic.packageName = packageInfo.packageName;
				traffic.uid = app.uid;
				// Both counters unsupported means per-uid traffic stats are unavailable.
				if (traffic.rxBytes == -1 && traffic.txBytes == -1) {
					return false;
				}
				if (traffic.rxBytes > 0) {
					return true;
				}
				if (traffic.txBytes > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * True when com.android.vending is installed and its label is anything other than "Market"; a
	 * missing package gives false.
	 */
	public static boolean hasPlayStore(Context context) {
		PackageManager packageManager = context.getPackageManager();
		boolean ret = false;
		try {
			String label = (String) packageManager.getPackageInfo("com.android.vending",
					PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(packageManager);
			if (label != null && !label.equals("Market")) {
				ret = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return ret;
	}
	
	/**
	 * XORs the platform-default bytes of message with key bytes and Base64-encodes the result with
	 * the DEFAULT flag, which inserts line breaks. The key index is i modulo one less than the key
	 * length, so key "abc" cycles a, b, a, b and never reaches c. A one-byte key makes the modulus
	 * zero and throws ArithmeticException.
	 */
	public static String xorEncode(String message, String key) {
		byte[] bytes = message.getBytes();
	    int msgLen = bytes.length;
	    byte[] keyBytes = key.getBytes();
	    int keyLen = keyBytes.length-1;
	    byte[] encoded = new byte[msgLen];
	    for (int i = 0; i < msgLen; i++) {
	        int b = bytes[i] ^ keyBytes[i%keyLen];
	        encoded[i] = (byte) b;
	    }

	    return new String(Base64.encode(encoded, 0));
	}
	
	/**
	 * Reverses xorEncode: it Base64-decodes, then applies the same XOR with the same key indexing,
	 * because XOR with the same byte restores the original. The bytes become text again through
	 * the platform default charset.
	 */
	public static String xorDecode(String message, String key) {
	    byte[] encoded = Base64.decode(message, 0);
	    int msgLen = encoded.length;

	    byte[] keyBytes = key.getBytes();
	    int keyLen = keyBytes.length-1;
	    byte[] decoded = new byte[msgLen];
	    for (int i = 0; i < msgLen; i++) {
	        int b = encoded[i] ^ keyBytes[i%keyLen];
	        decoded[i] = (byte) b;
	    }

	    return new String(decoded);
	}
	
	/**
	 * A null context gives false without touching the cache; otherwise the cached PowerManager
	 * answers.
	 */
	@SuppressLint("NewApi")
	public static boolean isScreenOn(Context context) {
		boolean ret = false;
		if (context == null) {
			return ret;
		}

		if (powerManager == null) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}
		ret = powerManager.isScreenOn();

		return ret;
	}
	
	/**
	 * Checks the usage-stats app op for this app's own uid and package on API 21 and up. Only
	 * MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and other modes give false, as do a lookup
	 * failure and older API levels.
	 */
	@SuppressLint("NewApi")
	public static boolean hasUsageStatsAccess(Context context) {
		boolean ret = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				PackageManager packageManager = context.getPackageManager();
				ApplicationInfo applicationInfo = packageManager
						.getApplicationInfo(context.getPackageName(), 0);
				AppOpsManager appOpsManager = (AppOpsManager) context
						.getSystemService(Context.APP_OPS_SERVICE);
				int mode = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
							applicationInfo.uid, applicationInfo.packageName);
				}
				ret = (mode == AppOpsManager.MODE_ALLOWED);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the permissions the package requests whose base protection level is dangerous, in
	 * the order they are listed. A permission the system cannot resolve is skipped on its own, and
	 * a failure reading the package gives an empty list.
	 */
	public static ArrayList<PermissionInfo> getRequestedPermissions(PackageManager pm, String name) {
		ArrayList<PermissionInfo> requestedDangerousPermissions = new ArrayList<PermissionInfo>();
		try {
			PackageInfo pi = pm.getPackageInfo(name,
					PackageManager.GET_PERMISSIONS);
			String packageRequestedPermissions[] = pi.requestedPermissions;
			if (packageRequestedPermissions != null) {
				for (String requestedPermission : packageRequestedPermissions) {
					try {
						PermissionInfo requestedPermissionInfo = pm
								.getPermissionInfo(requestedPermission,
										PackageManager.GET_META_DATA);
						// Masking with PROTECTION_MASK_BASE drops flag bits, so a dangerous
						// permission that carries extra flags still compares equal.
						if ((requestedPermissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
							requestedDangerousPermissions.add(requestedPermissionInfo);
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}

		return requestedDangerousPermissions;
	}
	
	/**
	 * True when perm is among the permissions the package requests, which says nothing about
	 * whether it is granted. A requested permission the system cannot resolve never matches,
	 * because its name is read from the resolved PermissionInfo.
	 */
	public static boolean hasPermission(PackageManager pm, String name, String perm) {
		boolean ret = false;
		try {
			PackageInfo pi = pm.getPackageInfo(name,
					PackageManager.GET_PERMISSIONS);
			String packageRequestedPermissions[] = pi.requestedPermissions;
			if (packageRequestedPermissions != null) {
				for (String requestedPermission : packageRequestedPermissions) {
					try {
						PermissionInfo requestedPermissionInfo = pm
								.getPermissionInfo(requestedPermission,
										PackageManager.GET_META_DATA);
						if (requestedPermissionInfo.name.equals(perm)) {
							ret = true;
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Samples the first line of /proc/stat, the aggregate cpu counters, before and after sleeping
	 * for the given milliseconds, and returns the busy share as a percentage. After the first
	 * call, the previous call's second sample serves as the baseline, so the window reaches back
	 * to that call. The calling thread blocks for the whole sleep.
	 */
	public static double getCpuUsage(int milliseconds) {
		double ret = 0;
		try {
			long user, nice, system, idle, ioWait, irq, softIrq;
			long nextUser, nextNice, nextSystem, nextIdle, nextIoWait, nextIrq, nextSoftIrq;
			
			if (procStatFile == null) {
				procStatFile = new RandomAccessFile("/proc/stat", "");
			}
			if (prevUser == -1) {
				procStatFile.seek(0L);
				String load = procStatFile.readLine();
				// Collapses the double space after the cpu label so that tokens 1 to 7 are user,
				// nice, system, idle, iowait, irq and softirq.
				load = load.replace("  ", " ");
				String[] toks = load.split(" ");
			
				user = Long.parseLong(toks[1]);
				nice = Long.parseLong(toks[2]);
				system = Long.parseLong(toks[3]);
				idle = Long.parseLong(toks[4]);
				ioWait = Long.parseLong(toks[5]);
				irq = Long.parseLong(toks[6]);
				softIrq = Long.parseLong(toks[7]);
			} else {
				user = prevUser;
				nice = prevNice;
				system = prevSystem;
				idle = prevIdle;
				ioWait = prevIoWait;
				irq = prevIrq;
				softIrq = prevSoftIrq;
			}
			
			Thread.sleep(milliseconds);
			
			procStatFile.seek(0L);
			String load = procStatFile.readLine();
			load = load.replace("  ", " ");
			String[] tokens = load.split(" ");
		
			nextUser = Long.parseLong(tokens[1]);
			nextNice = Long.parseLong(tokens[2]);
			nextSystem = Long.parseLong(tokens[3]);
			nextIdle = Long.parseLong(tokens[4]);
			nextIoWait = Long.parseLong(tokens[5]);
			nextIrq = Long.parseLong(tokens[6]);
			nextSoftIrq = Long.parseLong(tokens[7]);

			// Nice time counts toward the total only.
			long activeTime = 
					Math.abs(nextUser - user) +
					Math.abs(nextSystem - system);
			long totalTime = activeTime + 
					Math.abs(nextNice - nice) +
					Math.abs(nextIdle - idle) +
					Math.abs(nextIoWait - ioWait) + 
					Math.abs(nextIrq - irq) + Math.abs(nextSoftIrq - softIrq);
			
			// For example, deltas of user 30, system 10, nice 0, idle 55, iowait 5, irq 0 and
			// softirq 0 give 40 / 100, which becomes 40.0.
			ret = (double) activeTime / totalTime;
			ret *= 100;
			
			// The new sample becomes the baseline for the next call; it is stored only after a
			// complete successful read.
			prevUser = nextUser;
			prevNice = nextNice;
			prevSystem = nextSystem;
			prevIdle = nextIdle;
			prevIoWait = nextIoWait;
			prevIrq = nextIrq;
			prevSoftIrq = nextSoftIrq;
			
			if (ret < 0) {
				ret = 0;
			}
		} catch(InterruptedException ex) {
			// Interruption is passed on unchecked through rethrow instead of being swallowed, so
			// callers receive the original InterruptedException.
			throw rethrow(ex);
		} catch(Exception ex) {
			// Other failures, such as an unreadable file or a short line, are printed and leave
			// ret at 0.
			ex.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Reports inKeyguardRestrictedInputMode; a null context gives false.
	 */
	public static boolean isKeyguardLocked(Context context) {
		boolean ret = false;
		if (context != null) {
			KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			ret = kgMgr.inKeyguardRestrictedInputMode();
		}
		
		return ret;
	}
	
	/**
	 * Upper-cases the SIM's ISO country code with Locale.US. An empty string comes back when the
	 * context is null, no TelephonyManager exists, or a failure occurs.
	 */
	public static String getSimCountry(Context context) {
		String ret = "";
		
		try {
			if (context != null) {
				TelephonyManager tManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tManager != null) {
					ret = tManager.getSimCountryIso().toUpperCase(Locale.US);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Looks only at the mobile network type: true when it is available and in the CONNECTED
	 * detailed state, whatever the state of Wi-Fi.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean ret = false;
		
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileInfo != null) {
					boolean allowed = mobileInfo.isAvailable()
							&& mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
					if (allowed) {
						ret = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Uses the active network of any type, where connecting counts as connected; no active network
	 * gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) { 
			return false;
		}
		if (connectivityManager.getActiveNetworkInfo() != null) {
			return connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		
		return false;
	}
	
	/**
	 * True only when the Wi-Fi network info reports connected; a missing manager or info, or a
	 * failure, gives false.
	 */
	public static boolean isWifiConnected(Context context) {
		boolean ret = false;
		
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = null;
			if (connectivityManager != null) {
				wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			if (wifiInfo != null) {
				boolean allowed = wifiInfo.isConnected();
				if (allowed) {
					ret = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Tries the vnd.youtube: scheme first and falls back to the web intent only on
	 * ActivityNotFoundException. An exception from the fallback start is not caught by the sibling
	 * catch and leaves the method, while other failures of the first start are printed.
	 */
	public static void openYoutube(Context context, String videoId) {
		if (context != null) {
			Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+ videoId));
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com" + videoId));
		    try {
		        context.startActivity(youtubeIntent);
		    } catch (ActivityNotFoundException ex) {
		        context.startActivity(webIntent);
		    } catch (Exception ex) {
		    	ex.printStackTrace();
		    }
		}
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type parameter is unchecked and erased, so the throwable is thrown
		// unchanged without the compiler asking for a throws clause. The RuntimeException return
		// type lets callers write throw rethrow(ex), so the compiler sees that branch end.
		throw (T) thrown;
	}

}
