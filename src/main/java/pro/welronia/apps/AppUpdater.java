package pro.welronia.apps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Self-updater: checks the update server for a newer build and for news, prompts in the foreground activity
 * or notifies, then downloads and installs through PackageInstaller.
 *
 * <pre>
 *   AppUpdater.init(this);                               // Application.onCreate()
 *   AppUpdater.checkNow(this);                           // e.g. from a "Check for updates" menu item
 * </pre>
 *
 * The app id defaults to the package name. Network failures are only logged; they never reach the host app.
 */
public final class AppUpdater {

  static final String TAG = "gl-updater";

  /** Default update server; override with the {@code com.example.updater.BASE_URL} meta-data. */
  public static final String DEFAULT_BASE = "https://updates.example";

  /** Intent extra that means "the app was opened from our update notification". */
  public static final String EXTRA_ASK = "com.example.updater.ASK_UPDATE";

  static final String PREFS = "gl_updater";
  static final String CH_UPDATES = "gl_updates";
  static final String CH_NEWS = "gl_news";
  static final int NOTIF_UPDATE = 24944;
  static final int NOTIF_NEWS = 24945;
  static final int JOB_ID = 1634758771;

  static final long SNOOZE_MS = 24L * 60 * 60 * 1000; // "not now" ⇒ don't ask again for a day
  static final long OPEN_THROTTLE_MS = 10L * 60 * 1000; // max one fetch per 10 min on foreground

  static final int MODE_BACKGROUND = 0;  // periodic job / receiver: notify only, never interrupt
  static final int MODE_OPEN = 1;        // activity start: may prompt, throttled + snoozed
  static final int MODE_MANUAL = 2;      // explicit "check for updates": may prompt, ignores the snooze

  private static final AtomicBoolean busy = new AtomicBoolean(false);     // one fetch at a time
  private static final AtomicBoolean prompting = new AtomicBoolean(false);// one dialog at a time
  private static final AtomicBoolean downloading = new AtomicBoolean(false);
  private static final Handler main = new Handler(Looper.getMainLooper());

  private static WeakReference<Activity> foreground = new WeakReference<>(null);
  // Which activity currently owns the prompt. Set on claim; its destruction releases the guard so it can't
  // wedge if a dialog ever fails to deliver its dismiss callbacks.
  private static WeakReference<Activity> promptOwner = new WeakReference<>(null);
  private static volatile boolean initialized;
  // Started activities; drives the open-check.
  private static int started;
  // Update the user already consented to install — held across the "allow installs from this app" trip to
  // system settings.
  private static volatile Update accepted;

  private AppUpdater() {}

  /** Wires the updater. Call once from Application.onCreate(); a no-op when ENABLED is false or on re-entry. */
  public static synchronized void init(Context context) {
    // The flag is set only after the enabled check, so a disabled updater is checked again on the
    // next call.
    if (initialized) return;
    Context app = context.getApplicationContext();
    if (!isEnabled(app)) return;
    initialized = true;
    createChannels(app);
    schedule(app);
    // Without an Application context no lifecycle callbacks exist, so there are no open-checks and
    // no foreground activity for prompts.
    if (app instanceof Application) {
      ((Application) app).registerActivityLifecycleCallbacks(new Lifecycle());
    }
  }

  /** Checks right away; when called from an activity, that activity shows the prompt. */
  public static void checkNow(Context context) {
    // Makes the prompt appear over the calling activity even before the lifecycle callbacks have
    // recorded it.
    if (context instanceof Activity) foreground = new WeakReference<>((Activity) context);
    check(context, MODE_MANUAL);
  }

  /** Asks once for the notification permission (Android 13+ needs it to post at all). */
  public static void askNotificationPermission(Activity activity) {
    if (Build.VERSION.SDK_INT < 33) return;
    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return;
    SharedPreferences p = prefs(activity);
    if (p.getBoolean("notif_asked", false)) return; // one ask, ever
    // Stored before asking, so a request that throws still counts as the one ask.
    p.edit().putBoolean("notif_asked", true).apply();
    try {
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIF_UPDATE);
    } catch (Exception ignored) {}
  }

  // --------------------------------------------------------------------------------------------------------

  /** Runs a check off the caller's thread; overlapping runs collapse into a single one. */
  public static void check(final Context context, final int mode) {
    // Only the application context is captured, so the worker thread never holds an activity.
    final Context app = context.getApplicationContext();
    new Thread(() -> runCheck(app, mode), TAG).start();
  }

  public static void runCheck(Context app, int mode) {
    // A run that starts while another is in flight returns at once rather than waiting.
    if (!busy.compareAndSet(false, true)) return;
    try {
      // The feed and the update are guarded separately, so a failing feed doesn't stop the update
      // check.
      try { checkFeed(app); } catch (Exception e) { Log.i(TAG, "feed: " + e.getMessage()); }
      try { checkUpdate(app, mode); } catch (Exception e) { Log.i(TAG, "update: " + e.getMessage()); }
    } finally {
      busy.set(false);
    }
  }

  // ---- update -------------------------------------------------------------------------------------------

  public static void checkUpdate(Context app, int mode) throws IOException {
    // While an APK is downloading, checks neither fetch nor prompt.
    if (downloading.get()) return; // a download is already running
    Update up = fetchUpdate(app);
    if (up == null) return;

    if (mode == MODE_BACKGROUND) { notifyAvailable(app, up); return; }   // jobs/receivers never interrupt
    if (mode == MODE_OPEN) {                                            // snoozed ⇒ stay quiet on opens
      SharedPreferences p = prefs(app);
      // The snooze covers only the snoozed versionCode, so a newer build prompts again at once.
      // MODE_MANUAL skips this check entirely.
      if (p.getLong("snooze_vc", -1L) == up.versionCode
          && System.currentTimeMillis() < p.getLong("snooze_until", 0)) return;
    }

    Activity act = foreground.get();
    if (act != null && !act.isFinishing()) {
      main.post(() -> ask(act, up));
    } else {
      notifyAvailable(app, up); // backgrounded ⇒ tell, never grab
    }
  }

  /** GET v1/<appId>/<platform>.json, falling back to android.json; null when nothing applies to this device. */
  public static Update fetchUpdate(Context app) throws IOException {
    String base = baseUrl(app) + "/v1/" + appId(app) + "/";
    String platform = platform(app);
    // Platform-specific file first (wearos, androidtv), then the generic one.
    JSONObject manifest = null;
    // A 404 or 204 for the platform file returns null, which falls through to android.json.
    if (!platform.equals("android")) manifest = getJson(base + platform + ".json");
    if (manifest == null) manifest = getJson(base + "android.json");
    if (manifest == null) return null;

    long vc = manifest.optLong("versionCode", 0);
    // A build that is not newer than the installed one also clears the APK cache, which drops
    // downloads left over from an installed update. A missing versionCode reads as 0 and is never
    // offered.
    if (vc <= installedVersionCode(app)) { cleanup(app); return null; }
    if (prefs(app).getLong("bad_vc", -1L) == vc) return null;   // this build had a signature mismatch; don't loop
    if (manifest.optInt("minSdk", 0) > Build.VERSION.SDK_INT) return null;

    // A release pinned to another package name can never install over this app.
    String pkg = manifest.optString("package", "");
    if (!pkg.isEmpty() && !pkg.equals(app.getPackageName())) return null;

    JSONObject pick = pickApk(manifest);
    if (pick == null) return null;

    Update up = new Update();
    up.versionCode = vc;
    up.versionName = manifest.optString("versionName", String.valueOf(vc));
    up.notes = manifest.optString("notes", "");
    // optString returns the text "null" for a JSON null, which is treated here as no notes.
    if (up.notes.equals("null")) up.notes = "";
    up.url = resolve(baseUrl(app), pick.optString("url"));
    // Lower-cased to match the lower-case hex that sha256() returns.
    up.sha = pick.optString("sha256", "").toLowerCase(Locale.ROOT);
    up.size = pick.optLong("size", 0);
    return up;
  }

  /**
   * Whether a feed item targets this platform. Items without a platform list target everything; "android"
   * covers every platform except Wear OS.
   */
  public static boolean forPlatform(JSONObject release, String platform) {
    JSONArray platforms = release.optJSONArray("platforms");
    if (platforms == null || platforms.length() == 0) return true;
    for (int i = 0; i < platforms.length(); i++) {
      String p = platforms.optString(i);
      if (p.equals(platform) || p.equals("all")) return true;
      // "android" matches Android TV as well.
      if (p.equals("android") && !platform.equals("wearos")) return true;
    }
    return false;
  }

  /** An exact ABI match in preference order, else the last universal APK, else the first one listed. */
  public static JSONObject pickApk(JSONObject manifest) {
    JSONArray apks = manifest.optJSONArray("apks");
    if (apks != null && apks.length() > 0) {
      JSONObject universal = null;
      // The outer loop follows the device's ABI preference order, so a match for the most
      // preferred ABI wins over one listed earlier for a lesser ABI.
      for (String abi : Build.SUPPORTED_ABIS) {
        for (int i = 0; i < apks.length(); i++) {
          JSONObject apk = apks.optJSONObject(i);
          if (apk == null) continue;
          // An entry without an abi key counts as universal.
          String apkAbi = apk.optString("abi", "universal");
          if (apkAbi.equals(abi)) return apk;
          // Later entries overwrite earlier ones, so the last universal APK in the list is the one
          // kept.
          if (apkAbi.equals("universal") || apkAbi.isEmpty()) universal = apk;
        }
      }
      if (universal != null) return universal;
      // The first entry is returned even if its ABI doesn't fit this device.
      return apks.optJSONObject(0);
    }
    // Flat (single-apk) form:
    return manifest.has("url") ? manifest : null;
  }

  // ---- feed ---------------------------------------------------------------------------------------------

  /** Notify about releases this device hasn't seen yet. First run records the high-water mark silently. */
  public static void checkFeed(Context app) throws IOException {
    String url = feedUrl(app);
    if (url == null) return;
    JSONObject feed = getJson(url);
    if (feed == null) return;
    JSONArray items = feed.optJSONArray("items");
    if (items == null) return;

    String platform = platform(app);
    SharedPreferences p = prefs(app);
    // The key is derived from the feed URL, so pointing FEED_URL elsewhere starts a new silent
    // first run.
    String key = "feed_last_" + Integer.toHexString(url.hashCode());
    long last = p.getLong(key, -1);
    // The mark never moves backwards: it is the maximum of latestId, the stored mark and every
    // item id.
    long latest = Math.max(feed.optLong("latestId", 0), last);

    ArrayList<JSONObject> mine = new ArrayList<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject it = items.optJSONObject(i);
      if (it == null) continue;
      long id = it.optLong("id", 0);
      latest = Math.max(latest, id);
      // On the first run (last is -1) and for already-seen ids, items are skipped. Only the
      // high-water mark is advanced.
      if (last < 0 || id <= last) continue;
      if (!forPlatform(it, platform)) continue;
      mine.add(it);
    }
    // The mark is saved before posting, so a notification that fails or is dropped is not retried
    // for the same items.
    p.edit().putLong(key, latest).apply();

    if (last < 0 || mine.isEmpty()) return;
    String label = appLabel(app);
    String title, body;
    String link = null;
    if (mine.size() == 1) {
      JSONObject it = mine.get(0);
      title = itemTitle(it, label);
      body = itemBody(it);
      link = it.optString("url", null);
    } else {
      title = mine.size() + " novidades no " + label;
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < mine.size() && i < 4; i++) {
        if (i > 0) b.append(", ");
        b.append(firstNonEmpty(mine.get(i), "game", "name", "title"));
      }
      // For example, 6 items list 4 names followed by " e mais 2".
      if (mine.size() > 4) b.append(" e mais ").append(mine.size() - 4);
      body = b.toString();
    }

    Intent open;
    if (link != null && !link.isEmpty() && !link.equals("null")) {
      open = new Intent(Intent.ACTION_VIEW, Uri.parse(resolve(baseUrl(app), link)));
    } else {
      open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      if (open == null) open = new Intent();
    }
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // This id always stays between NOTIF_NEWS and NOTIF_NEWS + 999, because latest is at least 0
    // whenever this line runs. For example, latest 1234 gives 24945 + 234 = 25179. A new batch
    // therefore usually gets its own notification and never reuses NOTIF_UPDATE.
    notify(app, NOTIF_NEWS + (int) (latest % 1000), CH_NEWS, false, title, body,
        PendingIntent.getActivity(app, 3, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
  }

  // ---- UI -----------------------------------------------------------------------------------------------

  /** One prompt at a time: a live prompt of another activity blocks, and so does one already open here. */
  public static boolean claimPrompt(Activity owner) {
    Activity held = promptOwner.get();
    // A prompt held by another activity that is finishing, or that has been collected, no longer
    // blocks, so a new activity can take over the guard.
    if (prompting.get() && held != null && held != owner && !held.isFinishing()) return false; // theirs
    // The same activity asking twice while its dialog is still up gets no second dialog.
    if (prompting.get() && held == owner) return false;                                        // ours, open
    prompting.set(true);
    promptOwner = new WeakReference<>(owner);
    return true;
  }

  public static void ask(Activity activity, Update up) {
    if (activity.isFinishing() || !claimPrompt(activity)) return;
    Context app = activity.getApplicationContext();
    cancelNotification(app, NOTIF_UPDATE); // the app is on screen; the in-app dialog says it
    String label = appLabel(app);
    StringBuilder msg = new StringBuilder(t(app,
        label + " " + up.versionName + " está disponível.",
        label + " " + up.versionName + " is available.",
        label + " " + up.versionName + " está disponible."));
    if (up.size > 0) msg.append(" (").append(fmtSize(up.size)).append(")");
    if (!up.notes.isEmpty()) {
      // Notes are cut to 400 characters so a long changelog doesn't swamp the dialog.
      msg.append("\n\n").append(
          up.notes.length() > 400 ? up.notes.substring(0, 400) + "…" : up.notes);
    }
    msg.append("\n\n").append(t(app,
        "Atualizar agora? Seus dados e ajustes continuam no aparelho.",
        "Update now? Your data and settings stay on the device.",
        "¿Actualizar ahora? Tus datos y ajustes se mantienen."));
    try {
      new AlertDialog.Builder(activity, dialogTheme(activity))
          .setTitle(t(app, "Atualização disponível", "Update available", "Actualización disponible"))
          .setMessage(msg.toString())
          .setPositiveButton(t(app, "Atualizar", "Update", "Actualizar"),
              (d, w) -> { prompting.set(false); accept(activity, up); })
          .setNegativeButton(t(app, "Agora não", "Not now", "Ahora no"),
              (d, w) -> { prompting.set(false); snooze(app, up); })
          .setOnCancelListener(d -> { prompting.set(false); snooze(app, up); })
          .show();
    } catch (Exception e) {
      prompting.set(false);
      Log.w(TAG, "dialog", e);
      // notifyAvailable still posts only once per versionCode.
      notifyAvailable(app, up); // a window-less context never silently eats the offer
    }
  }

  /** Installing needs the one-time "install unknown apps" permission; asks for it first when missing. */
  public static void accept(Activity activity, Update up) {
    Context app = activity.getApplicationContext();
    if (app.getPackageManager().canRequestPackageInstalls()) {
      download(activity, up);
      return;
    }
    // Stored before leaving for settings, because this dialog's activity may be paused or
    // recreated by the time the user returns. The update is kept only in memory, so it is lost if
    // the process dies.
    accepted = up;
    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + app.getPackageName()));
    try {
      new AlertDialog.Builder(activity, dialogTheme(activity))
          .setTitle(t(app, "Permitir atualizações", "Allow updates", "Permitir actualizaciones"))
          .setMessage(t(app,
              "Para instalar a versão nova, permita que " + appLabel(app)
                  + " instale apps. Você só faz isso uma vez; depois volte para o app.",
              "To install the new version, allow " + appLabel(app)
                  + " to install apps. You only do this once; then come back to the app.",
              "Para instalar la nueva versión, permite que " + appLabel(app)
                  + " instale apps. Solo lo haces una vez; luego vuelve a la app."))
          .setPositiveButton(t(app, "Abrir ajustes", "Open settings", "Abrir ajustes"), (d, w) -> {
            try {
              activity.startActivity(settings);
              // onActivityResumed picks up `accepted` when the user comes back.
            } catch (Exception e) {
              // When the settings screen can't be opened, the download is attempted anyway.
              accepted = null;
              download(activity, up);
            }
          })
          .setNegativeButton(t(app, "Cancelar", "Cancel", "Cancelar"), (d, w) -> accepted = null)
          .show();
    } catch (Exception e) {
      Log.w(TAG, "dialog", e);
    }
  }

  static final class Lifecycle implements Application.ActivityLifecycleCallbacks {
    private long lastOpenCheck;

    @Override public void onActivityCreated(Activity a, Bundle s) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
    @Override public void onActivityDestroyed(Activity a) {
      if (foreground.get() == a) foreground = new WeakReference<>(null);
      // A dialog that never reports back must not wedge the guard for the rest of the session.
      if (promptOwner.get() == a) prompting.set(false);
    }

    @Override public void onActivityResumed(Activity a) {
      foreground = new WeakReference<>(a);
      // Back from the settings screen with the permission granted ⇒ carry on with the accepted update.
      Update up = accepted;
      // onActivityResumed also fires on returning from system settings. If the permission is still
      // missing, accepted stays set and is retried on the next resume.
      if (up != null && a.getPackageManager().canRequestPackageInstalls()) {
        accepted = null;
        download(a, up);
      }
    }

    @Override public void onActivityStarted(Activity a) {
      foreground = new WeakReference<>(a);
      // Our notification opened the app ⇒ ask right now (manual-equivalent); a cold launch falls into the
      // throttled path. Both count as "a fetch happened", so opening the app doesn't re-fetch for 10 min.
      Intent intent = a.getIntent();
      if (intent != null && intent.getBooleanExtra(EXTRA_ASK, false)) {
        // The extra is removed so that a later start of the same activity, after a trip to the
        // background, doesn't ask again.
        intent.removeExtra(EXTRA_ASK);
        lastOpenCheck = System.currentTimeMillis();
        // Counts this start like the normal path does, so that onActivityStopped stays balanced.
        started++;
        check(a, MODE_MANUAL);
        return;
      }
      // Only the first started activity, from a cold launch or a return from the background,
      // triggers an open-check. Moving between activities inside the app keeps started above 0.
      if (started++ == 0) {
        long now = System.currentTimeMillis();
        // lastOpenCheck lives only in memory and starts at 0, so the first open after process
        // start always fetches.
        if (now - lastOpenCheck > OPEN_THROTTLE_MS) {
          lastOpenCheck = now;
          askNotificationPermission(a); // GUI apps: ask once they're actually on screen
          check(a, MODE_OPEN);
        }
      }
    }

    @Override public void onActivityStopped(Activity a) {
      if (started > 0) started--;
      // The foreground reference is cleared only when no activity is still started, so stopping
      // one activity while another is visible keeps the prompt target.
      if (foreground.get() == a && started == 0) foreground = new WeakReference<>(null);
    }
  }

  // ---- background scheduling ----------------------------------------------------------------------------

  public static void schedule(Context app) {
    try {
      JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (js == null) return;
      for (JobInfo job : js.getAllPendingJobs()) {
        // Returning here keeps re-initialisation from resetting the hourly period of a job that is
        // already pending.
        if (job.getId() == JOB_ID) return; // already scheduled
      }
      JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(app, UpdateJobService.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true); // needs RECEIVE_BOOT_COMPLETED
      b.setPeriodic(60L * 60_000L, 20L * 60_000L); // hourly, 20-min flex
      js.schedule(b.build());
    } catch (Exception e) {
      Log.w(TAG, "schedule failed", e); // never crash the host app over it
    }
  }

  // ---- notifications ------------------------------------------------------------------------------------

  public static void createChannels(Context app) {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    nm.createNotificationChannel(new NotificationChannel(
        CH_UPDATES, "Atualizações do app", NotificationManager.IMPORTANCE_LOW)); // silent: no sound, no pop
    nm.createNotificationChannel(new NotificationChannel(
        CH_NEWS, "Novidades", NotificationManager.IMPORTANCE_DEFAULT));
  }

  /** One notification per version; re-alerts only when a NEWER build shows up. */
  public static void notifyAvailable(Context app, Update up) {
    SharedPreferences p = prefs(app);
    // A version already notified is skipped until a newer versionCode appears.
    if (p.getLong("notified_vc", -1L) == up.versionCode) return;
    // Started from a notification, outside any activity ⇒ FLAG_ACTIVITY_NEW_TASK.
    Intent open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (open == null) return;
    open.putExtra(EXTRA_ASK, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Recorded before posting, so the mark is set even when notify turns out to be a no-op.
    p.edit().putLong("notified_vc", up.versionCode).apply();
    notify(app, NOTIF_UPDATE, CH_UPDATES, true,
        t(app, appLabel(app) + " " + up.versionName + " disponível",
            appLabel(app) + " " + up.versionName + " available",
            appLabel(app) + " " + up.versionName + " disponible"),
        t(app, "Toque para atualizar. Seus dados continuam no aparelho.",
            "Tap to update. Your data stays on the device.",
            "Toca para actualizar. Tus datos se mantienen."),
        PendingIntent.getActivity(app, 1, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
  }

  /** Posts a notification; without the permission (Android 13+) it is a silent no-op. */
  public static void notify(Context app, int id, String channel, boolean install,
                     String title, String text, PendingIntent open) {
    try {
      if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) return;
      NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // Recreating an existing channel leaves the importance the user chose unchanged, so this is
      // harmless on every post.
      createChannels(app);
      Notification.Builder b = new Notification.Builder(app, channel)
          .setSmallIcon(smallIcon(app, install))
          .setContentTitle(title)
          .setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text))
          .setAutoCancel(true)
          .setContentIntent(open);
      nm.notify(id, b.build());
    } catch (Exception e) {
      Log.w(TAG, "notify", e);
    }
  }

  // The icon from the NOTIFICATION_ICON meta-data, else a system one.
  public static int smallIcon(Context app, boolean install) {
    int custom = meta(app).getInt("com.example.updater.NOTIFICATION_ICON", 0);
    if (custom != 0) return custom;
    if (install) return android.R.drawable.stat_sys_download_done;
    return android.R.drawable.ic_dialog_info;
  }

  public static void cancelNotification(Context app, int id) {
    try {
      NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(id);
    } catch (Exception ignored) {}
  }

  // ---- feed rendering -----------------------------------------------------------------------------------

  public static String itemTitle(JSONObject it, String app) {
    String title = firstNonEmpty(it, "title");
    if (!title.isEmpty()) return title;
    String game = firstNonEmpty(it, "game", "name");
    return game.isEmpty() ? "Novidade no " + app : "Jogo novo: " + game;
  }

  public static String itemBody(JSONObject it) {
    String body = firstNonEmpty(it, "body", "description", "summary");
    if (!body.isEmpty()) return body;
    String console = firstNonEmpty(it, "console");
    if (!console.isEmpty() && !console.equals("Outros"))
      return "Port de " + console + ". Toque para ver.";
    return "Toque para ver.";
  }

  public static String firstNonEmpty(JSONObject o, String... keys) {
    for (String k : keys) {
      String v = o.optString(k, "");
      if (!v.isEmpty() && !v.equals("null")) return v;
    }
    return "";
  }

  // ---- download + install -------------------------------------------------------------------------------

  interface Progress { void on(long done, long total); }

  static final class Update {
    String notes;
    String sha;
    long size;
    String url;
    long versionCode;
    String versionName;
  }

  /** Shows a progress dialog while the update downloads and installs; failures end up in showError. */
  public static void download(Activity activity, Update up) {
    Context app = activity.getApplicationContext();
    // The flag is checked and set on the main thread, where the dialog click and lifecycle callers
    // run.
    if (downloading.get()) return; // one in flight — double taps stack otherwise
    // Holds the prompt guard for the whole download, so no update dialog opens over the progress
    // dialog until finishDownload releases it.
    if (!claimPrompt(activity)) return;
    downloading.set(true);

    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    bar.setIndeterminate(up.size <= 0);
    TextView status = new TextView(activity);
    status.setText(t(app, "Baixando…", "Downloading…", "Descargando…"));
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    // A 20 dp pad. For example, at density 2.0 this is 40 px at the sides and 20 px at the top.
    int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
    box.setPadding(pad, pad / 2, pad, 0);
    box.addView(bar);
    box.addView(status);

    AlertDialog dialog = null;
    try {
      // The dialog can't be cancelled. "In background" only closes it, and the download and
      // install keep running.
      dialog = new AlertDialog.Builder(activity, dialogTheme(activity))
          .setTitle(t(app, "Atualizando para ", "Updating to ", "Actualizando a ") + up.versionName)
          .setView(box)
          .setCancelable(false)
          .setNegativeButton(t(app, "Em segundo plano", "In background", "En segundo plano"), null)
          .show();
    } catch (Exception e) {
      Log.w(TAG, "dialog", e);
    }
    final AlertDialog d = dialog;

    new Thread(() -> {
      String error = null;
      try {
        File apk = fetchApk(app, up, (done, total) -> postProgress(done, bar, total, status));
        main.post(() -> showInstalling(status, app));
        // Written before install(), so the values are already stored when the session commits.
        prefs(app).edit().putString("pending_name", up.versionName)
            .putString("pending_notes", up.notes).apply();
        install(app, apk, up.versionName);
      } catch (Exception e) {
        error = e.getMessage() != null ? e.getMessage() : e.toString();
        Log.w(TAG, "update", e);
      }
      // Cleared before the final UI post, so a new check may start during the 1.5 s pause.
      downloading.set(false);
      String err = error;
      // On success the dialog stays up 1.5 s with the installing text. On error it closes at once
      // and the error is shown.
      main.postDelayed(() -> finishDownload(d, err, activity, app), error != null ? 0 : 1500);
    }, TAG + "-dl").start();
  }

  /** The update's APK, downloaded or reused from the cache, checked against its sha256 and this app's signer. */
  public static File fetchApk(Context app, Update up, Progress progress) throws IOException {
    File dir = new File(app.getCacheDir(), TAG);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("cache");
    }
    File apk = new File(dir, up.versionCode + ".apk");

    // Cache hit: a copy whose hash still checks out is reused without the network.
    if (!apk.isFile() || (!up.sha.isEmpty() && !up.sha.equals(sha256(apk)))) {
      File part = new File(dir, up.versionCode + ".apk.part");
      download(up.url, part, up.size, progress);
      if (!up.sha.isEmpty() && !up.sha.equals(sha256(part))) {
        // The corrupt partial file is deleted so the next attempt starts from byte 0 instead of
        // resuming onto bad bytes.
        part.delete();
        throw new IOException(t(app, "arquivo corrompido no download; tente de novo", "download corrupted; try again", "descarga dañada; inténtalo de nuevo"));
      }
      if (!part.renameTo(apk)) throw new IOException("rename");
    }

    // A different signer can never install over this app; remember the build so it isn't fetched again.
    if (!sameApp(app, apk)) {
      prefs(app).edit().putLong("bad_vc", up.versionCode).apply();
      apk.delete();
      throw new IOException(t(app, "a versão publicada não é compatível com este app (outra assinatura)",
          "the published version doesn't match this app (different signature)",
          "la versión publicada no coincide con esta app (otra firma)"));
    }
    return apk;
  }

  /** Streams into the file, resuming with a Range request when part of it is there; progress at most every 200ms. */
  public static void download(String url, File out, long size, Progress progress) throws IOException {
    long done = out.isFile() ? out.length() : 0;
    HttpURLConnection con = open(url);
    if (done > 0) con.setRequestProperty("Range", "bytes=" + done + "-");
    // The download's read timeout is raised to 60 s, replacing the 20 s set in open().
    con.setReadTimeout(60000);
    try {
      int code = con.getResponseCode();
      // A 206 counts as a resume only when bytes were already on disk. A 200 means the server
      // ignored the Range header, so the count restarts at 0 and the file is opened without append
      // and rewritten from scratch.
      boolean resumed = (code == 206) && done > 0; // server honored the Range
      if (code != 200 && code != 206) throw new IOException("HTTP " + code);
      if (!resumed) done = 0;
      // The manifest size wins. Otherwise, on a 206 the Content-Length covers only the remaining
      // bytes, so the bytes already on disk are added back. For example, 4 MB on disk plus a
      // Content-Length of 6 MB gives a total of 10 MB. A total of 0 means unknown.
      long total = size > 0 ? size : (con.getContentLength() > 0 ? con.getContentLength() + done : 0);
      byte[] buf = new byte[64 * 1024];
      // Starts at 0 so the first chunk always reports progress; after that, reports are at most
      // one per 200 ms.
      long t = 0;
      try (InputStream in = con.getInputStream();
           OutputStream o = new FileOutputStream(out, resumed)) {
        int n;
        while ((n = in.read(buf)) > 0) {
          o.write(buf, 0, n);
          done += n;
          long now = System.currentTimeMillis();
          if (progress != null && now - t > 200) { t = now; progress.on(done, total); }
        }
      }
      // One final report with the real byte count, because the throttled loop can skip the last
      // chunks.
      if (progress != null) progress.on(done, total);
    } finally {
      con.disconnect();
    }
  }

  /** Hands the APK to PackageInstaller; the outcome arrives at UpdateReceiver. */
  public static void install(Context app, File apk, String name) throws IOException {
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(app.getPackageName());
    params.setSize(apk.length());
    // On Android 12+ this lets the update go through without a confirmation screen where the
    // system allows it. Otherwise the receiver gets a pending-user-action status, which ends in
    // onPendingUserAction.
    if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    if (Build.VERSION.SDK_INT >= 33) params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
    if (Build.VERSION.SDK_INT >= 34) {
      // Guarded: failing to claim update ownership must not stop the install.
      try { params.setRequestUpdateOwnership(true); } catch (Throwable ignored) {}
    }
    int id = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(id)) {
      try (InputStream in = new FileInputStream(apk);
           OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
        copy(in, out);
        // The write stream is flushed and closed before commit, because a session cannot be
        // committed with a stream still open.
        session.fsync(out);
      }
      Intent intent = new Intent(app, UpdateReceiver.class)
          .setAction("com.example.updater.INSTALL_STATUS")
          .putExtra("version", name);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      // From Android 12 on, the PendingIntent must be mutable, because the installer adds the
      // status extras to this intent. The session id as the request code keeps separate sessions
      // from sharing one PendingIntent.
      if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
      PendingIntent pi = PendingIntent.getBroadcast(app, id, intent, flags);
      session.commit(pi.getIntentSender());
      Log.i(TAG, "instalando " + name);
    }
  }

  private static void postProgress(long done, ProgressBar bar, long total, TextView status) {
    main.post(() -> {
      if (total > 0) {
        bar.setIndeterminate(false);
        // For example, 3 MB of 12 MB gives 25.
        bar.setProgress((int) (done * 100 / total));
        status.setText(fmtSize(done) + " / " + fmtSize(total));
      }
    });
  }

  private static void showInstalling(TextView status, Context app) {
    status.setText(t(app, "Instalando… o app reinicia sozinho.",
        "Installing… the app restarts by itself.", "Instalando… la app se reinicia sola."));
  }

  private static void finishDownload(AlertDialog dialog, String error, Activity activity, Context app) {
    prompting.set(false);
    try {
      // After a successful download, the dialog is left alone if its activity is already
      // finishing. After an error, it is always dismissed.
      if (dialog != null && dialog.isShowing() && (error != null || !activity.isFinishing()))
        dialog.dismiss();
    } catch (Exception ignored) {}
    if (error != null) showError(app, error);
  }

  /** Reports a failed install on the main thread. */
  public static void onInstallFailed(Context app, String status) {
    main.post(() -> showError(app, status == null || status.isEmpty() ? "?" : status));
  }

  public static void onPendingUserAction(Context app, Intent confirm, String name) {
    if (confirm == null) return;
    Activity a = foreground.get();
    if (a != null && !a.isFinishing()) {
      try {
        a.startActivity(confirm);
        return;
      } catch (Exception e) {
        // Fall through to the notification.
      }
    }
    // Reached with no usable foreground activity. The confirm screen starts from the notification
    // and replaces the update notification under NOTIF_UPDATE.
    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    notify(app, NOTIF_UPDATE, CH_UPDATES, true, appLabel(app) + " " + name,
        t(app, "Toque para concluir a atualização.", "Tap to finish the update.", "Toca para terminar la actualización."),
        PendingIntent.getActivity(app, 2, confirm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
  }

  public static void showError(Context app, String why) {
    Activity a = foreground.get();
    String title = t(app, "Não foi possível atualizar", "Couldn't update", "No se pudo actualizar");
    if (a != null && !a.isFinishing()) {
      try {
        new AlertDialog.Builder(a, dialogTheme(a))
            .setTitle(title).setMessage(why).setPositiveButton("OK", null).show();
      } catch (Exception ignored) {}
      return;
    }
    Log.w(TAG, title + ": " + why);
  }

  /** Whether the APK is this app: same package name and the same signer set as the installed copy. */
  public static boolean sameApp(Context app, File apk) {
    try {
      PackageManager pm = app.getPackageManager();
      int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
      PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
      PackageInfo installed = pm.getPackageInfo(app.getPackageName(), flags);
      if (candidate == null || !app.getPackageName().equals(candidate.packageName)) return false;
      Set<String> candidateSigners = signers(candidate);
      // An empty signer set is rejected here, because two unreadable sets would otherwise compare
      // equal.
      if (candidateSigners.isEmpty()) return false; // no signers readable from the archive
      return candidateSigners.equals(signers(installed));
    } catch (Exception e) {
      return false;
    }
  }

  public static Set<String> signers(PackageInfo pi) throws NoSuchAlgorithmException {
    Signature[] raw;
    SigningInfo si;
    if (Build.VERSION.SDK_INT >= 28 && (si = pi.signingInfo) != null) {
      // Multi-signer app ⇒ the current set; otherwise the certificate history, reduced to its current signer.
      raw = si.hasMultipleSigners()
        ? si.getApkContentsSigners()
        : si.getSigningCertificateHistory();
      // The certificate history is ordered oldest to newest, so the last entry is the current
      // signer. A rotated key is therefore compared by its newest certificate only.
      if (!si.hasMultipleSigners() && raw != null && raw.length > 0)
        raw = new Signature[]{ raw[raw.length - 1] };
    } else {
      raw = pi.signatures;
    }
    Set<String> out = new HashSet<>();
    if (raw != null) for (Signature s : raw) out.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())));
    return out;
  }

  /**
   * Removes every cached file, including partial .part downloads.
   */
  public static void cleanup(Context app) {
    File[] files = new File(app.getCacheDir(), TAG).listFiles();
    if (files == null) return;
    for (File f : files) f.delete();
  }

  // ---- plumbing -----------------------------------------------------------------------------------------

  public static void snooze(Context app, Update up) {
    prefs(app).edit().putLong("snooze_vc", up.versionCode)
        .putLong("snooze_until", System.currentTimeMillis() + SNOOZE_MS).apply();
  }

  public static int dialogTheme(Activity activity) {
    return android.R.style.Theme_DeviceDefault_Dialog_Alert;
  }

  /** Picks the Portuguese, English or Spanish text by the device language; English for anything else. */
  public static String t(Context app, String pt, String en, String es) {
    String language = Locale.getDefault().getLanguage();
    if (language.equals("pt")) return pt;
    if (language.equals("es")) return es;
    return en;
  }

  public static SharedPreferences prefs(Context app) {
    return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static Bundle meta(Context app) {
    try {
      Bundle metaData = app.getPackageManager()
          .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
      if (metaData != null) return metaData;
      return new Bundle();
    } catch (Exception e) {
      return new Bundle();
    }
  }

  /** Off via the ENABLED meta-data; debuggable builds also consult DEBUG_BUILDS. */
  public static boolean isEnabled(Context app) {
    Bundle meta = meta(app);
    if (!meta.getBoolean("com.example.updater.ENABLED", true)) return false;
    // A debuggable build runs only while DEBUG_BUILDS is absent or true. A release build ignores
    // it.
    return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
        || meta.getBoolean("com.example.updater.DEBUG_BUILDS", true);
  }

  public static String appId(Context app) {
    String id = meta(app).getString("com.example.updater.APP_ID");
    if (id != null && !id.trim().isEmpty()) return id.trim();
    return app.getPackageName();
  }

  public static String appLabel(Context app) {
    try {
      return app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
    } catch (Exception e) {
      return "App";
    }
  }

  /** The server base without a trailing slash. */
  public static String baseUrl(Context app) {
    String url = meta(app).getString("com.example.updater.BASE_URL");
    String base = (url != null && !url.trim().isEmpty()) ? url.trim() : DEFAULT_BASE;
    return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
  }

  /** FEED_URL meta-data, "none" to turn the feed off; defaults to the app's feed.json on the server. */
  public static String feedUrl(Context app) {
    String url = meta(app).getString("com.example.updater.FEED_URL");
    if (url != null) {
      // "none" is matched case-insensitively. A blank value falls back to the default feed.
      if (url.trim().equalsIgnoreCase("none")) return null;
      if (!url.trim().isEmpty()) return url.trim();
    }
    return baseUrl(app) + "/v1/" + appId(app) + "/feed.json";
  }

  public static String platform(Context app) {
    PackageManager pm = app.getPackageManager();
    // A watch is checked before TV, so a device reporting both counts as wearos.
    if (pm.hasSystemFeature(PackageManager.FEATURE_WATCH)) return "wearos";
    if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return "androidtv";
    return "android";
  }

  /** Long.MAX_VALUE when unknown, so nothing is ever offered then. */
  public static long installedVersionCode(Context app) {
    try {
      PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
      if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
      return pi.versionCode;
    } catch (Exception e) {
      // Long.MAX_VALUE makes every versionCode compare as not newer.
      return Long.MAX_VALUE;
    }
  }

  /** Relative links resolve against the server base; absolute http(s) links pass through. */
  public static String resolve(String base, String url) {
    if (url.startsWith("http://") || url.startsWith("https://")) return url;
    // For example, "a.apk" and "/a.apk" both become base + "/a.apk".
    return base + (url.startsWith("/") ? "" : "/") + url;
  }

  public static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(15000);
    con.setReadTimeout(20000);
    con.setInstanceFollowRedirects(true);
    con.setUseCaches(false);
    con.setRequestProperty("Cache-Control", "no-cache");
    con.setRequestProperty("User-Agent", "gl-updater/1 (Android " + Build.VERSION.RELEASE + ")");
    return con;
  }

  /** The parsed document; null on 404/204 (nothing published). */
  public static JSONObject getJson(String url) throws IOException {
    HttpURLConnection con = open(url);
    try {
      int code = con.getResponseCode();
      if (code == 404 || code == 204) return null;
      if (code != 200) throw new IOException("HTTP " + code + " em " + url);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = con.getInputStream()) {
        copy(in, body);
      }
      return new JSONObject(body.toString("UTF-8"));
    } catch (JSONException e) {
      // Parse errors become IOException, so callers need only one catch.
      throw new IOException("JSON inválido em " + url);
    } finally {
      con.disconnect();
    }
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[64 * 1024];
    int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
  }

  /** Lower-case hex SHA-256 of the file; "" when it can't be read. */
  public static String sha256(File file) {
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] buf = new byte[64 * 1024];
      int n;
      while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
      return hex(md.digest());
    } catch (Exception e) {
      return "";
    }
  }

  public static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    // The byte is formatted as unsigned, so (byte) -1 gives "ff" and each byte is always two
    // characters.
    for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
    return sb.toString();
  }

  public static String fmtSize(long bytes) {
    if (bytes >= 1073741824L) return String.format(Locale.ROOT, "%.1f GB", bytes / 1073741824.0);
    if (bytes >= 1048576L) return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    // Sizes under 1 KB still show "1 KB". For example, 5242880 bytes shows "5.0 MB".
    return Math.max(1L, bytes / 1024) + " KB";
  }

}
