/*
 * Runs an Android service that keeps one ongoing notification, id 1234, filled either with details
 * of the app in the foreground or with a general device summary. A thread started by
 * startMonitorThread loops about once a second. Each pass reads the foreground package and the
 * total traffic counters and posts a Metric to uiHandler on the main looper. The handler calls
 * refreshNotification, which builds the general layout while the keyguard is locked and the app
 * layout otherwise. Nearly all state is static and shared by the thread, the handler, the
 * receivers and outside callers: Hashtable caches keyed by package, traffic deltas, battery
 * readings and lazily fetched managers. onCreate must run first, since it sets appContext and
 * total memory and starts the thread.
 */
package com.drasalix.assistant;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.support.v4.util.LruCache;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class BGService extends Service {
    /**
     * System services fetched on first use and then reused by every static method. loadStrings
     * fills packageManager, activityManager and notificationManager when the service is created;
     * the others are filled where they are first needed.
     */
    private static ActivityManager activityManager;
    /**
     * Reused only on KitKat or lower, by createCompactNotificationBuilder and
     * createNotificationBuilder; newer versions get a fresh builder on every build, so settings
     * from an earlier build do not carry over there.
     */
    private static Notification.Builder compactNotificationBuilder;
    private static NetworkStatsManager networkStatsManager;
    private static Notification.Builder notificationBuilder;
    private static NotificationManager notificationManager;
    /**
     * Built once by showPermissionNotification and reused afterwards, so its content intent and
     * texts are those of the first call.
     */
    private static Notification.Builder permissionNotificationBuilder;
    private static PackageManager packageManager;
    /**
     * Package manager kept only for getAppUid, separate from packageManager.
     */
    private static PackageManager uidPackageManager;
    private static UsageStatsManager usageStatsManager;
    /**
     * Formats the shared calendar's time into the second label drawn by setDateTextIcon.
     */
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("");
    /**
     * Unit suffix that showGeneralNotification and setTrafficIcon attach to scaled traffic
     * figures; the kilo, mega and giga variants below are chosen as the value is divided by 1000.
     */
    public static String byteUnit = "";
    /**
     * The single monitor thread. startMonitorThread interrupts any existing one before replacing
     * it, and the enable and disable methods set it to null so that a later enable can tell that
     * no thread is running.
     */
    public static Thread backgroundThread;
    /**
     * Last general or permission notification built. raisePriority and handleStart pass it to
     * startForeground, so it stays null until one of those builders has run with the indicator on.
     */
    private static Notification foregroundNotification;
    public static String megaByteUnit = "";
    public static String kiloByteUnit = "";
    private static String loadingText = "";
    private static String degreeText = "";

    /**
     * Ticks per second used to turn the process start value read from ProcessInfo.column21 into
     * seconds: 100 when AppSettings.hertz100 is set, otherwise 1000. For example, a start value of
     * 123456 with divisor 100 gives 1234 seconds after boot.
     */
    private static double getUnitDivisor() {
        return AppSettings.hertz100 ? 100 : 1000;
    }

    /**
     * Returned by summarizeNetworkStats when there are no stats to sum; it holds nothing until
     * loadStrings reads the colon string.
     */
    private static String colonText;
    /**
     * Set in loadStrings and rechecked by showGeneralNotification only while it is false, so once
     * access is seen as granted it stays true for the life of the process.
     */
    public static boolean usageAccessGranted = false;
    public static String gigaByteUnit = "";
    private static boolean enableFlag = true;
    private static boolean legacyMode = SystemInfo.isLollipopMinor();
    /**
     * Package last seen in the foreground. getForegroundPackage writes it on the monitor thread
     * and the handler copies it from each Metric; refreshNotification reads it. It is also what
     * getForegroundPackage returns when no recent foreground event exists, so the last app stays
     * on screen.
     */
    private static String currentPackageName = "";
    /**
     * Value taken from each Metric by the handler. The monitor thread fills Metric.value only with
     * CPU usage in notification type 6, and the type 6 icons round and clamp it to 0..100.
     */
    private static double batteryLevelPercent = 0;
    public static boolean serviceStarted = false;
    /**
     * Row switches for the notification layouts. Of these and the switches below, only
     * showTrafficRow changes here: loadFlags turns it off on Lollipop or lower.
     */
    private static boolean showRamLayout = true, showPermissionRow = true, showAppSizeRow = true, showTrafficRow = true;
    /**
     * Counted in monitor passes of about one second each. The general caches are cleared every 600
     * passes, about ten minutes, and the network caches every 60 passes, about one minute.
     */
    private static int cacheClearInterval = 600, netCacheClearInterval = 60;
    /**
     * Incremented by the monitor thread each pass, wrapped to 0 at Integer.MAX_VALUE and reset by
     * clearGeneralCache, clearNetCache and pruneTrafficCache.
     */
    private static int netTickCounter = 0, tickCounter = 0;
    private static boolean showGeneralTraffic = true, showRamRow = true;
    private static boolean showBatteryRow = true, showUptimeRow = true, showDiskRow = true;
    /**
     * Set by loadFlags when the device has soft navigation; on Marshmallow and newer it makes
     * setIconForMode draw bitmap icons instead of picking drawable resources.
     */
    public static boolean useLargeIconMode = false;
    /**
     * Lets showAppNotification swap in the last shown app only once while MoreDialogActivity is
     * shown; the next call clears it and builds normally.
     */
    private static boolean dialogShown = false;
    /**
     * Budgets in bytes, because sizeOf below returns getByteCount: 2097152 bytes is 2 MiB. A 96 by
     * 96 ARGB_8888 icon takes 36864 bytes, so about 56 such bitmaps fit before the least recently
     * used is evicted.
     */
    private static int appIconCacheSize = 2097152, iconCacheSize = 2097152;
    /**
     * App icon bitmaps keyed by package name, filled and read by showAppNotification.
     */
    private static LruCache<String, Bitmap> appIconCache = new LruCache<String, Bitmap>(appIconCacheSize) {
        private int bitmapSize(final String key, final Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        protected int sizeOf(final String key, final Bitmap bitmap) {
            return bitmapSize(key, bitmap);
        }
    };
    /**
     * Rendered traffic icons keyed by value text, a "|" and the unit text, filled by
     * setTrafficIcon so a repeated reading reuses its bitmap.
     */
    private static LruCache<String, Bitmap> iconCache = new LruCache<String, Bitmap>(iconCacheSize) {
        private int bitmapSize(final String key, final Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        protected int sizeOf(final String key, final Bitmap bitmap) {
            return bitmapSize(key, bitmap);
        }
    };
    private static Hashtable<String, Boolean> flagCache = new Hashtable<>();
    /**
     * Labels keyed by package; nothing clears this table, so each app's label is read once per
     * process.
     */
    private static Hashtable<String, String> appNameCache = new Hashtable<>();
    /**
     * Permission summary text and the matching icon view ids per package. clearGeneralCache
     * empties only the text table; the id list is rewritten whenever the text is rebuilt.
     */
    private static Hashtable<String, String> permissionTextCache = new Hashtable<>();
    private static Hashtable<String, ArrayList<Integer>> permissionIdCache = new Hashtable<>();
    private static Hashtable<String, Double> batteryCache = new Hashtable<>();
    private static Hashtable<String, Double> valueCache = new Hashtable<>();
    /**
     * Size labels filled by the package stats observer in showAppNotification and emptied by
     * clearGeneralCache.
     */
    private static Hashtable<String, Labels> packageSizeCache = new Hashtable<>();
    /**
     * Per-package wifi and mobile summaries over 28 days. Entries leave through pruneTrafficCache,
     * removeNetCache or clearNetCache.
     */
    private static Hashtable<String, PeriodInfo> trafficCache = new Hashtable<>();
    /**
     * Holds at most the single key "general", the 28-day device summary shown by
     * showGeneralNotification.
     */
    private static Hashtable<String, PeriodInfo> generalTrafficCache = new Hashtable<>();
    /**
     * Uid and installed answers per package. Nothing clears these two tables, so the first answer
     * for each package is kept for the life of the process.
     */
    private static Hashtable<String, Integer> uidCache = new Hashtable<>();
    private static Hashtable<String, Boolean> installedCache = new Hashtable<>();
    /**
     * Holds the "external_free" and "external_used" byte counts. It is emptied every network
     * interval, by clearGeneralCache and after a failed disk read.
     */
    private static Hashtable<String, Double> storageCache = new Hashtable<>();
    /**
     * Process ids per package, rechecked and refound in showAppNotification whenever one of them
     * has gone.
     */
    private static Hashtable<String, ArrayList<Integer>> processIdCache = new Hashtable<>();
    /**
     * RAM text per package, kept until clearNetCache runs.
     */
    private static Hashtable<String, String> ramTextCache = new Hashtable<>();
    /**
     * Lunar icon data keyed by "day-month-year" with a 1-based month. Nothing removes entries, so
     * each table grows by one entry for each day an icon is drawn.
     */
    private static Hashtable<String, Integer> lunarDayIconCache = new Hashtable<>();
    private static Hashtable<String, Icon> lunarIconCache = new Hashtable<>();
    private static Hashtable<String, Bitmap> lunarBitmapCache = new Hashtable<>();
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("0.#");
    /**
     * Shared calendar read by the date and lunar icon methods. It is replaced only by
     * refreshCalendar, which those methods call when its stored time is 23:59.
     */
    private static Calendar calendar = Calendar.getInstance();
    private static int batteryTemperature = 0;
    /**
     * Side in pixels of every generated icon bitmap; loadStrings and onConfigurationChanged
     * replace it with SystemInfo.getDensityScale.
     */
    public static int iconSize = 96;
    /**
     * Package of the last full app notification. It is set only at the end of a full build, and
     * shown again when the system UI or the more dialog is in front.
     */
    private static String lastNotifiedPackage = "";
    private static boolean firstRun = SystemInfo.isLollipop();
    private static double lastBatteryLevel = 0;
    /**
     * Bound to the main looper, so notification rebuilds run on the main thread rather than on the
     * monitor thread. Message 1 carries a Metric from the thread and message 2 asks to stop
     * monitoring.
     */
    public static Handler uiHandler = new Handler(Looper.getMainLooper()) {
        private Metric metric = null;
        double previousValue = 0, currentValue = 0;
        boolean sent = false, received = false;
        private long lastTime = 0;

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The label and value are copied into static fields before the refresh, because
                // refreshNotification and the type 6 icons read them from there. A message without
                // an object is ignored.
                case 1:
                    if (msg.obj != null) {
                        metric = (Metric) msg.obj;
                        currentPackageName = metric.label;
                        batteryLevelPercent = metric.value;
                        refreshNotification(appContext);
                    }
                    break;
                // Stops the monitor thread and refreshes the notification through
                // setMonitoringEnabled.
                case 2:
                    setMonitoringEnabled(false, appContext);
                    Log.d("AppStatus", "REQUEST_DISABLE_INDICATOR");
                    break;
            }
        }
    };
    /**
     * Filters for the screen on and off broadcasts, both delivered to screenReceiver.
     */
    private IntentFilter screenOnFilter, screenOffFilter;
    private static final Handler mainHandler = new Handler();
    /**
     * Battery readings written by batteryReceiver and, before any broadcast arrives, by
     * loadBatteryInfo. showGeneralNotification divides the voltage by 1000 in place when it is
     * above 1000.
     */
    private static double batteryVoltage = 0;
    private static double batteryFraction = 0;
    private static double batteryLevelRaw = 0, batteryScale = 0;
    /**
     * Traffic counters from the previous screen-on pass and the differences to the current one.
     * The value -1 means no sample yet, so the deltas stay -1 until the second pass.
     */
    private static long lastTotalBytes = -1;
    private static long lastRxBytes = -1;
    private static long lastTxBytes = -1;
    private static long deltaTotalBytes = -1;
    private static long deltaTxBytes = -1;
    private static long deltaRxBytes = -1;
    private static boolean generalCacheCleared = false;
    /**
     * Placeholder shown in the size fields while package sizes are still loading; loadStrings sets
     * it to " - ".
     */
    private static String separator = "";
    private static String todayText = "";
    private static String hourUnitText = "";
    private static String minuteUnitText = "";
    private static String secondUnitText = "";
    /**
     * Text put between permission labels. When useSpacedSeparator is true a space follows it;
     * loadStrings sets both from resources and the locale.
     */
    private static String permissionSeparator = "";
    private static boolean useSpacedSeparator = true;
    /**
     * Total RAM in bytes from ActivityManager.MemoryInfo, read in loadStrings; the RAM row and
     * icons divide by it.
     */
    private static long totalMemory = 0;
    public static boolean configChanged = false;
    /**
     * The service itself, set in onCreate; the handler, restartMonitor and loadStrings rely on it
     * being set.
     */
    public static Context appContext = null;
    /**
     * Result of SystemInfo.hasPsBinary from loadStrings; together with Lollipop or lower it gates
     * the RAM layout in the app notification.
     */
    private static boolean supportsDataUsage = false;
    /**
     * True when ProcessInfo for this app's own pid can be read; running time and RAM figures for
     * other apps are shown only then.
     */
    public static boolean processRunning = false;
    /**
     * Loop condition of the monitor thread; the enable and disable methods switch it, and
     * threadFinished is set once the run method exits.
     */
    public static boolean isRunning = true;
    public static boolean threadFinished = false;
    private ScreenReceiver screenReceiver;
    /**
     * Taken from the "startbyuser" extra of the start intent; when true, handleStart opens
     * MainActivity.
     */
    public boolean startedByUser = false;
    /**
     * Set just before an intended interrupt, so the interrupted thread stops quietly. Without it
     * the thread treats the interrupt as unexpected and starts a new one through restartMonitor.
     */
    private static boolean stoppedByUser = false;
    /**
     * Registered for the sticky ACTION_BATTERY_CHANGED broadcast, so it receives the current state
     * as soon as it is registered and again on each change. Missing extras read as -1.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryLevelRaw = level;
            batteryScale = scale;
            batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // The cast to float avoids integer division: level 57 with scale 100 gives 0.57 rather
            // than 0.
            batteryFraction = (float) level / scale;
        }
    };
    /**
     * The running service, set in onCreate and cleared in onDestroy; lowerPriority and
     * raisePriority need it to change foreground state.
     */
    public static BGService instance = null;
    private static boolean extraFlag = false;
    private static boolean screenOn = false;

    /**
     * TrafficStats.UNSUPPORTED becomes -1, so callers test a single value for a missing counter.
     */
    private static long getTotalRxBytes() {
        final long ret = TrafficStats.getTotalRxBytes();
        return ret == TrafficStats.UNSUPPORTED ? -1 : ret;
    }

    private static long getTotalTxBytes() {
        final long ret = TrafficStats.getTotalTxBytes();
        return ret == TrafficStats.UNSUPPORTED ? -1 : ret;
    }

    @SuppressWarnings({"IntegerDivisionInFloatingPointContext", "NumericCastThatLosesPrecision"})
    public static int getTrafficIconRes(final Context context, final double value) {
        long megabytes = 0;
        if (value < 500) {
            return R.drawable.traffic_white_0_kb;
        } else if (value >= 100000000) {
            return R.drawable.traffic_white_plus_99_mb;
        } else if (value >= 10000000) {
            megabytes = Math.round(value / 1000d / 1000d);
            // Rounding can reach 100 just below the top band, for example 99,600,000 bytes, so
            // that case takes the 99 MB icon.
            if (megabytes >= 100) {
                return R.drawable.traffic_white_99_mb;
            } else {
                return getDrawableId("traffic_white_" + megabytes + "", context);
            }
        } else if (value >= 1000000) {
            if (value == 1000000) {
                return R.drawable.traffic_white_1_mb;
            } else {
                // The formatted MB text is split on a dot or a comma, since the decimal separator
                // depends on the formatting; the whole and fraction parts build a "_dot_" name,
                // and a fraction of "0" drops that part.
                String s = String.format("", value / 1000d / 1000d, Locale.US);
                String wholePart = "";
                String fractionPart = "";
                if (s.contains(".")) {
                    String[] parts = s.split("\\.");
                    wholePart = parts[0];
                    fractionPart = parts[1];
                } else if (s.contains(",")) {
                    String[] parts = s.split(",");
                    wholePart = parts[0];
                    fractionPart = parts[1];
                }
                if (!fractionPart.equals("0")) {
                    s = "traffic_white_" + wholePart + "_dot_" + fractionPart + "";
                } else {
                    s = "traffic_white_" + wholePart + "";
                }

                return getDrawableId(s, context);
            }
        } else if (value >= 100000) {
            double kilobytes = value / 1000;
            if (kilobytes >= 900) {
                return R.drawable.traffic_white_0_dot_9_mb;
            } else if (kilobytes >= 800) {
                return R.drawable.traffic_white_0_dot_8_mb;
            } else if (kilobytes >= 700) {
                return R.drawable.traffic_white_0_dot_7_mb;
            } else if (kilobytes >= 600) {
                return R.drawable.traffic_white_0_dot_6_mb;
            } else if (kilobytes >= 500) {
                return R.drawable.traffic_white_0_dot_5_mb;
            } else if (kilobytes >= 400) {
                return R.drawable.traffic_white_0_dot_4_mb;
            } else if (kilobytes >= 300) {
                return R.drawable.traffic_white_0_dot_3_mb;
            } else if (kilobytes >= 200) {
                return R.drawable.traffic_white_0_dot_2_mb;
            } else if (kilobytes >= 100) {
                return R.drawable.traffic_white_0_dot_1_mb;
            } else {
                return R.drawable.traffic_white_0_dot_1_mb;
            }
        } else {
            // From 1000 bytes up to 100,000, the kB value is formatted into the drawable name; 500
            // to 999 bytes round up to the 1 kB icon.
            if (value >= 1000) {
                double kilobytes = value / 1000;
                return getDrawableId("traffic_white_" + String.format("", kilobytes, Locale.US) + "", context);
            } else if (value >= 500) {
                return R.drawable.traffic_white_1_kb;
            } else return R.drawable.traffic_white_0_kb;
        }
    }

    /**
     * Resolves a drawable name in this package. Resources.getIdentifier returns 0 when the name is
     * unknown; -1 comes back only when the lookup throws. Callers pass the id straight to
     * setSmallIcon.
     */
    public static int getDrawableId(final String resName, final Context context) {
        int id = -1;
        try {
            final Resources resources = context.getResources();
            id = resources.getIdentifier(resName, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Draws any drawable into a new bitmap of its intrinsic size. ARGB_4444 uses half the memory
     * of ARGB_8888. An OutOfMemoryError gives null; an exception from createBitmap is not caught
     * here and reaches the caller's catch.
     */
    private static Bitmap drawableToBitmap(final Drawable drawable) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Sums device traffic on Marshmallow and newer from 28 days ago until now: wifi for
     * networkType 1, mobile for the current subscriber otherwise. The record's start comes from
     * the bucket and its date range is formatted from it. Below Marshmallow, or when any step
     * throws, the result is null; callers treat null as no data.
     */
    public static TrafficRecord queryMonthlySummary(final Context context, final int networkType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final TrafficRecord record = new TrafficRecord();
            final Calendar cal = Calendar.getInstance();
            final long endTime = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_MONTH, -28);
            final long startTime = cal.getTimeInMillis();
            if (networkStatsManager == null) {
                networkStatsManager = context.getSystemService(NetworkStatsManager.class);
            }
            try {
                NetworkStats.Bucket summaryBucket = null;
                if (networkType == 1) {
                    summaryBucket = networkStatsManager.querySummaryForUser(
                            ConnectivityManager.TYPE_WIFI, null, startTime, endTime);
                } else {
                    final TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    final String subscriberId = tel.getSubscriberId();
                    summaryBucket = networkStatsManager.querySummaryForUser(
                            ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime);
                }
                record.bucket = summaryBucket;
                record.startTime = summaryBucket.getStartTimeStamp();
                record.endTime = endTime;
                record.dateRange = DateUtils.formatDateTime(context, record.startTime,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL)
                        + " - "
                        + DateUtils.formatDateTime(context, endTime,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                return record;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Opens per-uid network stats on Marshmallow and newer, from 28 days ago to 23:59:59 today:
     * wifi for networkType 1 and mobile for 2. The stats are returned still open, with the start
     * calendar for date labels; summarizeNetworkStats closes them. Other types, older versions and
     * exceptions give null.
     */
    public static NetworkQuery queryAppNetworkStats(final Context context, final String packageName, final int uid, final int networkType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -28);
            final long startTime = cal.getTimeInMillis();
            Calendar end = Calendar.getInstance();
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 0);
            final long endTime2 = end.getTimeInMillis();
            if (networkStatsManager == null) {
                networkStatsManager = context.getSystemService(NetworkStatsManager.class);
            }
            try {
                NetworkStats networkStats = null;
                if (networkType == 1) {
                    networkStats = networkStatsManager.queryDetailsForUid(
                            ConnectivityManager.TYPE_WIFI, "", startTime, endTime2, uid);
                    final NetworkQuery query = new NetworkQuery();
                    query.stats = networkStats;
                    query.networkType = 1;
                    query.calendar = cal;
                    query.startTime = startTime;
                    query.endTime = endTime2;
                    return query;
                } else if (networkType == 2) {
                    final TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    final String subscriberId = tel.getSubscriberId();
                    networkStats = networkStatsManager.queryDetailsForUid(
                            ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime2, uid);
                    final NetworkQuery query = new NetworkQuery();
                    query.stats = networkStats;
                    query.networkType = 2;
                    query.calendar = cal;
                    query.startTime = startTime;
                    query.endTime = endTime2;
                    return query;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Picks the label helper by SDK level; the legacy one also looks at the permission name, not
     * only its group.
     */
    private static String getPermissionGroupName(final Context context, final PermissionInfo permissionInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getPermissionLabel(context, permissionInfo);
        } else {
            return getPermissionLabelLegacy(context, permissionInfo);
        }
    }

    @SuppressLint("NewApi")
    private static String summarizeNetworkStats(final NetworkQuery networkQuery, final String subject) {
        try {
            long rxBytes = 0;
            long txBytes = 0;
            if (networkQuery != null && networkQuery.stats != null) {
                final NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                while (networkQuery.stats.hasNextBucket()) {
                    networkQuery.stats.getNextBucket(bucket);
                    if (bucket != null) {
                        final long rx = bucket.getRxBytes();
                        final long tx = bucket.getTxBytes();
                        rxBytes += rx;
                        txBytes += tx;
                    }
                }
                networkQuery.stats.close();
                return SystemInfo.formatBytes(rxBytes + txBytes, 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colonText;
    }

    /**
     * stopForeground(true) drops the foreground state and removes its notification; the next
     * refresh posts id 1234 again as an ordinary notification.
     */
    public static void lowerPriority() {
        if (instance != null) {
            instance.stopForeground(true);
        }
        Log.d("AppStatus", "To low priority");
    }

    /**
     * AppSettings.notificationPriority 0 to 4 maps to MAX, HIGH, DEFAULT, LOW and MIN; any other
     * value or a failure falls back to MAX. Before Jelly Bean the builder is left untouched.
     */
    private static void setNotificationPriority(Notification.Builder builder) {
        int pri = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                switch (AppSettings.notificationPriority) {
                    case 0:
                        pri = Notification.PRIORITY_MAX;
                        break;
                    case 1:
                        pri = Notification.PRIORITY_HIGH;
                        break;
                    case 2:
                        pri = Notification.PRIORITY_DEFAULT;
                        break;
                    case 3:
                        pri = Notification.PRIORITY_LOW;
                        break;
                    case 4:
                        pri = Notification.PRIORITY_MIN;
                        break;
                    default:
                        pri = Notification.PRIORITY_MAX;
                        break;
                }
                builder.setPriority(pri);
            } catch (Exception e) {
                builder.setPriority(Notification.PRIORITY_MAX);
            }
        }
    }

    /**
     * The general notification is rebuilt first so foregroundNotification is current.
     * startForeground then uses the same id 1234, so the shown notification becomes the foreground
     * one instead of a second one appearing.
     */
    public static void raisePriority(Context context) {
        if (instance != null) {
            showGeneralNotification(context);
            if (foregroundNotification != null) {
                instance.startForeground(1234, foregroundNotification);
            }
            Log.d("AppStatus", "To high priority");
        }
    }

    /**
     * Uses the last per-pass total; before a second sample exists the delta is -1 and the 0 kB
     * icon is shown.
     */
    private static void setNotificationSmallIcon(final Context context, final Notification.Builder builder) {
        if (builder != null) {
            if (deltaTotalBytes != -1) {
                builder.setSmallIcon(getTrafficIconRes(context, deltaTotalBytes));
            } else {
                builder.setSmallIcon(R.drawable.traffic_white_0_kb);
            }
        }
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    private static void showAppNotification(final Context context, final String givenPackageName, final boolean resetFlag) {
        Notification notification = null;
        if (context != null) {
            String packageName = givenPackageName;
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            }
            if (!AppSettings.indicator) {
                if (notificationManager != null) {
                    notificationManager.cancel(1234);
                }
                Log.d("AppStatus", "canceled");
            } else {
                if (context != null && packageName != null && !packageName.equals("")) {
                    if (isPackageInstalled(context, packageName)) {
                        if (isLauncherPackage(context, packageName)) {
                            showGeneralNotification(context);
                        } else if (isSystemUi(context, packageName)) {
                            // lastNotifiedPackage is set only at the end of a full build, which
                            // this branch never reaches, so the recursion goes one level; an empty
                            // last package stops at the empty check.
                            showAppNotification(context, lastNotifiedPackage, false);
                        } else if (isSettingsPackage(context, packageName)) {
                            showGeneralNotification(context);
                        } else {
                            // While the "more" dialog is open, keep showing the previously shown app once
                            if (MoreDialogActivity.isShown && !dialogShown) {
                                dialogShown = true;
                                showAppNotification(context, lastNotifiedPackage, false);
                            } else {
                                dialogShown = false;
                                // Packages whose name contains the fixed text are not posted
                                // within 7 seconds of MoreDialogActivity.shownTime, so the
                                // notification already shown stays up.
                                if (!packageName.contains("kfsoft.appstatus") || !SystemInfo.isWithinSeconds(MoreDialogActivity.shownTime, System.currentTimeMillis(), 7)) {
                                    if (notificationManager == null) {
                                        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                                    }
                                    final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.custom_notification_final);
                                    final Intent intent = new Intent(context, MainActivity.class);
                                    intent.setAction(Long.toString(System.currentTimeMillis()));
                                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Intent infoIntent = new Intent(context, ActionReceiver.class);
                                    infoIntent.setAction("ACTION_INFO");
                                    infoIntent.putExtra("packageName", packageName);
                                    // Info and clear share request code 3, and more and permission
                                    // share code 4. PendingIntent matching includes the action, so
                                    // each action keeps its own PendingIntent and its own package
                                    // extra.
                                    PendingIntent infoPendingIntent = PendingIntent.getBroadcast(context, 3, infoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Intent moreIntent = new Intent(context, ActionReceiver.class);
                                    moreIntent.setAction("ACTION_MORE");
                                    moreIntent.putExtra("packageName", packageName);
                                    PendingIntent morePendingIntent = PendingIntent.getBroadcast(context, 4, moreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    rv.setOnClickPendingIntent(R.id.ivMore, morePendingIntent);
                                    rv.setOnClickPendingIntent(R.id.moreTouchLayout, morePendingIntent);
                                    Intent cleanIntent = new Intent(context, ActionReceiver.class);
                                    cleanIntent.setAction("ACTION_CLEAR_NET_CACHE");
                                    cleanIntent.putExtra("packageName", packageName);

                                    PendingIntent cleanPendingIntent = PendingIntent.getBroadcast(context, 3, cleanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    rv.setOnClickPendingIntent(R.id.tvAppTrafficWifi, cleanPendingIntent);
                                    rv.setOnClickPendingIntent(R.id.tvAppTrafficMobile, cleanPendingIntent);
                                    rv.setOnClickPendingIntent(R.id.tvAppTrafficDate, cleanPendingIntent);
                                    Intent changePermIntent = new Intent(context, ActionReceiver.class);
                                    changePermIntent.setAction("ACTION_TOGGLE_PERMISSION");
                                    changePermIntent.putExtra("packageName", packageName);

                                    PendingIntent permPendingIntent = PendingIntent.getBroadcast(context, 4, changePermIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    rv.setOnClickPendingIntent(R.id.tvPermission, permPendingIntent);
                                    rv.setOnClickPendingIntent(R.id.permissionIconRow, permPendingIntent);

                                    final Notification.Builder builder = createNotificationBuilder(context);

                                    // Tapping the notification body sends the ACTION_INFO
                                    // broadcast for this package rather than opening an activity.
                                    builder.setSmallIcon(R.drawable.ic_notify).setAutoCancel(false).setOngoing(true).setContentIntent(infoPendingIntent).setContent(rv);
                                    setNotificationPriority(builder);
                                    try {
                                        // A cached bitmap is used as is; otherwise the icon's own
                                        // bitmap is taken when it is a BitmapDrawable, or drawn
                                        // with drawableToBitmap, and cached. When no icon is
                                        // available, or on any failure, the launcher icon is shown
                                        // and nothing is cached.
                                        final Bitmap bmp = appIconCache.get(packageName);
                                        if (bmp == null) {
                                            final Drawable dr = SystemInfo.getAppIcon(packageName, context);
                                            if (dr != null) {
                                                Bitmap iconBitmap = null;
                                                try {
                                                    iconBitmap = ((BitmapDrawable) dr).getBitmap();
                                                } catch (ClassCastException e) {
                                                    iconBitmap = drawableToBitmap(dr);
                                                }
                                                if (iconBitmap != null) {
                                                    rv.setBitmap(R.id.ivImage, "setImageBitmap", iconBitmap);
                                                    appIconCache.put(packageName, iconBitmap);
                                                    Log.d("AppStatus", "load bmp");
                                                } else {
                                                    Log.d("AppStatus", "bmp is null");
                                                }
                                            } else {
                                                rv.setImageViewResource(R.id.ivImage, R.mipmap.ic_launcher);
                                                Log.d("AppStatus", "icon not available");
                                            }
                                        } else {
                                            rv.setBitmap(R.id.ivImage, "setImageBitmap", bmp);
                                        }
                                    } catch (Exception e) {
                                        rv.setImageViewResource(R.id.ivImage, R.mipmap.ic_launcher);
                                    }
                                    // The label is read once per package and reused from
                                    // appNameCache afterwards.
                                    if (!appNameCache.containsKey(packageName)) {
                                        final String appName = SystemInfo.getAppLabel(packageName, context);
                                        rv.setTextViewText(R.id.tvAppName, appName);
                                        appNameCache.put(packageName, appName);
                                    } else {
                                        rv.setTextViewText(R.id.tvAppName, appNameCache.get(packageName));
                                    }

                                    // Per-app traffic needs usage access. Without it, or with the
                                    // row off, the fields show "-" and an empty date.
                                    if (showTrafficRow && usageAccessGranted) {

                                        if (AppSettings.russian) {
                                            rv.setViewVisibility(R.id.tvTrafficFlow, View.GONE);
                                        } else {
                                            rv.setViewVisibility(R.id.tvTrafficFlow, View.VISIBLE);
                                        }

                                        rv.setViewVisibility(R.id.trafficLayout, View.VISIBLE);
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                // On a miss, wifi and mobile totals are queried and
                                                // the date range is formatted from the query's start
                                                // calendar to now. Texts with a space are split into
                                                // number and unit; texts without one show "-". The
                                                // result is cached per package until the network
                                                // caches are cleared.
                                                PeriodInfo info = trafficCache.get(packageName);
                                                if (info == null) {
                                                    // getAppUid returns -1 for an unknown package and
                                                    // the queries still run. A null wifi query makes the
                                                    // next lines throw; the catch below then leaves the
                                                    // fields unset and caches nothing, so the next
                                                    // refresh tries again.
                                                    int uid = getAppUid(packageName, context);
                                                    NetworkQuery wifiQuery = queryAppNetworkStats(context, packageName, uid, 1);
                                                    NetworkQuery mobileQuery = queryAppNetworkStats(context, packageName, uid, 2);
                                                    String wifi = summarizeNetworkStats(wifiQuery, "");
                                                    String mobile = summarizeNetworkStats(mobileQuery, "Mobile");
                                                    String s = DateUtils.formatDateTime(context, wifiQuery.calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL) + " - " + DateUtils.formatDateTime(context, Calendar.getInstance().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                                    final PeriodInfo pInfo = new PeriodInfo();
                                                    pInfo.wifiText = wifi;
                                                    pInfo.mobileText = mobile;
                                                    pInfo.startTime = wifiQuery.startTime;
                                                    pInfo.endTime = wifiQuery.endTime;
                                                    pInfo.calendar = wifiQuery.calendar;
                                                    pInfo.dateRange = s;

                                                    if (wifi.contains(" ")) {
                                                        String[] parts = wifi.split(" ");
                                                        rv.setTextViewText(R.id.tvAppTrafficWifi, parts[0]);
                                                        rv.setTextViewText(R.id.tvAppTrafficWifiUnit, parts[1]);
                                                    } else {
                                                        rv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                                        rv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                                    }

                                                    if (mobile.contains(" ")) {
                                                        String[] parts = mobile.split(" ");
                                                        rv.setTextViewText(R.id.tvAppTrafficMobile, parts[0]);
                                                        rv.setTextViewText(R.id.tvAppTrafficMobileUnit, parts[1]);
                                                    } else {
                                                        rv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                                        rv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                                    }

                                                    rv.setTextViewText(R.id.tvAppTrafficDate, s);
                                                    trafficCache.put(packageName, pInfo);
                                                } else {
                                                    if (info.wifiText.contains(" ")) {
                                                        String[] parts = info.wifiText.split(" ");
                                                        rv.setTextViewText(R.id.tvAppTrafficWifi, parts[0]);
                                                        rv.setTextViewText(R.id.tvAppTrafficWifiUnit, parts[1]);
                                                    } else {
                                                        rv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                                        rv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                                    }

                                                    if (info.mobileText.contains(" ")) {
                                                        String[] parts = info.mobileText.split(" ");
                                                        rv.setTextViewText(R.id.tvAppTrafficMobile, parts[0]);
                                                        rv.setTextViewText(R.id.tvAppTrafficMobileUnit, parts[1]);
                                                    } else {
                                                        rv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                                        rv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                                    }

                                                    rv.setTextViewText(R.id.tvAppTrafficDate, info.dateRange);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (showTrafficRow && !usageAccessGranted) {
                                        rv.setTextViewText(R.id.tvAppTrafficDate, "");
                                        rv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                        rv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                        rv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                        rv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                    } else if (!showTrafficRow) {
                                        rv.setTextViewText(R.id.tvAppTrafficDate, "");
                                        rv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                        rv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                        rv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                        rv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                    }

                                    // The RAM layout replaces the traffic layout only on Lollipop
                                    // or lower with a ps binary; otherwise the RAM layout is
                                    // hidden.
                                    if (showRamLayout && SystemInfo.isLollipopOrLower() && supportsDataUsage) {
                                        rv.setViewVisibility(R.id.trafficLayout, View.GONE);
                                        if (packageManager == null) {
                                            packageManager = context.getPackageManager();
                                        }
                                        if (activityManager == null) {
                                            activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                                        }

                                        // Cached pids are refreshed when any of them no longer exists
                                        if (processIdCache.containsKey(packageName)) {
                                            final ArrayList<Integer> myList = processIdCache.get(packageName);
                                            boolean clear = false;
                                            // The cached list is refound when any pid has gone; an
                                            // empty list is refound on every call.
                                            for (int i = 0; i != myList.size(); i++) {
                                                final int pid = myList.get(i);
                                                if (!SystemInfo.pidExists(pid)) {
                                                    clear = true;
                                                    break;
                                                }
                                            }
                                            if (clear || myList.size() == 0) {
                                                final ArrayList<Integer> pidList = SystemInfo.findPids(packageName);
                                                processIdCache.put(packageName, pidList);
                                            }
                                        } else {
                                            final ArrayList<Integer> pidList = SystemInfo.findPids(packageName);
                                            processIdCache.put(packageName, pidList);
                                        }

                                        try {
                                            // A package without version info keeps whatever the
                                            // layout holds; the exception is only logged.
                                            final PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, 0);
                                            rv.setTextViewText(R.id.tvVersion, pkgInfo.versionName);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                        final int[] pidList = SystemInfo.toIntArray(processIdCache.get(packageName));

                                        if (pidList.length > 0 && processRunning) {
                                            try {
                                                // Running time is uptime minus process start. With
                                                // uptime 5000 seconds and a start value of 123456 at
                                                // divisor 100, the start is 1234 seconds and the
                                                // text shows 3766 seconds.
                                                final ProcessInfo processInfo = SystemInfo.readProcessInfo(pidList[0]);
                                                if (processInfo != null) {
                                                    final double divisor = getUnitDivisor();
                                                    long ut = (long) SystemInfo.getUptimeSeconds();
                                                    long st = (long) (Double.parseDouble(processInfo.column21) / divisor);
                                                    ut = ut - st;
                                                    rv.setTextViewText(R.id.tvAppRunningTime, SystemInfo.formatElapsed(ut));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                rv.setTextViewText(R.id.tvAppRunningTime, "-");
                                            }

                                            // getTotalPss reports kilobytes, so the sum is
                                            // multiplied by 1024. For example, 20,000 kB gives
                                            // 20,480,000 bytes. The text is kept in ramTextCache
                                            // until clearNetCache.
                                            if (!ramTextCache.containsKey(packageName)) {
                                                final Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(pidList);
                                                long total = 0;
                                                for (int i = 0; i != memInfo.length; i++) {
                                                    total += memInfo[i].getTotalPss();
                                                }

                                                String ramText = SystemInfo.formatBytesShort(total * 1024, 1);

                                                rv.setTextViewText(R.id.tvAppRam, ramText);
                                                ramTextCache.put(packageName, ramText);
                                            } else {
                                                rv.setTextViewText(R.id.tvAppRam, ramTextCache.get(packageName));
                                            }
                                        } else {
                                            rv.setTextViewText(R.id.tvAppRunningTime, "-");
                                            rv.setTextViewText(R.id.tvAppRam, "-");
                                        }
                                    } else {
                                        rv.setViewVisibility(R.id.ramLayout, View.GONE);
                                    }

                                    // Builds a list of labels from the requested permissions,
                                    // skipping any label that the text built so far already
                                    // contains, and collects the icon view id for each one that
                                    // maps to an icon. The text and ids are cached per package.
                                    if (showPermissionRow) {
                                        String permString = "";
                                        if (!permissionTextCache.containsKey(packageName)) {
                                            ArrayList<PermissionInfo> list = SystemInfo.getRequestedPermissions(packageManager, packageName);
                                            ArrayList<Integer> iconIdList = new ArrayList<Integer>();
                                            for (int i = 0; i != list.size(); i++) {
                                                PermissionInfo info = list.get(i);
                                                String permName = getPermissionGroupName(context, info);
                                                int iconId = getPermissionIconIdForSdk(context, info);
                                                if (!permString.contains(permName)) {
                                                    if (useSpacedSeparator) {
                                                        permString += permName + permissionSeparator + " ";
                                                    } else {
                                                        permString += permName + permissionSeparator;
                                                    }
                                                }
                                                if (iconId != -1) {
                                                    iconIdList.add(iconId);
                                                }
                                            }
                                            // Trims the text, drops one final character when it
                                            // ends with the trimmed separator and appends " ...".
                                            // With "," as separator, "Camera, Location," becomes
                                            // "Camera, Location ...".
                                            permString = permString.trim();
                                            if (permString.endsWith(permissionSeparator.trim())) {
                                                permString = permString.substring(0, permString.length() - 1);
                                            }
                                            permString = permString + " ...";

                                            // All nine icons are hidden first, then only the
                                            // collected ids are shown. A repeated id is shown
                                            // twice, which changes nothing.
                                            if (AppSettings.permissionShowIcon) {
                                                setPermissionIconsVisible(rv, false);
                                                for (int i = 0; i != iconIdList.size(); i++) {
                                                    final int id = iconIdList.get(i);
                                                    rv.setViewVisibility(id, View.VISIBLE);
                                                }
                                            } else {
                                                setPermissionIconsVisible(rv, false);
                                            }

                                            permissionTextCache.put(packageName, permString);

                                            permissionIdCache.put(packageName, iconIdList);
                                        } else {
                                            permString = permissionTextCache.get(packageName);
                                            if (AppSettings.permissionShowIcon) {
                                                if (permissionIdCache.containsKey(packageName)) {
                                                    ArrayList<Integer> iconIdList = permissionIdCache.get(packageName);
                                                    if (iconIdList != null) {
                                                        setPermissionIconsVisible(rv, false);
                                                        for (int i = 0; i != iconIdList.size(); i++) {
                                                            final int id = iconIdList.get(i);
                                                            rv.setViewVisibility(id, View.VISIBLE);
                                                        }
                                                    } else {
                                                        setPermissionIconsVisible(rv, false);
                                                    }
                                                }
                                            } else {
                                                setPermissionIconsVisible(rv, false);
                                            }
                                        }

                                        // With nothing collected the text is only "...", so the
                                        // no-dangerous-permission string is shown instead.
                                        if (permString.trim().equals("") || permString.trim().equals("...")) {
                                            permString = context.getString(R.string.no_dangerous_permission);
                                        }

                                        rv.setTextViewText(R.id.tvPermission, permString);

                                        // Either the icon row or the text is shown, never both.
                                        if (AppSettings.permissionShowIcon) {
                                            rv.setViewVisibility(R.id.tvPermission, View.GONE);
                                            rv.setViewVisibility(R.id.permissionIconRow, View.VISIBLE);
                                        } else {
                                            rv.setViewVisibility(R.id.tvPermission, View.VISIBLE);
                                            rv.setViewVisibility(R.id.permissionIconRow, View.GONE);
                                        }
                                    }

                                    if (showAppSizeRow) {
                                        try {
                                            // Cached sizes are shown directly. On a miss the
                                            // observer fills the cache under the name in
                                            // PackageStats, and this build shows the separator in
                                            // all three fields.
                                            if (packageSizeCache.containsKey(packageName)) {

                                                Labels labels = packageSizeCache.get(packageName);
                                                rv.setTextViewText(R.id.tvAppSize, labels.appSize);
                                                rv.setTextViewText(R.id.tvCacheSize, labels.cacheSize);
                                                rv.setTextViewText(R.id.tvDataSize, labels.dataSize);
                                            } else {
                                                if (packageManager == null) {
                                                    packageManager = context.getPackageManager();
                                                }
                                                // Sizes arrive asynchronously and are shown on a later refresh
                                                IPackageStatsObserver.Stub stub = new IPackageStatsObserver.Stub() {

                                                    @SuppressLint("NewApi")
                                                    @Override
                                                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                                        long cacheSize = pStats.cacheSize;
                                                        long codeSize = pStats.codeSize;
                                                        long dataSize = pStats.dataSize;
                                                        if (succeeded) {
                                                            try {
                                                                Labels labels = new Labels();
                                                                labels.cacheSize = SystemInfo.formatBytesShort(cacheSize, 2);
                                                                labels.appSize = SystemInfo.formatBytesShort(codeSize, 2);
                                                                labels.dataSize = SystemInfo.formatBytesShort(dataSize, 2);
                                                                packageSizeCache.put(pStats.packageName, labels);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                };

                                                try {
                                                    // getPackageSizeInfo is reached by reflection by
                                                    // name. When it is missing or fails, the cache stays
                                                    // empty and the fields keep showing the separator.
                                                    Method methodGetPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, Class.forName("android.content.pm.IPackageStatsObserver"));
                                                    methodGetPackageSizeInfo.invoke(packageManager, packageName, stub);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                rv.setTextViewText(R.id.tvAppSize, separator);
                                                rv.setTextViewText(R.id.tvCacheSize, separator);
                                                rv.setTextViewText(R.id.tvDataSize, separator);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            rv.setTextViewText(R.id.tvAppSize, separator);
                                            rv.setTextViewText(R.id.tvCacheSize, separator);
                                            rv.setTextViewText(R.id.tvDataSize, separator);
                                        }
                                    }

                                    // Runs after the layout is filled; it may replace the
                                    // ic_notify small icon set above and add a large icon.
                                    setIconForMode(context, builder);

                                    lastNotifiedPackage = packageName;
                                    // The collapsed view is a copy without the traffic flow row;
                                    // the full layout becomes bigContentView.
                                    final RemoteViews rvSmall = rv.clone();
                                    rvSmall.setViewVisibility(R.id.trafficFlowRow, View.GONE);
                                    builder.setContent(rvSmall);
                                    notification = builder.build();
                                    notification.bigContentView = rv;

                                    SystemInfo.reportCustomData("prepareCustomNotification:beforeNotify", "BEFORE NOTIFY");
                                    // Same id as the foreground notification, so this replaces
                                    // whatever notification is shown.
                                    notificationManager.notify(1234, notification);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Before Jelly Bean MR2, the service goes to the foreground with an empty Notification. Newer
     * versions go to the foreground only with the indicator on and a notification built; otherwise
     * the service stays in the background. A null intent, as after a sticky restart, counts as not
     * started by the user.
     */
    private void handleStart(final Intent intent) {
        try {
            if (intent == null) {
                startedByUser = false;
            } else {
                startedByUser = intent.getBooleanExtra("startbyuser", false);
            }
            serviceStarted = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(1234, new Notification());
            } else if (AppSettings.indicator) {
                showGeneralNotification(appContext);
                if (foregroundNotification != null) {
                    startForeground(1234, foregroundNotification);
                    SystemInfo.reportCustomData("startForeground", "true");
                }
            }

            if (startedByUser) {
                final Intent mainIntent = new Intent();
                mainIntent.setClass(this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets all nine permission icon views to the same visibility; the callers shown pass false,
     * then show the icons they need.
     */
    private static void setPermissionIconsVisible(RemoteViews rv, boolean visible) {
        if (visible) {
            rv.setViewVisibility(R.id.ivPermissionCalendar, View.VISIBLE);
            rv.setViewVisibility(R.id.ivPermissionMic, View.VISIBLE);
            rv.setViewVisibility(R.id.ivPermissionLocation, View.VISIBLE);
            rv.setViewVisibility(R.id.ivPermissionStorage, View.VISIBLE);
            rv.setViewVisibility(R.id.ivPermissionSMS, View.VISIBLE);
            rv.setViewVisibility(R.id.ivPermissionPhone, View.VISIBLE);
            rv.setViewVisibility(R.id.ivPermissionCamera, View.VISIBLE);
            rv.setViewVisibility(R.id.ivPermissionContact, View.VISIBLE);
            rv.setViewVisibility(R.id.ivPermissionSensor, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.ivPermissionCalendar, View.GONE);
            rv.setViewVisibility(R.id.ivPermissionMic, View.GONE);
            rv.setViewVisibility(R.id.ivPermissionLocation, View.GONE);
            rv.setViewVisibility(R.id.ivPermissionStorage, View.GONE);
            rv.setViewVisibility(R.id.ivPermissionSMS, View.GONE);
            rv.setViewVisibility(R.id.ivPermissionPhone, View.GONE);
            rv.setViewVisibility(R.id.ivPermissionCamera, View.GONE);
            rv.setViewVisibility(R.id.ivPermissionContact, View.GONE);
            rv.setViewVisibility(R.id.ivPermissionSensor, View.GONE);
        }
    }

    /**
     * Disabling clears isRunning and, when a thread exists, sets stoppedByUser before interrupting
     * it so it does not restart itself. It then refreshes the notification. Enabling starts a
     * thread only when monitoring is off and no thread exists, so repeated calls do nothing.
     */
    public static void setMonitoringEnabled(final boolean enabled, final Context context) {
        if (!enabled) {
            isRunning = false;
            if (backgroundThread != null) {
                stoppedByUser = true;
                backgroundThread.interrupt();
                backgroundThread = null;
                refreshNotification(context);
            }
        } else if (!isRunning && backgroundThread == null) {
            isRunning = true;
            startMonitorThread(context);
            refreshNotification(context);
        }
    }

    /**
     * Replaces any running thread and resets both counters. Each pass waits about a second, clears
     * caches on schedule and, while the screen is on, posts the foreground package and traffic
     * deltas to uiHandler. A screen-off pass stops monitoring quietly. An unexpected interrupt
     * starts a new thread; any other exception ends it.
     */
    private static void startMonitorThread(final Context context) {
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }
        tickCounter = 0;
        netTickCounter = 0;
        backgroundThread = new Thread() {
            public double cpuUsage = 0.0;

            @Override
            public void run() {
                super.run();
                try {
                    while (isRunning && !AppSettings.exit) {
                        cpuUsage = 0;
                        final Metric metric = new Metric();
                        tickCounter++;
                        netTickCounter++;
                        if (tickCounter == Integer.MAX_VALUE) {
                            tickCounter = 0;
                        }
                        // clearGeneralCache also resets tickCounter, so the next general clear is
                        // again 600 passes away.
                        if (tickCounter % cacheClearInterval == 0) {
                            clearGeneralCache();
                        }
                        if (netTickCounter == Integer.MAX_VALUE) {
                            netTickCounter = 0;
                        }
                        // The traffic cache is pruned only while a network is connected; the
                        // storage cache is emptied every 60 passes either way.
                        if (netTickCounter % netCacheClearInterval == 0) {
                            if (SystemInfo.isNetworkConnected(context)) {
                                pruneTrafficCache(context);
                            }
                            storageCache.clear();
                        }

                        // Measuring CPU usage takes one second, so it replaces the sleep
                        if (AppSettings.notificationType == 6) {
                            cpuUsage = SystemInfo.getCpuUsage(1000);
                            metric.value = cpuUsage;
                        } else {
                            Thread.sleep(1000);
                        }

                        if (SystemInfo.isScreenOn(context)) {
                            final String s = getForegroundPackage(context);
                            final String label = s.equals("") ? "" : s;
                            // The total stays 0 when either counter is unsupported. Deltas are
                            // computed only once a previous sample exists: a previous total of
                            // 1,000,000 and a current total of 1,004,500 give a delta of 4,500
                            // bytes.
                            long t = 0;
                            final long rx = getTotalRxBytes();
                            final long tx = getTotalTxBytes();
                            if (rx != -1 && tx != -1) {
                                t = rx + tx;
                            }
                            if (lastTotalBytes != -1) {
                                deltaTotalBytes = t - lastTotalBytes;
                                deltaRxBytes = rx - lastRxBytes;
                                deltaTxBytes = tx - lastTxBytes;
                            }
                            metric.label = label;
                            final Message msg = new Message();
                            msg.obj = metric;
                            msg.what = 1;
                            // The Metric goes to the main thread; the counters are saved after
                            // sending, ready for the next pass.
                            uiHandler.sendMessage(msg);
                            lastTotalBytes = t;
                            lastRxBytes = rx;
                            lastTxBytes = tx;
                        } else {
                            Log.d("AppStatus", "LONG SLEEP...");
                            // This clears isRunning and interrupts this thread with stoppedByUser
                            // set; the loop ends because isRunning is now false.
                            setMonitoringEnabledQuiet(false, context);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d("AppStatus", "Thread stopped (INT USER) -------------------------");
                    if (stoppedByUser) {
                        stoppedByUser = false;
                    } else {
                        e.printStackTrace();
                        stoppedByUser = false;
                        restartMonitor();
                    }
                } catch (Exception e) {
                    Log.d("AppStatus", "Thread stopped (EX) -------------------------");
                    e.printStackTrace();
                }
                // Set on every exit path of the run method, whichever way the loop ended.
                threadFinished = true;
            }
        };
        backgroundThread.start();
    }

    /**
     * Answers from installedCache when present. Otherwise only NameNotFoundException counts as not
     * installed; any other exception leaves the answer true. Hashtable rejects null keys, so the
     * name must not be null.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        boolean ok = true;
        if (!installedCache.containsKey(packageName)) {
            final PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                ok = false;
            } catch (Exception e) {

            }
            installedCache.put(packageName, ok);
        } else {
            ok = installedCache.get(packageName);
        }
        return ok;
    }

    /**
     * Caches the uid of a found package. An unknown package logs and returns -1 without caching,
     * so the next call looks it up again.
     */
    private static int getAppUid(final String packageName, final Context context) {
        try {
            if (uidCache.containsKey(packageName)) {
                return uidCache.get(packageName);
            } else {
                if (uidPackageManager == null) {
                    uidPackageManager = context.getPackageManager();
                }
                final ApplicationInfo appInfo = uidPackageManager.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
                uidCache.put(packageName, appInfo.uid);
                return appInfo.uid;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("AppStatus", "PK Not found:" + packageName);
            return -1;
        }
    }

    /**
     * For system permission groups, the permission name is checked first: for example, any name
     * containing EXTERNAL_STORAGE maps to storage, whatever its group. Next comes the group key,
     * in a fixed order with the first match winning. A missing group, a non-system group or no
     * match returns an empty label.
     */
    private static String getPermissionLabelLegacy(Context context, PermissionInfo info) {
        if (info != null) {
            try {
                String group = info.group;
                if (group != null) {
                    if (group.contains("android.permission-group.")) {
                        String key = group.replace("android.permission-group.", "");
                        if (info.name.contains("CAMERA")) {
                            return context.getString(R.string.camera);
                        }
                        if (info.name.contains("RECORD_AUDIO")) {
                            return context.getString(R.string.microphone);
                        }
                        if (info.name.contains("SMS")) {
                            return context.getString(R.string.sms);
                        }
                        if (info.name.contains("CONTACTS")) {
                            return context.getString(R.string.contacts);
                        }
                        if (info.name.contains("EXTERNAL_STORAGE")) {
                            return context.getString(R.string.storage);
                        }
                        if (info.name.contains("CALENDAR")) {
                            return context.getString(R.string.calendar);
                        }

                        if (key.contains("CALENDAR")) {
                            return context.getString(R.string.calendar);
                        } else if (key.contains("CAMERA")) {
                            return context.getString(R.string.camera);
                        } else if (key.contains("CONTACTS")) {
                            return context.getString(R.string.contacts);
                        } else if (key.contains("LOCATION")) {
                            return context.getString(R.string.location);
                        } else if (key.contains("MICROPHONE")) {
                            return context.getString(R.string.microphone);
                        } else if (key.contains("PHONE")) {
                            return context.getString(R.string.phone);
                        } else if (key.contains("SENSORS")) {
                            return context.getString(R.string.sensors);
                        } else if (key.contains("SMS")) {
                            return context.getString(R.string.sms);
                        } else if (key.contains("STORAGE")) {
                            return context.getString(R.string.storage);
                        }
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Takes a fresh Calendar for the date and lunar icons.
     */
    public static void refreshCalendar() {
        calendar = Calendar.getInstance();
    }

    /**
     * With the keyguard locked, only the general summary is shown; otherwise the notification is
     * built for currentPackageName.
     */
    public static void refreshNotification(final Context context) {
        if (SystemInfo.isKeyguardLocked(context)) {
            showGeneralNotification(context);
        } else {
            showAppNotification(context, currentPackageName, true);
        }
    }

    /**
     * Chooses the notification icon from AppSettings.notificationType: 1 traffic, 2 battery, 3
     * RAM, 4 date, 5 lunar, 6 the Metric value. Bitmap icons need Icon, so they are used only on
     * Marshmallow and newer with useLargeIconMode; other cases pick drawable resources. Other
     * types keep the icon already set.
     */
    private static void setIconForMode(final Context context, Notification.Builder builder) {
        final int type = AppSettings.notificationType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (useLargeIconMode) {
                if (type == 1) {
                    setTrafficIcon(context, builder);
                } else if (type == 3) {
                    setMemoryIcon(context, builder);
                } else if (type == 2) {
                    setBatteryLevelLargeIcon(context, builder);
                } else if (type == 4) {
                    setDateTextIcon(context, builder);
                } else if (type == 5) {
                    setLunarDateIcon(context, builder);
                } else if (type == 6) {
                    setBatteryPercentIcon(context, builder);
                }
            } else {
                if (type == 1) {
                    setNotificationSmallIcon(context, builder);
                } else if (type == 3) {
                    setRamIcon(context, builder);
                } else if (type == 2) {
                    setBatteryIcon(context, builder);
                } else if (type == 4) {
                    setDayOfMonthIcon(context, builder);
                } else if (type == 5) {
                    setLunarIcon(context, builder);
                } else if (type == 6) {
                    setBatteryLevelIcon(context, builder);
                }
            }
        } else {
            if (type == 1) {
                setNotificationSmallIcon(context, builder);
            } else if (type == 3) {
                setRamIcon(context, builder);
            } else if (type == 2) {
                setBatteryIcon(context, builder);
            } else if (type == 4) {
                setDayOfMonthIcon(context, builder);
            } else if (type == 5) {
                setLunarIcon(context, builder);
            } else if (type == 6) {
                setBatteryLevelIcon(context, builder);
            }
        }
    }

    /**
     * Opens the system uninstall screen for the package, asking for a result. Null or empty names
     * are ignored and any failure to start the screen is swallowed.
     */
    public static void uninstallPackage(final Context context, final String packageName) {
        try {
            if (packageName == null || packageName.equals("")) {
            } else {
                final Intent intentDelete = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intentDelete.setData(Uri.parse("package:" + packageName));
                intentDelete.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                intentDelete.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentDelete);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Same state changes as setMonitoringEnabled without refreshing the notification; the monitor
     * thread uses it to stop itself when the screen is off.
     */
    public static void setMonitoringEnabledQuiet(final boolean enabled, final Context context) {
        if (!enabled) {
            isRunning = false;
            if (backgroundThread != null) {
                stoppedByUser = true;
                backgroundThread.interrupt();
                backgroundThread = null;
            }
        } else if (!isRunning && backgroundThread == null) {
            isRunning = true;
            startMonitorThread(context);
        }
    }

    /**
     * Maps system permission groups to localized labels by key, checked in a fixed order with the
     * first match winning. For example, a LOCATION group gives the location label. A missing,
     * non-system or unmatched group returns an empty label.
     */
    private static String getPermissionLabel(Context context, PermissionInfo info) {
        if (info != null) {
            try {
                String group = info.group;
                if (group != null) {
                    if (group.contains("android.permission-group.")) {
                        String key = group.replace("android.permission-group.", "");
                        if (key.contains("CALENDAR")) {
                            return context.getString(R.string.calendar);
                        } else if (key.contains("CAMERA")) {
                            return context.getString(R.string.camera);
                        } else if (key.contains("CONTACTS")) {
                            return context.getString(R.string.contacts);
                        } else if (key.contains("LOCATION")) {
                            return context.getString(R.string.location);
                        } else if (key.contains("MICROPHONE")) {
                            return context.getString(R.string.microphone);
                        } else if (key.contains("PHONE")) {
                            return context.getString(R.string.phone);
                        } else if (key.contains("SENSORS")) {
                            return context.getString(R.string.sensors);
                        } else if (key.contains("SMS")) {
                            return context.getString(R.string.sms);
                        } else if (key.contains("STORAGE")) {
                            return context.getString(R.string.storage);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Resets tickCounter and empties the permission text, package sizes and storage caches; the
     * next builds read them again.
     */
    public static void clearGeneralCache() {
        tickCounter = 0;
        generalCacheCleared = false;
        Log.d("AppStatus", "### Clear Genarl Cache...");
        permissionTextCache.clear();
        packageSizeCache.clear();
        storageCache.clear();
    }

    /**
     * Builds the device summary notification with a full and a compact layout filled with the same
     * rows: uptime and deep sleep, RAM, disk, battery and traffic. On Lollipop and newer without
     * usage access, it posts the permission notification instead. The result is kept in
     * foregroundNotification for startForeground and posted with id 1234.
     */
    public static void showGeneralNotification(final Context context) {
        Notification notification = null;
        if (context != null) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            }
            if (SystemInfo.isLollipopOrNewer() && !usageAccessGranted) {
                usageAccessGranted = SystemInfo.hasUsageStatsAccess(context);
                if (!usageAccessGranted) {
                    showPermissionNotification(context);
                    return;
                }
            }

            if (!AppSettings.indicator) {
                if (notificationManager != null) {
                    notificationManager.cancel(1234);
                }
            } else {
                if (context != null) {
                    if (notificationManager == null) {
                        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    }
                    if (packageManager == null) {
                        packageManager = context.getPackageManager();
                    }
                    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.general_notification);
                    RemoteViews compactRv = new RemoteViews(context.getPackageName(), R.layout.general_notification_small);

                    final Intent intentGeneral = new Intent(context, MainActivity.class);
                    intentGeneral.setAction(Long.toString(System.currentTimeMillis()));
                    PendingIntent pendingIntentGeneral = PendingIntent.getActivity(context, 0, intentGeneral, PendingIntent.FLAG_UPDATE_CURRENT);

                    final Notification.Builder builder = createCompactNotificationBuilder(context);

                    builder.setSmallIcon(R.drawable.ic_notify).setAutoCancel(false).setOngoing(true).setContentIntent(pendingIntentGeneral).setContent(compactRv);
                    if (SystemInfo.isLollipopOrNewer()) {
                        // VISIBILITY_SECRET keeps this notification off secure lock screens.
                        builder.setVisibility(Notification.VISIBILITY_SECRET);
                    }
                    setNotificationPriority(builder);

                    if (showUptimeRow) {
                        // elapsedRealtime counts deep sleep and uptimeMillis does not, so their
                        // difference is the time spent asleep since boot.
                        final long ms = elapsedMillis();
                        final double deepSleepPercent = getDeepSleepPercent(context);
                        rv.setTextViewText(R.id.tvDeepSleep, String.format("", deepSleepPercent) + "%");
                        compactRv.setTextViewText(R.id.tvDeepSleep, String.format("", deepSleepPercent) + "%");
                        final String uptimeString = SystemInfo.formatDuration(ms / 1000, context.getString(R.string.day_unit), context.getString(R.string.hour_unit), context.getString(R.string.minute_unit), context.getString(R.string.second_unit));
                        rv.setTextViewText(R.id.tvUptime, uptimeString);
                        compactRv.setTextViewText(R.id.tvUptime, uptimeString);
                        rv.setViewVisibility(R.id.upTimeLayout, View.VISIBLE);
                        compactRv.setViewVisibility(R.id.upTimeLayout, View.VISIBLE);
                    } else {
                        rv.setViewVisibility(R.id.upTimeLayout, View.GONE);
                        compactRv.setViewVisibility(R.id.upTimeLayout, View.GONE);
                    }

                    if (showRamRow) {
                        final long avail = SystemInfo.getAvailableMemory(context);
                        // For example, 1.5 GB free of 4 GB gives 37 percent free, and the pie is
                        // drawn for 63 percent used.
                        final Long actualPercent = (long) ((float) avail / totalMemory * 100);
                        long available = avail;
                        String textToSet = "";
                        // Values of 1 GiB or more get one decimal; smaller ones get none. The
                        // second line shows the used amount, total minus available.
                        if (available >= 1024 * 1024 * 1024) {
                            rv.setTextViewText(R.id.tvAvailMem, SystemInfo.formatBytesShort(available, 1));
                            compactRv.setTextViewText(R.id.tvAvailMem, SystemInfo.formatBytesShort(available, 1));
                        } else {
                            rv.setTextViewText(R.id.tvAvailMem, SystemInfo.formatBytesShort(available, 0));
                            compactRv.setTextViewText(R.id.tvAvailMem, SystemInfo.formatBytesShort(available, 0));
                        }

                        if (totalMemory >= 1024 * 1024 * 1024) {
                            textToSet += "" + SystemInfo.formatBytesShort(totalMemory - available, 1);
                        } else {
                            textToSet += "" + SystemInfo.formatBytesShort(totalMemory - available, 0);
                        }
                        rv.setTextViewText(R.id.tvAvailMemL2, textToSet);
                        compactRv.setTextViewText(R.id.tvAvailMemL2, textToSet);
                        PieDrawable pieDrawable = new PieDrawable(context, context.getResources(), Integer.valueOf("" + (100 - actualPercent)));
                        int h = SystemInfo.dpToPx(context, 24.0F);
                        Bitmap bitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        pieDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        pieDrawable.draw(canvas);
                        rv.setImageViewBitmap(R.id.ivRamImage, bitmap);
                        compactRv.setImageViewBitmap(R.id.ivRamImage, bitmap);
                    }

                    if (showDiskRow) {
                        try {
                            double freeSpace = 0, usedSpace = 0;
                            // Free and used byte counts are cached until the storage cache is next
                            // emptied, so the disk is not read on every refresh.
                            if (!storageCache.containsKey("external_free")) {
                                freeSpace = SystemInfo.getFreeStorage(context);
                                storageCache.put("external_free", freeSpace);
                            } else {
                                freeSpace = storageCache.get("external_free");
                            }
                            if (!storageCache.containsKey("external_used")) {
                                usedSpace = SystemInfo.getUsedStorage(context);
                                storageCache.put("external_used", usedSpace);
                            } else {
                                usedSpace = storageCache.get("external_used");
                            }
                            String free = "", used = "";
                            // Below 1 GiB the number is in MB with no decimals, otherwise in GB;
                            // no unit is appended here.
                            if (freeSpace < 1024 * 1024 * 1024) {
                                free = (SystemInfo.integerFormat.format(freeSpace / 1024d / 1024d) + "");
                            } else {
                                free = (SystemInfo.decimalFormat.format(freeSpace / 1024d / 1024d / 1024d) + "");
                            }
                            if (usedSpace < 1024 * 1024 * 1024) {
                                used = (SystemInfo.integerFormat.format(usedSpace / 1024d / 1024d) + "");
                            } else {
                                used = (SystemInfo.decimalFormat.format(usedSpace / 1024d / 1024d / 1024d) + "");
                            }

                            rv.setTextViewText(R.id.ivDiskFree, free);
                            rv.setTextViewText(R.id.ivDiskUsed, used);
                            compactRv.setTextViewText(R.id.ivDiskFree, free);
                            compactRv.setTextViewText(R.id.ivDiskUsed, used);
                            // The pie shows the used percentage: 16 GiB free and 48 GiB used gives
                            // 100 minus 25, so 75.
                            PieDrawable pieDrawable = new PieDrawable(context, context.getResources(), (int) (100d - (freeSpace / (usedSpace + freeSpace) * 100)));
                            int h = SystemInfo.dpToPx(context, 24.0F);
                            Bitmap bitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            pieDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            pieDrawable.draw(canvas);
                            rv.setImageViewBitmap(R.id.ivDiskImage, bitmap);
                            compactRv.setImageViewBitmap(R.id.ivDiskImage, bitmap);
                        } catch (Exception e) {
                            // Emptying the cache after a failure makes the next refresh read the
                            // disk again.
                            if (storageCache != null) {
                                storageCache.clear();
                            }
                            e.printStackTrace();
                        }
                    }

                    if (showBatteryRow) {
                        loadBatteryInfo(context);
                        // A voltage above 1000 is taken as millivolts and scaled in place: 4123
                        // becomes 4.123. The next battery broadcast sets the raw value again.
                        if (batteryVoltage > 1000) {
                            batteryVoltage = batteryVoltage / 1000;
                        }
                        String s = String.format("", batteryVoltage) + "";
                        rv.setTextViewText(R.id.tvBatVolt, s);
                        compactRv.setTextViewText(R.id.tvBatVolt, s);
                        // With a scale of exactly 100, the raw level is used directly; otherwise
                        // the rounded fraction is used. For example, level 57 with scale 100 shows
                        // 57%.
                        double fraction = Math.round(batteryFraction * 100);
                        int levelValue = (int) fraction;
                        if (batteryScale == 100.0)
                            levelValue = (int) batteryLevelRaw;

                        rv.setTextViewText(R.id.tvBatLevel, levelValue + "%");
                        compactRv.setTextViewText(R.id.tvBatLevel, levelValue + "%");
                        ProgressDrawable progressDrawable = new ProgressDrawable(context, context.getResources(), levelValue);
                        int height = SystemInfo.dpToPx(context, 20.0F);
                        int width = SystemInfo.dpToPx(context, 12.0F);
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        progressDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        progressDrawable.draw(canvas);
                        rv.setImageViewBitmap(R.id.ivBatImage, bitmap);
                        compactRv.setImageViewBitmap(R.id.ivBatImage, bitmap);
                    }

                    // On Lollipop or lower this row shows rates for the last pass: download in the
                    // wifi field and upload in the mobile field. Bytes are divided by 1000 up to
                    // MB and GB. 2,345,000 bytes become 2345 kB and then 2.345 MB, and 250 bytes
                    // show as 0.25 kB. Nothing is set before a second sample exists.
                    if (SystemInfo.isLollipopOrLower()) {
                        if (deltaTotalBytes != -1) {

                            String unit = byteUnit;
                            double numValue = deltaRxBytes;
                            if (deltaRxBytes == 0) {
                                numValue = 0;
                                unit = kiloByteUnit;
                            } else if (deltaRxBytes < 1000) {
                                numValue = deltaRxBytes / 1000d;
                                unit = kiloByteUnit;
                            } else {
                                if (deltaRxBytes >= 1000) {
                                    numValue = deltaRxBytes / 1000d;
                                    unit = kiloByteUnit;
                                } else {
                                    numValue = deltaRxBytes;
                                }
                                if (numValue >= 1000) {
                                    numValue = numValue / 1000d;
                                    unit = megaByteUnit;
                                }
                                if (numValue >= 1000) {
                                    numValue = numValue / 1000d;
                                    unit = gigaByteUnit;
                                }
                            }
                            String dValue = "";
                            if (!unit.equals(megaByteUnit)) {
                                if (numValue < 1000 && numValue != 0) {
                                    dValue = String.format("", numValue);
                                } else {
                                    dValue = String.format("", numValue);
                                }
                            } else {
                                if (numValue >= 10) {
                                    dValue = String.format("", numValue);
                                } else {
                                    dValue = String.format("", numValue);
                                }
                            }

                            rv.setTextViewText(R.id.tvAppTrafficWifi, dValue + unit);
                            compactRv.setTextViewText(R.id.tvAppTrafficWifi, dValue + unit);

                            numValue = deltaTxBytes;
                            unit = byteUnit;
                            if (deltaTxBytes == 0) {
                                numValue = 0;
                                unit = kiloByteUnit;
                            } else if (deltaTxBytes < 1000) {
                                numValue = deltaTxBytes / 1000d;
                                unit = kiloByteUnit;
                            } else {
                                if (deltaTxBytes >= 1000) {
                                    numValue = deltaTxBytes / 1000d;
                                    unit = kiloByteUnit;
                                } else {
                                    numValue = deltaTxBytes;
                                }
                                if (numValue >= 1000) {
                                    numValue = numValue / 1000d;
                                    unit = megaByteUnit;
                                }
                                if (numValue >= 1000) {
                                    numValue = numValue / 1000d;
                                    unit = gigaByteUnit;
                                }
                            }
                            if (!unit.equals(megaByteUnit)) {
                                if (numValue < 1000 && numValue != 0) {
                                    dValue = String.format("", numValue);
                                } else {
                                    dValue = String.format("", numValue);
                                }
                            } else {
                                if (numValue >= 10) {
                                    dValue = String.format("", numValue);
                                } else {
                                    dValue = String.format("", numValue);
                                }
                            }

                            rv.setTextViewText(R.id.tvAppTrafficMobile, dValue + unit);
                            compactRv.setTextViewText(R.id.tvAppTrafficMobile, dValue + unit);

                            rv.setImageViewResource(R.id.tvAppTrafficMobileLeft, R.drawable.ic_action_upload);
                            rv.setImageViewResource(R.id.tvAppTrafficWifiLeft, R.drawable.ic_action_download);
                        }
                    } else {
                        // On Marshmallow and newer this row shows 28-day device totals, cached
                        // under "general" until the network caches are cleared. A missing mobile
                        // record counts as 0 bytes; a missing wifi record leaves the fields unset
                        // and caches nothing, so the next refresh asks again.
                        if (showGeneralTraffic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!generalTrafficCache.containsKey("general")) {
                                try {
                                    TrafficRecord wifiRecord = queryMonthlySummary(context, 1);
                                    TrafficRecord mobileRecord = queryMonthlySummary(context, 2);
                                    if (wifiRecord != null) {
                                        long rxWifi = wifiRecord.bucket.getRxBytes();
                                        long txWifi = wifiRecord.bucket.getTxBytes();

                                        long rxMobile = mobileRecord != null ? mobileRecord.bucket.getRxBytes() : 0;
                                        long txMobile = mobileRecord != null ? mobileRecord.bucket.getTxBytes() : 0;
                                        String trafficTextWifi = SystemInfo.formatBytes(rxWifi + txWifi, 1);
                                        String trafficTextMobile = SystemInfo.formatBytes(rxMobile + txMobile, 1);

                                        if (trafficTextWifi.contains(" ")) {
                                            String[] parts = trafficTextWifi.split(" ");
                                            rv.setTextViewText(R.id.tvAppTrafficWifi, parts[0]);
                                            rv.setTextViewText(R.id.tvAppTrafficWifiUnit, parts[1]);
                                            compactRv.setTextViewText(R.id.tvAppTrafficWifi, parts[0]);
                                            compactRv.setTextViewText(R.id.tvAppTrafficWifiUnit, parts[1]);
                                        } else {
                                            rv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                            rv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                            compactRv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                            compactRv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                        }

                                        if (trafficTextMobile.contains(" ")) {
                                            String[] parts = trafficTextMobile.split(" ");
                                            rv.setTextViewText(R.id.tvAppTrafficMobile, parts[0]);
                                            rv.setTextViewText(R.id.tvAppTrafficMobileUnit, parts[1]);
                                            compactRv.setTextViewText(R.id.tvAppTrafficMobile, parts[0]);
                                            compactRv.setTextViewText(R.id.tvAppTrafficMobileUnit, parts[1]);
                                        } else {
                                            rv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                            rv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                            compactRv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                            compactRv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                        }

                                        String date = wifiRecord.dateRange;
                                        rv.setTextViewText(R.id.tvAppTrafficDate, date);
                                        compactRv.setTextViewText(R.id.tvAppTrafficDate, date);
                                        PeriodInfo periodInfo = new PeriodInfo();
                                        periodInfo.calendar = wifiRecord.calendar;
                                        periodInfo.endTime = wifiRecord.endTime;
                                        periodInfo.startTime = wifiRecord.startTime;
                                        periodInfo.dateRange = date;
                                        periodInfo.wifiText = trafficTextWifi;
                                        periodInfo.mobileText = trafficTextMobile;
                                        generalTrafficCache.put("general", periodInfo);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    rv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                    rv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                    compactRv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                    compactRv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                    rv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                    rv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                    compactRv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                    compactRv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                }
                            } else {
                                try {
                                    PeriodInfo info = generalTrafficCache.get("general");
                                    if (info != null) {
                                        String trafficTextWifi = info.wifiText;
                                        String trafficTextMobile = info.mobileText;
                                        if (trafficTextWifi.contains(" ")) {
                                            String[] parts = trafficTextWifi.split(" ");
                                            rv.setTextViewText(R.id.tvAppTrafficWifi, parts[0]);
                                            rv.setTextViewText(R.id.tvAppTrafficWifiUnit, parts[1]);
                                            compactRv.setTextViewText(R.id.tvAppTrafficWifi, parts[0]);
                                            compactRv.setTextViewText(R.id.tvAppTrafficWifiUnit, parts[1]);
                                        } else {
                                            rv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                            rv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                            compactRv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                            compactRv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                        }
                                        if (trafficTextMobile.contains(" ")) {
                                            String[] parts = trafficTextMobile.split(" ");
                                            rv.setTextViewText(R.id.tvAppTrafficMobile, parts[0]);
                                            rv.setTextViewText(R.id.tvAppTrafficMobileUnit, parts[1]);
                                            compactRv.setTextViewText(R.id.tvAppTrafficMobile, parts[0]);
                                            compactRv.setTextViewText(R.id.tvAppTrafficMobileUnit, parts[1]);
                                        } else {
                                            rv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                            rv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                            compactRv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                            compactRv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                        }
                                    } else {
                                        rv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                        rv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                        compactRv.setTextViewText(R.id.tvAppTrafficWifi, "-");
                                        compactRv.setTextViewText(R.id.tvAppTrafficWifiUnit, "");
                                        rv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                        rv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                        compactRv.setTextViewText(R.id.tvAppTrafficMobile, "-");
                                        compactRv.setTextViewText(R.id.tvAppTrafficMobileUnit, "");
                                    }

                                    String date = info.dateRange;
                                    rv.setTextViewText(R.id.tvAppTrafficDate, date);
                                    compactRv.setTextViewText(R.id.tvAppTrafficDate, date);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The icon is chosen after the layouts are filled, as in the app notification.
                    setIconForMode(context, builder);

                    notification = builder.build();
                    notification.bigContentView = rv;
                    // Kept so that raisePriority and handleStart can promote this exact
                    // notification to the foreground.
                    foregroundNotification = notification;
                    SystemInfo.reportCustomData("prepareGeneralNotification:beforeNotify", "BEFORE NOTIFY");
                    notificationManager.notify(1234, notification);
                }
            }
        }
    }

    /**
     * Picks the "cdate_white_day_" drawable for the lunar day of the shared calendar. The day
     * number is cached per date, so LunarCalendar runs once a day.
     */
    private static void setLunarIcon(final Context context, Notification.Builder builder) {
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        if (h >= 23 && m >= 59) {
            refreshCalendar();
        }
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        String key = day + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + year;
        if (!lunarDayIconCache.containsKey(key)) {
            LunarCalendar lunarCalendar = new LunarCalendar(calendar);
            int lunarDay = lunarCalendar.getDay();
            lunarDayIconCache.put(key, lunarDay);
            builder.setSmallIcon(getDrawableId("cdate_white_day_" + lunarDay, context));
        } else {
            int lunarDay = lunarDayIconCache.get(key);
            builder.setSmallIcon(getDrawableId("cdate_white_day_" + lunarDay, context));
        }
    }

    /**
     * Opens the system app details screen for the package in a new task. A null context or an
     * empty name does nothing, and failures are swallowed.
     */
    public static void openAppDetails(final Context context, final String packageName) {
        try {
            if (context == null || packageName == null || packageName.equals("")) {
            } else {
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Picks the icon id helper by SDK level, matching getPermissionGroupName so each label and
     * icon come from the same rules.
     */
    private static int getPermissionIconIdForSdk(Context context, PermissionInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getPermissionIconIdNew(context, info);
        } else {
            return getPermissionIconIdLegacy(context, info);
        }
    }

    /**
     * Empties the general traffic, per-app traffic and RAM text caches and restarts the network
     * interval count.
     */
    public static void clearNetCache() {
        Log.d("AppStatus", "### Clear Net Cache (All)...");
        netTickCounter = 0;
        generalTrafficCache.clear();
        trafficCache.clear();
        ramTextCache.clear();
    }

    /**
     * Dropping only the current app's traffic entry makes the rebuild query its traffic again
     * while other cached apps stay as they are.
     */
    public static void refreshCurrentApp(Context context) {
        removeNetCache(context, currentPackageName);
        refreshNotification(context);
    }

    /**
     * Draws a bitmap icon with the lunar month and year labels for the shared calendar's date. A
     * leap month gets the leap prefix; months 11 and 12 use their own strings. The Icon and bitmap
     * are cached per date, so drawing happens once a day.
     */
    private static void setLunarDateIcon(final Context context, Notification.Builder builder) {
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        if (h >= 23 && m >= 59) {
            refreshCalendar();
        }

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        String key = day + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + year;

        if (!lunarIconCache.containsKey(key)) {
            LunarCalendar lunarCalendar = new LunarCalendar(calendar);
            String yearLabel = lunarCalendar.getYearLabel();
            lunarCalendar.getDay();
            String monthLabel = "";
            if (lunarCalendar.isLeapMonth()) {
                monthLabel = context.getString(R.string.leap) + lunarCalendar.getMonth();
            } else {
                int monthValue = lunarCalendar.getMonth();
                if (monthValue == 11) {
                    monthLabel = context.getString(R.string.cdate_month_11);
                } else if (monthValue == 12) {
                    monthLabel = context.getString(R.string.cdate_month_12);
                } else {
                    monthLabel = lunarCalendar.getMonthLabel();
                }
            }

            CDateDrawable drawable = new CDateDrawable(context.getResources(), monthLabel, yearLabel);
            Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            Icon icon = Icon.createWithBitmap(bitmap);
            builder.setLargeIcon(bitmap);
            builder.setSmallIcon(icon);
            lunarIconCache.put(key, icon);
            lunarBitmapCache.put(key, bitmap);
        } else {
            Icon icon = lunarIconCache.get(key);
            builder.setLargeIcon(lunarBitmapCache.get(key));
            builder.setSmallIcon(icon);
        }
    }

    /**
     * With the store app present, it tries the market scheme first and falls back to the store web
     * page when no activity handles it. Without the store app, it opens the web page. Any other
     * failure is swallowed and a null context does nothing.
     */
    public static void openAppInStore(final Context context, final String packageName) {
        if (context != null) {
            try {
                if (SystemInfo.hasPlayStore(context)) {
                    try {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id="
                                        + packageName));
                        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(marketIntent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent webIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + packageName));
                        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(webIntent);
                    }
                } else {
                    Intent webIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + packageName));
                    webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(webIntent);
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Returns the permission icon view id using the same order as getPermissionLabelLegacy:
     * permission name first, then group key. It returns -1 when nothing matches, and callers skip
     * that value.
     */
    private static int getPermissionIconIdLegacy(Context context, PermissionInfo info) {
        if (info != null) {
            try {
                String group = info.group;
                if (group != null) {
                    if (group.contains("android.permission-group.")) {
                        String key = group.replace("android.permission-group.", "");
                        if (info.name.contains("CAMERA")) {
                            return R.id.ivPermissionCamera;
                        }
                        if (info.name.contains("RECORD_AUDIO")) {
                            return R.id.ivPermissionMic;
                        }
                        if (info.name.contains("SMS")) {
                            return R.id.ivPermissionSMS;
                        }
                        if (info.name.contains("CONTACTS")) {
                            return R.id.ivPermissionContact;
                        }
                        if (info.name.contains("EXTERNAL_STORAGE")) {
                            return R.id.ivPermissionStorage;
                        }
                        if (info.name.contains("CALENDAR")) {
                            return R.id.ivPermissionCalendar;
                        }

                        if (key.contains("CALENDAR")) {
                            return R.id.ivPermissionCalendar;
                        } else if (key.contains("CAMERA")) {
                            return R.id.ivPermissionCamera;
                        } else if (key.contains("CONTACTS")) {
                            return R.id.ivPermissionContact;
                        } else if (key.contains("LOCATION")) {
                            return R.id.ivPermissionLocation;
                        } else if (key.contains("MICROPHONE")) {
                            return R.id.ivPermissionMic;
                        } else if (key.contains("PHONE")) {
                            return R.id.ivPermissionPhone;
                        } else if (key.contains("SENSORS")) {
                            return R.id.ivPermissionSensor;
                        } else if (key.contains("SMS")) {
                            return R.id.ivPermissionSMS;
                        } else if (key.contains("STORAGE")) {
                            return R.id.ivPermissionStorage;
                        }
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Clears the remembered package, so a later system UI or dialog case has nothing to re-show.
     */
    public static void lastPackageReset() {
        lastNotifiedPackage = "";
    }

    /**
     * Removes notification id 1234, which both builders and startForeground use.
     */
    public static void cancelNotification(final Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(1234);
    }

    /**
     * Picks the "date_white_day_" drawable for the day of month, 1 to 31, from the shared
     * calendar.
     */
    private static void setDayOfMonthIcon(final Context context, Notification.Builder builder) {
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        if (h >= 23 && m >= 59) {
            refreshCalendar();
        }
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        builder.setSmallIcon(getDrawableId("date_white_day_" + day, context));
    }

    /**
     * Opens the overlay permission screen for the package; failures to start it are swallowed.
     */
    public static void openOverlaySettings(final Context context, final String packageName) {
        if (context != null) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
                context.startActivity(intent);
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Maps the group key to a permission icon view id in the same order as getPermissionLabel; no
     * match gives -1.
     */
    private static int getPermissionIconIdNew(Context context, PermissionInfo info) {
        if (info != null) {
            try {
                String group = info.group;
                if (group != null) {
                    if (group.contains("android.permission-group.")) {
                        String key = group.replace("android.permission-group.", "");
                        if (key.contains("CALENDAR")) {
                            return R.id.ivPermissionCalendar;
                        } else if (key.contains("CAMERA")) {
                            return R.id.ivPermissionCamera;
                        } else if (key.contains("CONTACTS")) {
                            return R.id.ivPermissionContact;
                        } else if (key.contains("LOCATION")) {
                            return R.id.ivPermissionLocation;
                        } else if (key.contains("MICROPHONE")) {
                            return R.id.ivPermissionMic;
                        } else if (key.contains("PHONE")) {
                            return R.id.ivPermissionPhone;
                        } else if (key.contains("SENSORS")) {
                            return R.id.ivPermissionSensor;
                        } else if (key.contains("SMS")) {
                            return R.id.ivPermissionSMS;
                        } else if (key.contains("STORAGE")) {
                            return R.id.ivPermissionStorage;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * On Lollipop and newer, it reads usage events from the last 10 seconds and keeps
     * MOVE_TO_FOREGROUND events with a class name, except one fixed activity class. The latest
     * kept event by timestamp gives the package; with none, the previous package is returned.
     * Older versions read the top task's package, and a SecurityException gives an empty name.
     */
    @SuppressLint("NewApi")
    public static String getForegroundPackage(final Context context) {
        String pkg = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (usageStatsManager == null) {
                usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            }

            long time = System.currentTimeMillis();
            List<UsageEvents.Event> events = new ArrayList<>();
            UsageEvents usageEvents = usageStatsManager.queryEvents(time - 10 * 1000, time);
            if (usageEvents != null) {
                while (usageEvents.hasNextEvent()) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);
                    int type = event.getEventType();
                    String className = event.getClassName();
                    if (type == UsageEvents.Event.MOVE_TO_FOREGROUND && className != null
                            && !className.equals("com.estrongs.android.pop.app.InstallMonitorActivity")) {
                        events.add(event);
                    }
                }
            }
            if (events != null) {
                if (events.size() == 0) {
                    return currentPackageName;
                }
                // Sorting by timestamp makes the last key the most recent event; an event with the
                // same timestamp overwrites the earlier one.
                SortedMap<Long, UsageEvents.Event> sortedEvents = new TreeMap<>();
                for (UsageEvents.Event evt : events) {
                    long timestamp = evt.getTimeStamp();
                    if (timestamp <= time) {
                        sortedEvents.put(timestamp, evt);
                    }
                }
                if (sortedEvents != null && !sortedEvents.isEmpty()) {
                    pkg = sortedEvents.get(sortedEvents.lastKey()).getPackageName();
                } else {
                    pkg = "";
                }
            } else {
                pkg = "";
            }
            currentPackageName = pkg;
        } else {
            try {
                if (activityManager == null) {
                    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                }
                pkg = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                currentPackageName = pkg;
            } catch (SecurityException se) {
                pkg = "";
            }
        }

        return pkg;
    }

    /**
     * Picks "bat_white_" plus the level, using the raw level directly when the scale is 100.
     */
    private static void setBatteryIcon(final Context context, Notification.Builder builder) {
        loadBatteryInfo(context);

        int battery = (int) Math.round(batteryFraction * 100);
        if (batteryScale == 100)
            battery = (int) batteryLevelRaw;

        builder.setSmallIcon(getDrawableId("bat_white_" + battery + "", context));
    }

    /**
     * Offers the package's store page link through a chooser, with the app label as subject.
     */
    public static void sharePackage(final Context context, final String packageName) {
        if (context != null) {
            Intent webIntent = new Intent(Intent.ACTION_SEND);
            webIntent.setType("text/plain");
            String subject = SystemInfo.getAppLabel(packageName, context);

            String mailBody = "https://play.google.com/store/apps/details?id=" + packageName;

            webIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            webIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
            context.startActivity(Intent.createChooser(webIntent, context.getString(R.string.share)));
        }
    }

    /**
     * Opens the system battery usage screen; failures are swallowed.
     */
    public static void openPowerUsage(final Context context) {
        if (context != null) {
            try {
                context.startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rounds the Metric value and clamps it to 0..100 before picking "bat_white_" plus that
     * number.
     */
    private static void setBatteryLevelIcon(final Context context, Notification.Builder builder) {
        int batteryInt = (int) Math.round(batteryLevelPercent);
        if (batteryInt > 100) {
            batteryInt = 100;
        }
        if (batteryInt < 0) {
            batteryInt = 0;
        }
        builder.setSmallIcon(getDrawableId("bat_white_" + batteryInt + "", context));
    }

    /**
     * Matches any package name containing ".systemui".
     */
    private static boolean isSystemUi(final Context context, String packageName) {
        return packageName.contains(".systemui");
    }

    /**
     * Opens location settings; failures are swallowed.
     */
    public static void openLocationSettings(final Context context) {
        if (context != null) {
            try {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the used share of RAM: 4,000,000,000 total with 1,000,000,000 available gives 75 and
     * "ram_white_75".
     */
    private static void setRamIcon(final Context context, Notification.Builder builder) {
        final long avail = SystemInfo.getAvailableMemory(context);
        final double actualPercent = ((double) (totalMemory - avail) / totalMemory * 100d);
        builder.setSmallIcon(getDrawableId("ram_white_" + (int) actualPercent + "", context));
    }

    /**
     * Queries the home-screen activities on every call and compares their package names; there is
     * no cache here.
     */
    private static boolean isLauncherPackage(final Context context, String packageName) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> allHomeApps = pm.queryIntentActivities(homeIntent, 0);
        if (!allHomeApps.isEmpty()) {
            final Iterator<ResolveInfo> iterator = allHomeApps.iterator();
            while (iterator.hasNext()) {
                final ResolveInfo next = iterator.next();
                if (next.activityInfo.packageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the usage access settings screen; failures are swallowed.
     */
    public static void openUsageAccessSettings(final Context context) {
        if (context != null) {
            try {
                context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint({"NewApi", "SimpleDateFormat"})
    private static void setDateTextIcon(Context context, Notification.Builder builder) {
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        if (h >= 23 && m >= 59) {
            refreshCalendar();
        }
        String date = "" + calendar.get(Calendar.DAY_OF_MONTH);
        final String dayOfWeek = dateFormat.format(calendar.getTime());
        DateDrawable drawable = new DateDrawable(context.getResources(), date, dayOfWeek);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        Icon icon = Icon.createWithBitmap(bitmap);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(icon);
    }

    /**
     * Only the exact package name of the system settings app matches.
     */
    private static boolean isSettingsPackage(final Context context, final String packageName) {
        return packageName.equals("com.android.settings");
    }

    /**
     * Rounds and clamps the Metric value to 0..100 and draws it as the small icon only. 100 is
     * drawn without the percent sign.
     */
    private static void setBatteryPercentIcon(final Context context, Notification.Builder builder) {
        String batString = "";
        int batLevel = (int) Math.round(batteryLevelPercent);
        if (batLevel < 0) {
            batLevel = 0;
        }
        if (batLevel > 100) {
            batLevel = 100;
        }
        batString = batLevel + "%";

        if (batLevel == 100) {
            batString = "100";
        }

        BatteryDrawable drawable = new BatteryDrawable(context.getResources(), batString, "", batLevel);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        Icon icon = Icon.createWithBitmap(bitmap);
        builder.setSmallIcon(icon);
    }

    /**
     * Drops one package's traffic summary so the next build queries it again.
     */
    private static void removeNetCache(final Context context, final String packageName) {
        if (trafficCache != null) {
            if (trafficCache.containsKey(packageName)) {
                trafficCache.remove(packageName);
            }
        }
    }

    /**
     * Asks the quick settings tile service to start listening, on Nougat and newer only.
     */
    private void requestTileState(final Context context) {
        if (SystemInfo.isNougatOrNewer() && context != null) {
            TileService.requestListeningState(context, new ComponentName(context, AppTileService4Android7.class));
        }
    }

    @SuppressLint("NewApi")
    private static void setBatteryLevelLargeIcon(final Context context, Notification.Builder builder) {
        String batString = "";
        loadBatteryInfo(context);
        int batLevel = (int) Math.round(batteryFraction * 100);
        if (batteryScale == 100)
            batLevel = (int) batteryLevelRaw;

        batString = batLevel + "%";
        if (batLevel == 100)
            batString = "100";

        BarTextDrawable drawable = new BarTextDrawable(context.getResources(), batString, "", batLevel);
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        Icon icon = Icon.createWithBitmap(bitmap);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(icon);
    }

    @SuppressLint("NewApi")
    private static void setMemoryIcon(final Context context, Notification.Builder builder) {
        final long avail = SystemInfo.getAvailableMemory(context);
        int usedPercent = 100 - (int) ((double) avail / totalMemory * 100.0);
        String availText = String.format("", avail / 1024.0 / 1024.0);
        MemoryDrawable drawable = new MemoryDrawable(context.getResources(), usedPercent, availText, "");
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        Icon icon = Icon.createWithBitmap(bitmap);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(icon);
    }

    /**
     * Called from the thread that is ending, so the new thread starts from that thread with the
     * service context.
     */
    private static void restartMonitor() {
        Log.d("AppStatus", "Thread Restarted (Program) *******");
        startMonitorThread(appContext);
    }

    private static long elapsedMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Turns the per-app traffic row off on Lollipop or lower and picks bitmap icons when the
     * device uses soft navigation.
     */
    private void loadFlags() {
        if (SystemInfo.isLollipopOrLower()) {
            showTrafficRow = false;
        }
        useLargeIconMode = SystemInfo.hasSoftNavigation(appContext);
    }

    /**
     * Any failure to read this app's own process info counts as not running, which hides running
     * time and RAM for other apps.
     */
    private void checkProcessRunning() {
        try {
            final ProcessInfo processInfo = SystemInfo.readProcessInfo(android.os.Process.myPid());
            if (processInfo == null) {
                processRunning = false;
            } else {
                processRunning = true;
            }
        } catch (Exception e) {
            processRunning = false;
        }
    }

    /**
     * Must run after appContext is set. It loads the texts, icon size, total memory, usage access
     * and ps support, and fills the shared managers used by the static builders.
     */
    private void loadStrings() {
        loadingText = appContext.getString(R.string.loading);
        todayText = appContext.getString(R.string.today);
        hourUnitText = appContext.getString(R.string.hour_unit);
        minuteUnitText = appContext.getString(R.string.minute_unit);
        secondUnitText = appContext.getString(R.string.second_unit);
        colonText = appContext.getString(R.string.colon);
        permissionSeparator = appContext.getString(R.string.permission_sep);
        useSpacedSeparator = SystemInfo.isLocaleSupported(appContext);
        separator = " - ";
        degreeText = appContext.getString(R.string.degree);
        iconSize = SystemInfo.getDensityScale(appContext);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        final ActivityManager mam = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
        mam.getMemoryInfo(memoryInfo);
        totalMemory = memoryInfo.totalMem;

        usageAccessGranted = SystemInfo.hasUsageStatsAccess(appContext);
        supportsDataUsage = SystemInfo.hasPsBinary();
        checkProcessRunning();
        SystemInfo.enabled = SystemInfo.hasAppTraffic(appContext);
        SystemInfo.updateMonitorState(appContext);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        }
        if (packageManager == null) {
            packageManager = appContext.getPackageManager();
        }
        if (activityManager == null) {
            activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        }
    }

    /**
     * One receiver is registered with both screen filters; the battery receiver gets the current
     * sticky state at once.
     */
    private void registerReceivers() {
        screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenOnFilter);
        registerReceiver(screenReceiver, screenOffFilter);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * A single unregisterReceiver call removes both screen registrations. The fields are set to
     * null so a second call skips them; a failure is only logged.
     */
    private void unregisterReceivers() {
        try {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
            }
            screenReceiver = null;
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
            batteryReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private static void setTrafficIcon(final Context context, Notification.Builder builder) {
        if (deltaTotalBytes != -1) {
            String unit = byteUnit;
            double numValue = deltaTotalBytes;
            boolean zeroDigit = false, singleDigit = false;
            if (deltaTotalBytes == 0) {
                numValue = 0;
                unit = kiloByteUnit;
            } else if (deltaTotalBytes < 1000) {
                unit = kiloByteUnit;
                numValue = deltaTotalBytes / 1000d;
                if (numValue > 500) {
                    singleDigit = true;
                } else {
                    zeroDigit = true;
                }
            } else {
                if (deltaTotalBytes >= 1000) {
                    numValue = deltaTotalBytes / 1000d;
                    unit = kiloByteUnit;
                } else {
                    numValue = deltaTotalBytes;
                }
                if (numValue >= 1000) {
                    numValue = numValue / 1000d;
                    unit = megaByteUnit;
                }
                if (numValue >= 1000) {
                    numValue = numValue / 1000d;
                    unit = gigaByteUnit;
                }
            }
            String dValue;
            if (!unit.equals(megaByteUnit)) {
                if (deltaTotalBytes < 1000 && deltaTotalBytes != 0) {
                    dValue = String.format("", numValue);
                } else {
                    dValue = String.format("", numValue);
                }
            } else {
                if (numValue >= 10) {
                    dValue = String.format("", numValue);
                } else {
                    dValue = String.format("", numValue);
                }
            }
            if (dValue.equals("0.0") && unit.equals(kiloByteUnit)) {
                dValue = "";
            }

            if (zeroDigit) {
                dValue = "";
                unit = "";
            } else if (singleDigit) {
                dValue = "";
                unit = "";
            }

            if (dValue.length() == 1) {
                dValue = "" + dValue;
            }
            if (dValue.length() == 2) {
                dValue = "" + dValue;
            }
            Bitmap bitmap = null;
            // Rendered icons are cached by value and unit
            if (iconCache != null) {
                bitmap = iconCache.get(dValue + "|" + unit);
            }
            if (bitmap == null) {
                TrafficDrawable drawable = new TrafficDrawable(context, context.getResources(), dValue, unit);
                bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                iconCache.put(dValue + "|" + unit, bitmap);
            }
            Icon icon = Icon.createWithBitmap(bitmap);
            builder.setLargeIcon(bitmap);
            builder.setSmallIcon(icon);
        }
    }

    /**
     * Posts a plain notification asking for usage access, or cancels id 1234 when the indicator is
     * off. It also becomes foregroundNotification, so the service can stay in the foreground while
     * access is missing.
     */
    private static void showPermissionNotification(final Context context) {
        if (context != null) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            }
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            Notification notification = null;
            SystemInfo.reportCustomData("prepareNotificationPermission:begin", "begin");
            if (!AppSettings.indicator) {
                if (notificationManager != null) {
                    notificationManager.cancel(1234);
                }
            } else {
                final Intent intentGeneral = new Intent(context, MainActivity.class);
                intentGeneral.setAction(Long.toString(System.currentTimeMillis()));
                PendingIntent pendingIntentGeneral = PendingIntent.getActivity(context, 0, intentGeneral, PendingIntent.FLAG_UPDATE_CURRENT);

                if (permissionNotificationBuilder == null) {
                    permissionNotificationBuilder = new Notification.Builder(context).setSmallIcon(R.drawable.ic_notify).setAutoCancel(false).setOngoing(true).setContentIntent(pendingIntentGeneral).setContentTitle(context.getString(R.string.permission_request)).setContentText(context.getString(R.string.require_usage_access_permission));
                }

                notification = permissionNotificationBuilder.build();
                foregroundNotification = notification;
                SystemInfo.reportCustomData("prepareNotificationPermission:beforeNotify", "BEFORE NOTIFY");
                notificationManager.notify(1234, notification);
                SystemInfo.reportCustomData("prepareNotificationPermission:R.drawable.ic_notify", "");
                SystemInfo.reportCustomData("prepareNotificationPermission:notification", "" + notification);
                SystemInfo.reportCustomData("prepareNotificationPermission:end", "end");
            }
        }
    }

    /**
     * Reads the battery directly only while batteryFraction is still 0, before batteryReceiver has
     * set it, so the first build already has values.
     */
    private static void loadBatteryInfo(final Context context) {
        if (batteryFraction == 0) {
            final BatteryInfo batteryInfo = SystemInfo.getBatteryInfo(context);
            if (batteryInfo != null) {
                batteryVoltage = batteryInfo.voltage;
                batteryFraction = batteryInfo.level / batteryInfo.scale;
                batteryTemperature = (int) batteryInfo.temperature;
                batteryLevelRaw = batteryInfo.level;
                batteryScale = batteryInfo.scale;
            }
        }
    }

    /**
     * Share of time since boot spent in deep sleep: 10,000,000 ms elapsed with 6,000,000 ms awake
     * gives 40.
     */
    private static double getDeepSleepPercent(final Context context) {
        return ((double) (SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()) / SystemClock.elapsedRealtime()) * 100;
    }

    /**
     * On KitKat or lower one builder is kept and reused; newer versions get a new builder each
     * time. A null context gives null.
     */
    private static Notification.Builder createNotificationBuilder(final Context context) {
        Notification.Builder builder = null;
        if (context != null) {
            if (SystemInfo.isKitKatOrLower()) {
                if (notificationBuilder == null) {
                    notificationBuilder = new Notification.Builder(context);
                }
                builder = notificationBuilder;
            } else {
                builder = new Notification.Builder(context);
            }
        }
        return builder;
    }

    /**
     * Same rule as createNotificationBuilder, with its own kept builder for the general
     * notification.
     */
    private static Notification.Builder createCompactNotificationBuilder(final Context context) {
        Notification.Builder builder = null;
        if (context != null) {
            if (SystemInfo.isKitKatOrLower()) {
                if (compactNotificationBuilder == null) {
                    compactNotificationBuilder = new Notification.Builder(context);
                }
                builder = compactNotificationBuilder;
            } else {
                builder = new Notification.Builder(context);
            }
        }
        return builder;
    }

    /**
     * Empties the general summary and resets the network interval count. An entry is removed when
     * wifi is connected and its wifi flag is false, or when a network is available and its mobile
     * flag is false. Keys are collected first and removed after the loop, because removing through
     * the Hashtable while iterating its key set would throw ConcurrentModificationException.
     */
    private static void pruneTrafficCache(Context context) {
        try {
            netTickCounter = 0;
            generalTrafficCache.clear();
            boolean proceed = false;
            boolean wifiConnected = SystemInfo.isWifiConnected(context);
            boolean connected = SystemInfo.isNetworkAvailable(context);
            ArrayList<String> removeList = new ArrayList<String>();
            for (final String key : trafficCache.keySet()) {
                final PeriodInfo periodInfo = trafficCache.get(key);
                boolean wifiNotOk = periodInfo.wifiText.contains("");
                boolean mobileNotOk = periodInfo.mobileText.contains("");
                if (wifiConnected && !wifiNotOk) {
                    proceed = true;
                } else {
                    proceed = false;
                }
                if (connected && !mobileNotOk) {
                    proceed = true;
                }

                if (proceed) {
                    removeList.add(key);
                }
            }

            for (int i = 0; i != removeList.size(); i++) {
                String key = removeList.get(i);
                trafficCache.remove(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The service is started, not bound, so binding gets no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (appContext != null) {
            onSettingsChanged(appContext);
            iconSize = SystemInfo.getDensityScale(appContext);
            useSpacedSeparator = SystemInfo.isLocaleSupported(appContext);
            refreshNotification(appContext);
            clearGeneralCache();
        }
    }

    private void onSettingsChanged(final Context context) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AppStatus", "***** RESTARTED BY SYSTEM ******");
        serviceStarted = true;
        appContext = this;
        instance = this;
        AppSettings.getInstance(appContext).refresh();
        loadFlags();
        loadStrings();
        registerReceivers();
        onSettingsChanged(appContext);
        startMonitorThread(appContext);
        refreshNotification(appContext);
        requestTileState(appContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceStarted = false;
        instance = null;
        stoppedByUser = true;
        if (backgroundThread != null) {
            backgroundThread.interrupt();
        }
        unregisterReceivers();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        handleStart(intent);
        return START_STICKY;
    }
}
