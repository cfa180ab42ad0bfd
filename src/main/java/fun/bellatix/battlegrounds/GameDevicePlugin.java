/*
 * Acts as a Capacitor plugin that lets the web page read and follow the device's power, heat and
 * audio state, mark when a game is being played, and keep small records across restarts. state()
 * builds one JSON snapshot from power-save mode, battery game mode, thermal status, the
 * headroomHot flag and other-audio activity. publish() sends that snapshot as a "budgetChanged"
 * event only when its text differs from the last one sent. Marking play on or off sets screen-on,
 * gesture exclusion and game state, and starts or stops two main-thread runnables that read and
 * set the shared flags through the static accessors at the end. File, gallery, report and
 * save-mirror work runs on a single-thread executor, while exit, page-loss and mirror records live
 * in SharedPreferences so they survive the process.
 */
package fun.bellatix.battlegrounds;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.GameManager;
import android.app.GameState;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.listeners.PowerApi;
import app.listeners.ThermalListener;
import app.listeners.ThermalPoller;
import receivers.PowerSaveReceiver;

/**
 * Tells the page about the device's power and heat budget, and keeps small
 * records (a save mirror, how the last run ended) across restarts.
 */
@CapacitorPlugin(name = "GameDevice")
public class GameDevicePlugin extends Plugin {

    /**
     * After play stops while headroomHot is set, coolOff is posted this many milliseconds later
     * (30 seconds).
     */
    private static final long HOT_KEPT_MS = 30_000;

    public static final long HEADROOM_EVERY_MS = 10_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so vitals, reports, gallery copies and mirror writes run one at a
     * time in submission order; handleOnDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private PowerManager power;
    /**
     * Held as Object and cast back only behind the same API 29 check used when it was added.
     */
    private Object thermalListener;
    private BroadcastReceiver powerSaveReceiver;
    // The last state sent to the page; publish() skips an unchanged one.
    private String sent;

    /**
     * Posted with HOT_KEPT_MS delay from applyPlaying when play stops while headroomHot is true;
     * removed on each play change and on destroy.
     */
    private final Runnable coolOff = new ThermalPoller(this, 0);

    @Override
    public void load() {
        this.power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Seeds the baseline so the first sampleOtherAudio call only publishes on a real change.
        otherAudio = musicActive();
        powerSaveReceiver = new PowerSaveReceiver(this);
        // Registered as not exported, so only system broadcasts of power-save changes reach it;
        // handleOnDestroy unregisters it.
        ContextCompat.registerReceiver(getContext(), powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager.OnThermalStatusChangedListener listener = new ThermalListener(this);
            power.addThermalStatusListener(ContextCompat.getMainExecutor(getContext()), listener);
            thermalListener = listener;
        }
    }

    /**
     * Runs on the main handler only while playing; it is removed before every post so at most one
     * copy is queued.
     */
    private final Runnable headroomTick = new ThermalPoller(this, 1);

    @Override
    public void handleOnResume() {
        // Exposed to helpers through isResumed, so they can tell whether the activity is in the
        // foreground.
        resumed = true;
        // Removing first keeps a second resume from queueing a duplicate tick.
        main.removeCallbacks(headroomTick);
        if (playing) {
            main.post(headroomTick);
        }
        // Sends the current state if it changed while the activity was paused; an unchanged state
        // is skipped by publish.
        publish();
    }

    @Override
    public void handleOnPause() {
        resumed = false;
        // The tick stops while paused, and handleOnResume restarts it if a game is still on.
        main.removeCallbacks(headroomTick);
    }

    @Override
    public void handleOnDestroy() {
        main.removeCallbacks(headroomTick);
        main.removeCallbacks(coolOff);
        // After shutdown, execute throws RejectedExecutionException; keepSave catches it, while
        // getVitals, benchDone and saveToGallery do not.
        io.shutdown();
        try {
            // Throws IllegalArgumentException if the receiver is not registered, which is caught
            // and ignored.
            getContext().unregisterReceiver(powerSaveReceiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered.
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalListener != null) {
            power.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) thermalListener);
        }
    }

    /** Thermal status changed. */
    public void publishThermalStatus(int status) {
        // publish reads the current status itself through state(), so the value passed in is not
        // needed here.
        publish();
    }

    private void applyPlayingTask(boolean playing, boolean stayAwake) {
        applyPlaying(playing, stayAwake);
    }

    private void galleryTask(PluginCall call, File f, String mime, String name, boolean video) {
        copyToGallery(call, f, mime, name, video);
    }

    /**
     * Whether the newest exit of this process, not seen before, was a native
     * crash while the app was visible. A native crash is also recorded as a
     * lost page.
     */
    private static boolean lastExitCrashed(Context c) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ApplicationExitInfo exit = null;
        try {
            // The first entry whose process name equals the package name is taken as the newest
            // exit of the main process.
            for (ApplicationExitInfo e : PowerApi.historicalProcessExitReasons(am, c.getPackageName())) {
                if (c.getPackageName().equals(e.getProcessName())) {
                    exit = e;
                    break;
                }
            }
        } catch (RuntimeException e) {
            // If the exit list cannot be read, no crash is reported and the seen timestamp is left
            // unchanged.
            return false;
        }
        SharedPreferences seen = c.getSharedPreferences(EXIT_PREFS, Context.MODE_PRIVATE);
        // -1 means no exit has been recorded yet, as on the first launch with this check.
        long last = seen.getLong("seen", -1);
        // Read before it is cleared below: whether a game was on in that run.
        boolean playingThen = seen.getBoolean("playing", false);
        long when = exit == null ? 0 : exit.getTimestamp();
        // Storing the larger timestamp makes each exit count at most once: with seen 1000 and a
        // native crash at 1500, it is reported and seen becomes 1500; on the next launch 1500 is
        // not greater than 1500, so nothing is reported.
        seen.edit()
                .putLong("seen", Math.max(when, last))
                .putBoolean("playing", false)
                .apply();
        boolean front = false;
        // With last = -1 nothing is reported; that first run only records the newest timestamp as
        // the baseline.
        if (exit != null
                && last >= 0
                && when > last
                && exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            // Importance values fall as importance rises, so foreground (100) and visible (200)
            // pass and cached or background values fail.
            front = exit.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            notePageLost(c, "native", front, playingThen);
        }
        return front;
    }

    /** Whether the last run's exit has been read in this process. */
    private static boolean exitRead;

    /** Checks once per process whether the last run ended in a native crash. */
    public static boolean noteNativeCrash(Context c) {
        // ApplicationExitInfo exists only from API 30, so older devices always get false.
        if (exitRead || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        // Set before the read, so a second call in the same process returns false even if the
        // first read failed.
        exitRead = true;
        return lastExitCrashed(c);
    }

    /**
     * resumed starts true because load runs before any pause; playing starts false until
     * setPlaying or applyPlaying sets it.
     */
    private boolean headroomHot, otherAudio, resumed = true, playing;

    @PluginMethod
    public void getState(PluginCall c) {
        JSObject q = state();
        // Recording what the page was given means the next publish of an identical state sends no
        // event.
        sent = q.toString();
        c.resolve(q);
    }

    public void refreshBudget() {
        publish();
    }

    private void publish() {
        JSObject q = state();
        String now = q.toString();
        // Comparing the JSON text means any change in the four keys sends an event and anything
        // else is dropped.
        if (now.equals(sent)) {
            return;
        }
        sent = now;
        notifyListeners("budgetChanged", q);
    }

    public void sampleOtherAudio() {
        // Publishes only when the music-active flag flips; the same reading twice in a row does
        // nothing.
        boolean now = musicActive();
        if (now == otherAudio) {
            return;
        }
        otherAudio = now;
        publish();
    }

    /** Whether music is playing on the device. */
    private boolean musicActive() {
        AudioManager a = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        return a != null && a.isMusicActive();
    }

    private JSObject state() {
        JSObject q = new JSObject();
        // Low power is on when the system saver is on or the game mode is battery.
        q.put("lowPower", power.isPowerSaveMode() || batteryGameMode());
        // Below API 29 there is no thermal status, so it reads as NONE, which maps to "nominal".
        int s = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? power.getCurrentThermalStatus() : PowerManager.THERMAL_STATUS_NONE;
        String t = switch (s) {
            case PowerManager.THERMAL_STATUS_NONE -> "nominal";
            case PowerManager.THERMAL_STATUS_LIGHT -> "fair";
            case PowerManager.THERMAL_STATUS_MODERATE -> "serious";
            // SEVERE, CRITICAL, EMERGENCY and SHUTDOWN all map here.
            default -> "critical";
        };
        // Little headroom left raises a calm status to serious.
        if (headroomHot && ("nominal".equals(t) || "fair".equals(t))) {
            // For example LIGHT ("fair") with headroomHot set is reported as "serious"; "serious"
            // and "critical" are left as they are.
            t = "serious";
        }
        q.put("thermal", t);
        q.put("otherAudio", otherAudio);
        return q;
    }

    private boolean benchBuild() {
        // A resource boolean decides per build whether the benchmark methods work.
        return getContext().getResources().getBoolean(R.bool.vv_bench);
    }

    /** Memory and battery figures, for benchmark builds only. */
    @PluginMethod
    public void getVitals(PluginCall c) {
        if (!benchBuild()) {
            c.reject("Not in this build.", "UNAVAILABLE");
            return;
        }
        // Runs on the worker thread, so the call is answered after any earlier queued task.
        io.execute(() -> collectVitals(c));
    }

    private void collectVitals(PluginCall c) {
        // The result includes the same four keys as getState, plus the vitals below.
        JSObject r = state();
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        // Total PSS is in kilobytes; dividing by 102.4, rounding, then dividing by 10 gives
        // megabytes with one decimal, e.g. 150000 KB becomes 1465 and then 146.5 MB; a zero
        // reading gives -1.
        double footprintMB = mi.getTotalPss() > 0 ? Math.round(mi.getTotalPss() / 102.4) / 10.0 : -1.0;
        r.put("footprintMB", footprintMB);
        BatteryManager bm = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
        int pct = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
        // Capacity 57 becomes 0.57; any value outside 0 to 100, or no battery service, gives -1.
        r.put("battery", pct >= 0 && pct <= 100 ? pct / 100.0 : -1.0);
        r.put("charging", bm != null && bm.isCharging());
        c.resolve(r);
    }

    /**
     * Writes a benchmark report to the app's files and, for a game loop run,
     * to the Uri the activity was started with, then closes the activity.
     */
    @PluginMethod
    public void benchDone(PluginCall c) {
        if (!benchBuild()) {
            c.reject("Not in this build.", "UNAVAILABLE");
            return;
        }
        // Slashes become underscores so the report stays inside the results folder, e.g.
        // "run/a.json" is written as "run_a.json".
        String name = c.getString("name", "vv-bench.json").replace('/', '_');
        String json = c.getString("json", "{}");
        String summary = c.getString("summary", "");
        // A game-loop target is used only when asked for and the activity is MainActivity;
        // launchUri may still be null, which skips the Uri write.
        Uri gameLoop = Boolean.TRUE.equals(c.getBoolean("gameLoop", false)) && getActivity() instanceof MainActivity
                ? ((MainActivity) getActivity()).launchUri
                : null;
        io.execute(() -> writeBenchReport(json, name, gameLoop, summary, c));
    }

    private void writeBenchReport(String json, String name, Uri gameLoop, String summary, PluginCall c) {
        try {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            File external = getContext().getExternalFilesDir(null);
            // Falls back to internal files when external storage is not available.
            File dir = new File(external == null ? getContext().getFilesDir() : external, "GameLoopResults");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("no folder " + dir);
            }
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            String path = file.getPath();
            // The same bytes go to both places; the reported path becomes the Uri's string.
            if (gameLoop != null) {
                try (OutputStream out = getContext().getContentResolver().openOutputStream(gameLoop, "w")) {
                    if (out == null) {
                        throw new IOException("no stream for " + gameLoop);
                    }
                    out.write(bytes);
                }
                path = gameLoop.toString();
            }
            Log.i("vv-bench", "[vv-bench] " + summary + " (" + path + ")");
            JSObject r = new JSObject();
            r.put("path", path);
            c.resolve(r);
            // The activity finishes only for a game-loop run, after the call has been resolved.
            if (gameLoop != null) {
                getActivity().runOnUiThread(() -> getActivity().finish());
            }
        } catch (Exception e) {
            // Any failure, including a missing folder or stream, rejects the call with the cause
            // attached.
            c.reject("The benchmark report could not be saved.", null, e);
        }
    }

    private static final String MIRROR_PREFS = "vvb.saveMirror";

    /**
     * @param c Resolved with whether the data was committed to the mirror.
     *     Rejected only when no data was given.
     */
    @PluginMethod
    public void keepSave(PluginCall c) {
        String data = c.getString("data", null);
        // Only a missing key is refused; an empty string is stored like any other value.
        if (data == null) {
            c.reject("no data");
            return;
        }
        // A refused submit runs the write on the calling thread.
        Runnable write = () -> mirrorSave(data, c);
        try {
            io.execute(write);
        } catch (RejectedExecutionException e) {
            // This path is taken after handleOnDestroy has shut the executor down, so the save is
            // still written.
            write.run();
        }
    }

    private void mirrorSave(String data, PluginCall c) {
        // commit() so the answer says whether the data was written.
        boolean saved = getContext().getSharedPreferences(MIRROR_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("save", data)
                .commit();
        JSObject r = new JSObject();
        // false means commit reported the data was not written.
        r.put("ok", saved);
        c.resolve(r);
    }

    @PluginMethod
    public void keptSave(PluginCall c) {
        SharedPreferences p = getContext().getSharedPreferences(MIRROR_PREFS, Context.MODE_PRIVATE);
        String data = p.getString("save", null);
        JSObject r = new JSObject();
        // With nothing stored the page gets an empty object with no data key.
        if (data != null) {
            r.put("data", data);
        }
        c.resolve(r);
    }

    /** Free bytes on the volume behind the app's own files. */
    @PluginMethod
    public void freeSpace(PluginCall c) {
        JSObject r = new JSObject();
        // Usable space counts only bytes this app may write, which can be less than the free
        // space.
        r.put("bytes", getContext().getFilesDir().getUsableSpace());
        c.resolve(r);
    }

    @PluginMethod
    public void setPlaying(PluginCall c) {
        boolean p = Boolean.TRUE.equals(c.getBoolean("playing", false));
        boolean stayAwake = Boolean.TRUE.equals(c.getBoolean("awake", false));
        // Window flags must change on the UI thread; the call is resolved at once, before the
        // change is applied.
        getActivity().runOnUiThread(() -> applyPlayingTask(p, stayAwake));
        c.resolve();
    }

    private static final String LOSS_PREFS = "vvb.pageLost";

    /** Hands over, once, how the page was last lost, and forgets it. */
    @PluginMethod
    public void pageLost(PluginCall c) {
        SharedPreferences p = getContext().getSharedPreferences(LOSS_PREFS, Context.MODE_PRIVATE);
        JSObject r = new JSObject();
        String lost = p.getString("lost", null);
        if (lost != null) {
            r.put("lost", lost);
            r.put("front", p.getBoolean("front", false));
            r.put("playing", p.getBoolean("playing", false));
            // n counts losses recorded since the last read; clear() below removes it too, so
            // counting restarts at 1.
            r.put("n", p.getInt("n", 1));
            p.edit().clear().apply();
        }
        c.resolve(r);
    }

    public static void notePageLost(Context c, boolean crashed, boolean front, boolean playing) {
        // Maps a flag to "crashed" or "killed"; native crashes found from exit info are stored as
        // "native" instead.
        notePageLost(c, crashed ? "crashed" : "killed", front, playing);
    }

    private static void notePageLost(Context c, String how, boolean front, boolean playing) {
        SharedPreferences p = c.getSharedPreferences(LOSS_PREFS, Context.MODE_PRIVATE);
        // commit() writes at once, so the record is on disk even if the process ends right after;
        // the same keys are overwritten and n goes up by one per loss, e.g. two losses before a
        // read give n = 2.
        p.edit()
                .putString("lost", how)
                .putBoolean("front", front)
                .putBoolean("playing", playing)
                .putInt("n", p.getInt("n", 0) + 1)
                .commit();
    }

    private static void notePlaying(Context c, boolean p) {
        // The flag is read only by lastExitCrashed, which runs only from API 30, so older devices
        // skip the write.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        c.getSharedPreferences(EXIT_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("playing", p)
                .apply();
    }

    /** Last exit timestamp already seen, and whether a game is on. */
    private static final String EXIT_PREFS = "vvb.lastExit";

    /**
     * Keeps the screen-on flag tied to play alone, with no separate stay-awake request.
     */
    public void applyPlaying(boolean playing) {
        applyPlaying(playing, false);
    }

    private void applyPlaying(boolean playing, boolean stayAwake) {
        var window = getActivity().getWindow();
        // The screen stays on while playing or while asked to stay awake.
        if (playing || stayAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The pattern variable main shadows the Handler field only inside this block; the Handler
        // is used again below.
        if (getActivity() instanceof MainActivity main) {
            main.gestureExclusionEnabled = playing;
            main.updateGestureExclusion();
        }
        // GameManager game state exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GameManager gm = getContext().getSystemService(GameManager.class);
            if (gm != null) {
                // Game state mode 3 while playing, 4 otherwise.
                gm.setGameState(new GameState(false, playing ? 3 : 4));
            }
        }
        // Runs only on a real change, so repeated calls with the same value do not reset the
        // runnables or rewrite the flag.
        if (this.playing != playing) {
            this.playing = playing;
            main.removeCallbacks(headroomTick);
            // Clearing coolOff here keeps a pending cool-off from firing after play starts again.
            main.removeCallbacks(coolOff);
            if (playing) {
                main.post(headroomTick);
            } else if (headroomHot) {
                main.postDelayed(coolOff, HOT_KEPT_MS);
            }
            // Recorded so that after a native crash the next launch can tell whether a game was
            // on.
            notePlaying(getContext(), playing);
        }
    }

    /**
     * Copies a video or an image into the device gallery. Only a file in the
     * app's cache is accepted.
     */
    @PluginMethod
    public void saveToGallery(PluginCall c) {
        // RELATIVE_PATH and IS_PENDING, used when copying, need API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            c.reject("Saving to the gallery needs Android 10 or later.", "UNAVAILABLE");
            return;
        }
        String mime = c.getString("mime", "");
        boolean video = mime.startsWith("video/");
        if (!video && !mime.startsWith("image/")) {
            c.reject("Only a video or an image can be saved to the gallery.");
            return;
        }
        File f = cacheFile(c.getString("path", null));
        if (f == null) {
            c.reject("Only a file in the app's cache can be saved to the gallery.");
            return;
        }
        String given = c.getString("name", "");
        // A name that is empty or holds a slash is replaced by the file's own name.
        String name = given.isEmpty() || given.contains("/") ? f.getName() : given;
        GameDevicePlugin host = this;
        io.execute(() -> host.galleryTask(c, f, mime, name, video));
    }

    private boolean batteryGameMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            GameManager gm = getContext().getSystemService(GameManager.class);
            // From API 31 the user can pick a battery game mode, which state() treats as low
            // power.
            return gm != null && gm.getGameMode() == GameManager.GAME_MODE_BATTERY;
        }
        return false;
    }

    private void copyToGallery(PluginCall c, File f, String mime, String display, boolean video) {
        var resolver = getContext().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, display);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (video
                                ? android.os.Environment.DIRECTORY_MOVIES
                                : android.os.Environment.DIRECTORY_PICTURES) +
                    "/Sample Studio");
        v.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        // The item stays pending, hidden from other apps, until the copy ends and the flag is
        // cleared below.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri collection = (video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));
        Uri uri = null;
        try {
            uri = resolver.insert(collection, v);
            if (uri == null) {
                throw new IOException("MediaStore made no item");
            }
            try (FileInputStream in = new FileInputStream(f); OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("MediaStore gave no stream");
                }
                FileUtils.copy(in, out);
            }
            v.clear();
            v.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, v, null, null);
            JSObject r = new JSObject();
            r.put("uri", uri.toString());
            c.resolve(r);
        } catch (Exception e) {
            // A row made before the failure is deleted so no empty or partial item is left behind.
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignored) {
                    // Nothing more to undo.
                }
            }
            c.reject("Could not save to the gallery.", null, e);
        }
    }

    private File cacheFile(String given) {
        if (given == null) {
            return null;
        }
        try {
            // A file: URI is parsed to its path; any other text is taken as a plain path.
            String path = given.startsWith("file:") ? Uri.parse(given).getPath() : given;
            if (path == null) {
                return null;
            }
            // The canonical form resolves ".." and links before the prefix check, so a path that
            // climbs out of the cache fails.
            File f = new File(path).getCanonicalFile();
            // The trailing separator keeps a sibling folder whose name starts with "cache" from
            // matching.
            String cache = getContext().getCacheDir().getCanonicalPath() + File.separator;
            // Directories and missing files give null as well.
            return f.getPath().startsWith(cache) && f.isFile() ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    // Accessors for the helper classes that live outside this file.

    public static boolean isHeadroomHot(GameDevicePlugin plugin) {
        return plugin.headroomHot;
    }

    public static Handler mainHandler(GameDevicePlugin plugin) {
        return plugin.main;
    }

    public static boolean isPlaying(GameDevicePlugin plugin) {
        return plugin.playing;
    }

    public static PowerManager powerManager(GameDevicePlugin plugin) {
        return plugin.power;
    }

    public static boolean isResumed(GameDevicePlugin plugin) {
        return plugin.resumed;
    }

    /**
     * Only sets the flag; the page hears of it only when publish runs, for example through
     * publishState.
     */
    public static void setHeadroomHot(GameDevicePlugin plugin, boolean headroomHot) {
        plugin.headroomHot = headroomHot;
    }

    public static void publishState(GameDevicePlugin plugin) {
        plugin.publish();
    }
}
