// The start's host, not part of the app: Robolectric plays the phone here. It starts what the app
// needs from stubs/, builds the manifest's launcher activity, does the activity manager's part
// (a stack of screens, dialogs and toasts on top) and reads a person's commands from standard
// input. It holds no logic of the app. Run it with ./start at the project's root.
package com.allalin.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import org.apache.commons.io.FileUtils;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.SCREEN, shadows = PhoneWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppHost {
  /** The phone: 411 x 731 dp at xhdpi (822 x 1462 px), held upright. */
  static final String SCREEN = "w411dp-h731dp-port-xhdpi";

  public static void main(String[] args) {
    startStubServers();
    Result result = new JUnitCore().run(AppHost.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The web server stand-in's port (the one the sample publication's remote links name) and its answers' delay. */
  static final int WEB_PORT = 8391, WEB_DELAY_MS = 2000;

  /**
   * Starts, outside the phone, the programs in stubs/ that the app talks to: the web server
   * stand-in (stubs/web) serves stubs/web/site, each answer two seconds late as across the
   * internet; the platform server (stubs/platform, its issues in stubs/platform/data) serves on
   * the local port of the settings' proPlatformUrl.
   */
  static void startStubServers() {
    try {
      com.allalin.web.WebServer.start(new File("stubs/web/site"), WEB_PORT, WEB_DELAY_MS);
    } catch (java.io.IOException e) {
      System.err.println("web server stand-in not started on port " + WEB_PORT + ": " + e);
    }
    try {
      String settings = new String(java.nio.file.Files.readAllBytes(new File("src/main/assets/app.twixlapp").toPath()), "UTF-8");
      java.util.regex.Matcher url = java.util.regex.Pattern.compile("<key>proPlatformUrl</key>\\s*<string>([^<]*)</string>").matcher(settings);
      if (url.find()) {
        com.allalin.platform.PlatformServer.start(java.net.URI.create(url.group(1).trim()).getPort(), new File("stubs/platform/data"), System.out);
      }
    } catch (Exception e) {
      System.err.println("the platform stand-in did not start: " + e);
    }
  }

  /** One activity on the stack: its controller, the intent that started it, its request code. */
  static class Screen {
    ActivityController<? extends Activity> c;
    Intent intent;
    int requestCode;
    boolean stopped;
  }

  final List<Screen> stack = new ArrayList<>();
  Application app;
  Dialog lastDialog;
  int toasts, broadcasts, notifications;
  long toastUntil;
  Bitmap screen;

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // START_SCREEN=QUALIFIERS plays another device, e.g. a tablet: w800dp-h1280dp-port-mdpi
    String screenQualifiers = System.getenv().getOrDefault("START_SCREEN", SCREEN);
    RuntimeEnvironment.setQualifiers(screenQualifiers);
    if (System.getenv("START_LOG") != null) ShadowLog.stream = System.err;
    // Like a phone, it plays any media file: ten seconds, ready at once; "media:" lines tell what
    // a player is given and when it starts from the beginning.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      String name = new File(String.valueOf((Object) ReflectionHelpers.getField(source, "dataSource"))).getName();
      say("media: " + name);
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
      info.scheduleEventAtOffset(1, (player, shadow) -> say("media: " + name + " plays"));
      return info;
    });
    // Like a phone, its networks have type names ("WIFI", "MOBILE"); Robolectric's have none.
    java.lang.reflect.Field typeName = android.net.NetworkInfo.class.getDeclaredField("mTypeName");
    typeName.setAccessible(true);
    for (android.net.NetworkInfo ni : app.getSystemService(android.net.ConnectivityManager.class).getAllNetworkInfo()) {
      typeName.set(ni, android.net.ConnectivityManager.getNetworkTypeName(ni.getType()));
    }
    Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (main == null) throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
    launch(main, -1);
    settle();
    say("ready " + screenQualifiers);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      String[] w = line.trim().split("\\s+");
      if (w[0].isEmpty() || w[0].startsWith("#")) continue;
      if (w[0].equals("quit")) break;
      try {
        String out = command(w);
        say(out == null ? "error: unknown command: " + line.trim() : "ok " + out);
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
        say("error: bad arguments: " + line.trim());
      } catch (ClassNotFoundException | ClassCastException e) {
        say("error: not an activity of the app: " + e.getMessage());
      } catch (Throwable t) {
        t.printStackTrace();
        say("crash: " + t + " (in: " + line.trim() + "; stack trace on stderr)");
      }
    }
    say("ok quit");
  }

  String command(String[] w) throws Exception {
    switch (w[0]) {
      case "tap":
        gesture(f(w[1]), f(w[2]), f(w[1]), f(w[2]), 1, 80);
        pass(300);
        return "tap " + w[1] + " " + w[2];
      case "doubletap":
        gesture(f(w[1]), f(w[2]), f(w[1]), f(w[2]), 1, 80);
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        gesture(f(w[1]), f(w[2]), f(w[1]), f(w[2]), 1, 80);
        pass(300);
        return "doubletap " + w[1] + " " + w[2];
      case "pinch":
        pinch(f(w[1]), f(w[2]), f(w[3]), f(w[4]));
        pass(300);
        return "pinch " + w[1] + " " + w[2] + " " + w[3] + " " + w[4];
      case "swipe":
        gesture(f(w[1]), f(w[2]), f(w[3]), f(w[4]), 10, 10);
        pass(300);
        return "swipe " + w[1] + " " + w[2] + " " + w[3] + " " + w[4];
      case "back":
        Dialog d = dialog();
        if (popup() != null) shadowOf(app).getLatestPopupWindow().dismiss();
        else if (d != null) d.onBackPressed();
        else if (top() != null) top().c.get().onBackPressed();
        pass(300);
        return "back";
      case "rotate":
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        for (Screen s : stack) s.c.configurationChange();
        if (top() != null) top().c.visible().windowFocusChanged(true);
        pass(300);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        return "rotate " + (land ? "portrait " : "landscape ") + dm.widthPixels + "x" + dm.heightPixels;
      case "type":
        // as the keyboard does: the focused text field gets the text (whatever it held is replaced)
        View field = dialog() != null ? dialog().getCurrentFocus() : top().c.get().getCurrentFocus();
        if (!(field instanceof TextView)) throw new IllegalStateException("no text field has the focus");
        ((TextView) field).setText(String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length)));
        pass(300);
        return "type";
      case "wait":
        pass(Long.parseLong(w[1]));
        return "wait " + w[1];
      case "shot":
        draw(w[1]);
        return "shot " + w[1];
      case "dump":
        dump();
        return "dump";
      case "push":
        // as adb push does: a file or folder of this machine into the app's files folder
        File from = new File(w[1]), to = new File(app.getExternalFilesDir(null), w[2]);
        if (from.isDirectory()) FileUtils.copyDirectory(from, to);
        else FileUtils.copyFile(from, to);
        return "push " + to;
      case "link":
        // as a tap on a link (or a form's button) in the page of the web view on top: its client may take it, else it loads
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().c.get().getWindow().getDecorView();
        android.webkit.WebView web = webView(root);
        if (web == null) throw new IllegalStateException("no web view shows");
        String href = java.net.URI.create(web.getUrl() == null ? "" : web.getUrl()).resolve(w[1]).toString();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, href)) web.loadUrl(href);
        pass(300);
        return "link " + href;
      case "open":
        String cls = w[1].startsWith(".") ? app.getPackageName() + w[1] : w[1].contains(".") ? w[1] : app.getPackageName() + "." + w[1];
        Intent i = new Intent().setClassName(app, cls);
        for (int k = 2; k < w.length; k++) {
          String key = w[k].substring(0, w[k].indexOf('=')), v = w[k].substring(w[k].indexOf('=') + 1);
          if (v.equals("true") || v.equals("false")) i.putExtra(key, Boolean.parseBoolean(v));
          else if (v.matches("-?\\d{1,9}")) i.putExtra(key, Integer.parseInt(v));
          else i.putExtra(key, v);
        }
        launch(i, -1);
        settle();
        return "open " + cls;
      case "gcm":
        // as Google Cloud Messaging does: a push message to the app's receiver, the text as its alert
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Only the alert extra is set; a real GCM message also carries its sender in "from".
        app.sendOrderedBroadcast(message.putExtra("alert", String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length))), null);
        pass(300);
        return "gcm";
      case "notification":
        // as the status bar does: a tap on the latest notification starts its content intent
        List<android.app.Notification> shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        // The saved intent is always started as an activity, even when the PendingIntent was made
        // for a broadcast or service. An auto-cancel notification also stays listed, unlike on the
        // status bar.
        launch(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent(), -1);
        pass(300);
        return "notification";
      default:
        return null;
    }
  }

  // ---- the activity manager's part

  Screen top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  /** Builds an activity of the app from its intent, as the new screen; other apps' intents are only printed. */
  void launch(Intent intent, int requestCode) throws Exception {
    String pkg = app.getPackageName();
    android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
    String cls = intent.getComponent() != null && intent.getComponent().getPackageName().equals(pkg)
        ? intent.getComponent().getClassName()
        : intent.getComponent() == null && ri != null && pkg.equals(ri.activityInfo.packageName) ? ri.activityInfo.name : null;
    if (cls == null) {
      say("started outside the app: " + intent + (intent.getExtras() != null ? " extras " + intent.getExtras() : ""));
      return;
    }
    Class<? extends Activity> k = Class.forName(cls).asSubclass(Activity.class);
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Only NEW_TASK with CLEAR_TASK clears the stack; other launch flags and launch modes are
    // ignored, unlike the activity manager.
    if ((intent.getFlags() & flags) == flags) for (Screen s : stack) s.c.get().finish();
    Screen below = top(), s = new Screen();
    if (below != null) below.c.pause();
    s.intent = intent;
    s.requestCode = requestCode;
    try {
      s.c = Robolectric.buildActivity(k, intent).setup();
    } catch (RuntimeException e) {
      if (below != null) below.c.resume();
      throw e;
    }
    stack.add(s);
    if (below != null) {
      below.c.stop();
      below.stopped = true;
    }
    say("screen: " + cls);
  }

  /** Runs what is due on the main looper, then builds started activities and closes finished ones, until calm. */
  void settle() throws Exception {
    // At most 50 rounds, so an activity that keeps starting others stops here, where a phone would
    // go on.
    for (int round = 0; round < 50; round++) {
      shadowMainLooper().idle();
      List<ShadowActivity.IntentForResult> started = new ArrayList<>();
      if (top() != null) {
        ShadowActivity sa = shadowOf(top().c.get());
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) started.add(0, r);
      }
      for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
        // An activity started from the application context while a screen shows is dropped, unlike
        // on a phone, where it starts.
        if (top() == null) started.add(0, new ShadowActivity.IntentForResult(i, -1));
      }
      for (ShadowActivity.IntentForResult r : started) launch(r.intent, r.requestCode);
      if (started.isEmpty() && !reap()) break;
    }
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    for (; broadcasts < sent.size(); broadcasts++) say("broadcast: " + sent.get(broadcasts) + " extras " + sent.get(broadcasts).getExtras());
    int n = ShadowToast.shownToastCount();
    if (n > toasts) {
      toasts = n;
      toastUntil = SystemClock.uptimeMillis() + (ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
      say("toast: " + ShadowToast.getTextOfLatestToast());
    }
    List<android.app.Notification> shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
    for (; notifications < shown.size(); notifications++) say("notification: " + shown.get(notifications).extras.getCharSequence("android.title") + ": " + shown.get(notifications).extras.getCharSequence("android.text"));
    Dialog d = dialog();
    if (d != lastDialog) say(d == null ? "dialog closed" : "dialog: " + describe(d));
    lastDialog = d;
  }

  /** Destroys finishing activities; the one below gets the result it asked for and comes back. */
  boolean reap() {
    boolean any = false;
    for (int i = stack.size() - 1; i >= 0; i--) {
      Screen s = stack.get(i);
      if (!s.c.get().isFinishing()) continue;
      any = true;
      stack.remove(i);
      if (!s.stopped) s.c.pause().stop();
      s.c.destroy();
      // The result goes to the screen just below, taken as the caller, and only when a request
      // code was given.
      if (s.requestCode >= 0 && i > 0) {
        ShadowActivity sa = shadowOf(s.c.get());
        shadowOf(stack.get(i - 1).c.get()).receiveResult(s.intent, sa.getResultCode(), sa.getResultIntent());
      }
      say("closed: " + s.c.get().getClass().getName());
    }
    Screen t = top();
    if (t != null && t.stopped) {
      t.stopped = false;
      t.c.restart().resume().visible().windowFocusChanged(true);
      say("screen: " + t.c.get().getClass().getName());
    } else if (any && t == null) {
      say("screen: none (the app has closed; open CLASS starts it again)");
    }
    return any;
  }

  static android.webkit.WebView webView(View v) {
    if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      android.webkit.WebView w = webView(((ViewGroup) v).getChildAt(i));
      if (w != null) return w;
    }
    return null;
  }

  /** The showing dialog of the current activity, if any: the one shown last. */
  Dialog dialog() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      Dialog d = shown.get(i);
      Context c = d.getContext();
      while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
      if (d.isShowing() && top() != null && (!(c instanceof Activity) || c == top().c.get())) return d;
    }
    return null;
  }

  /** The showing popup window (an overflow menu), if any: its root view. */
  View popup() {
    android.widget.PopupWindow p = shadowOf(app).getLatestPopupWindow();
    return p != null && p.isShowing() ? p.getContentView().getRootView() : null;
  }

  /** Where the dialog's window sits on the screen. */
  Rect dialogRect(Dialog d) {
    return windowRect(d.getWindow().getDecorView(), d.getWindow().getAttributes());
  }

  /** Where a window's root view sits on the screen, by its window's layout params. */
  Rect windowRect(View v, WindowManager.LayoutParams lp) {
    DisplayMetrics dm = app.getResources().getDisplayMetrics();
    Rect r = new Rect();
    Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, v.getWidth(), v.getHeight(),
        new Rect(0, 0, dm.widthPixels, dm.heightPixels), lp.x, lp.y, r);
    return r;
  }

  /** Lets ms of the phone's time pass, in steps, with real time for background threads. */
  void pass(long ms) throws Exception {
    for (long left = ms; left > 0; left -= 50) {
      Thread.sleep(Math.min(50, left));
      shadowMainLooper().idleFor(Duration.ofMillis(Math.min(50, left)));
      settle();
      frame();
    }
    settle();
  }

  /** Draws a frame of the screen when a view asks for one, as the phone's display does (scrolls and animations go on). */
  void frame() throws Exception {
    Dialog d = dialog();
    View v = d != null ? d.getWindow().getDecorView() : top() != null ? top().c.get().getWindow().getDecorView() : null;
    if (v != null && v.isDirty() || popup() != null && popup().isDirty()) draw(null);
  }

  // ---- touch

  float f(String s) {
    return Float.parseFloat(s);
  }

  /** A finger down at (x1,y1), moved in steps to (x2,y2) and lifted, stepMs apart. */
  void gesture(float x1, float y1, float x2, float y2, int steps, long stepMs) throws Exception {
    if (top() == null) throw new IllegalStateException("no screen");
    long down = SystemClock.uptimeMillis();
    touch(down, MotionEvent.ACTION_DOWN, x1, y1);
    for (int i = 1; i <= steps; i++) {
      shadowMainLooper().idleFor(Duration.ofMillis(stepMs));
      float x = x1 + (x2 - x1) * i / steps, y = y1 + (y2 - y1) * i / steps;
      touch(down, i == steps && steps == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y);
    }
    if (steps > 1) touch(down, MotionEvent.ACTION_UP, x2, y2);
    settle();
  }

  /** Two fingers on a line through (x,y), from span1 to span2 px apart, in 10 steps. */
  void pinch(float x, float y, float span1, float span2) throws Exception {
    if (top() == null) throw new IllegalStateException("no screen");
    long down = SystemClock.uptimeMillis();
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    touch(down, MotionEvent.ACTION_DOWN, 1, x, y, span1 / 2);
    touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, span1 / 2);
    for (int i = 1; i <= 10; i++) {
      shadowMainLooper().idleFor(Duration.ofMillis(10));
      touch(down, MotionEvent.ACTION_MOVE, 2, x, y, (span1 + (span2 - span1) * i / 10) / 2);
    }
    touch(down, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, span2 / 2);
    touch(down, MotionEvent.ACTION_UP, 1, x, y, span2 / 2);
    settle();
  }

  void touch(long down, int action, int fingers, float x, float y, float half) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
    for (int i = 0; i < fingers; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = i == 0 ? x - half : x + half;
      coords[i].y = y;
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0,
        InputDevice.SOURCE_TOUCHSCREEN, 0));
  }

  void touch(long down, int action, float x, float y) {
    dispatch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
  }

  void dispatch(MotionEvent e) {
    Dialog d = dialog();
    View p = popup();
    if (p != null) {
      Rect r = windowRect(p, (WindowManager.LayoutParams) p.getLayoutParams());
      e.offsetLocation(-r.left, -r.top);
      p.dispatchTouchEvent(e);
    } else if (d != null) {
      Rect r = dialogRect(d);
      e.offsetLocation(-r.left, -r.top);
      d.dispatchTouchEvent(e);
    } else {
      top().c.get().dispatchTouchEvent(e);
    }
    e.recycle();
    shadowMainLooper().idle();
  }

  // ---- what the screen shows

  /** Draws the screen (the activity's window, a dialog's or popup's window over it, a toast) into a PNG file, or only into memory. */
  void draw(String file) throws Exception {
    if (top() == null) throw new IllegalStateException("no screen");
    DisplayMetrics dm = app.getResources().getDisplayMetrics();
    if (screen == null || screen.getWidth() != dm.widthPixels || screen.getHeight() != dm.heightPixels) {
      screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
    }
    Canvas cv = new Canvas(screen);
    cv.drawColor(Color.BLACK);
    top().c.get().getWindow().getDecorView().draw(cv);
    Dialog d = dialog();
    if (d != null) {
      WindowManager.LayoutParams lp = d.getWindow().getAttributes();
      if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) cv.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
      Rect r = dialogRect(d);
      cv.save();
      cv.translate(r.left, r.top);
      d.getWindow().getDecorView().draw(cv);
      cv.restore();
    }
    View pw = popup();
    if (pw != null) {
      Rect r = windowRect(pw, (WindowManager.LayoutParams) pw.getLayoutParams());
      cv.save();
      cv.translate(r.left, r.top);
      pw.draw(cv);
      cv.restore();
    }
    if (SystemClock.uptimeMillis() < toastUntil && ShadowToast.getTextOfLatestToast() != null) {
      String s = ShadowToast.getTextOfLatestToast();
      float dp = dm.density, cx = dm.widthPixels / 2f, y = dm.heightPixels - 64 * dp;
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setTextSize(14 * dm.scaledDensity);
      float w = p.measureText(s) / 2 + 16 * dp;
      p.setColor(0xE0404040);
      cv.drawRoundRect(new RectF(cx - w, y - 40 * dp, cx + w, y), 20 * dp, 20 * dp, p);
      p.setColor(Color.WHITE);
      p.setTextAlign(Paint.Align.CENTER);
      cv.drawText(s, cx, y - 15 * dp, p);
    }
    if (file == null) return;
    try (FileOutputStream out = new FileOutputStream(file)) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  void dump() {
    if (top() == null) {
      say("activity: none");
      return;
    }
    say("activity: " + top().c.get().getClass().getName());
    Dialog d = dialog();
    if (d != null) say("dialog: " + describe(d));
    if (ShadowToast.getTextOfLatestToast() != null) {
      say("toast: " + ShadowToast.getTextOfLatestToast() + (SystemClock.uptimeMillis() < toastUntil ? " (showing)" : " (gone)"));
    }
    tree(top().c.get().getWindow().getDecorView(), "", 0, 0);
    if (d != null) {
      Rect r = dialogRect(d);
      say("dialog window:");
      tree(d.getWindow().getDecorView(), "", r.left, r.top);
    }
    View p = popup();
    if (p != null) {
      Rect r = windowRect(p, (WindowManager.LayoutParams) p.getLayoutParams());
      say("popup window:");
      tree(p, "", r.left, r.top);
    }
  }

  void tree(View v, String indent, int dx, int dy) {
    int[] at = new int[2];
    v.getLocationInWindow(at);
    StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName().isEmpty() ? v.getClass().getName() : v.getClass().getSimpleName());
    String id = idName(v);
    if (id != null) s.append(" #").append(id);
    if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
    if (v.getContentDescription() != null) s.append(" desc=\"").append(v.getContentDescription()).append('"');
    if (v instanceof Checkable && ((Checkable) v).isChecked()) s.append(" checked");
    s.append(" [").append(at[0] + dx).append(',').append(at[1] + dy).append("][")
        .append(at[0] + dx + v.getWidth()).append(',').append(at[1] + dy + v.getHeight()).append(']');
    if (v.getVisibility() != View.VISIBLE) s.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
    say(s.toString());
    if (v instanceof ViewGroup && v.getVisibility() != View.GONE) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tree(((ViewGroup) v).getChildAt(i), indent + "  ", dx, dy);
    }
  }

  String idName(View v) {
    try {
      return v.getId() == View.NO_ID || (v.getId() >>> 24) == 0 ? null : v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** A dialog's class, title, message and buttons, found in its views by their id names. */
  String describe(Dialog d) {
    List<String> title = new ArrayList<>(), message = new ArrayList<>(), buttons = new ArrayList<>();
    collect(d.getWindow().getDecorView(), title, message, buttons);
    return d.getClass().getName() + (title.isEmpty() ? "" : " title=\"" + title.get(0) + "\"")
        + (message.isEmpty() ? "" : " message=\"" + message.get(0) + "\"") + " buttons=" + buttons;
  }

  void collect(View v, List<String> title, List<String> message, List<String> buttons) {
    if (!v.isShown()) return;
    if (v instanceof TextView) {
      String id = idName(v), text = ((TextView) v).getText().toString();
      if (v instanceof Button) buttons.add(text);
      else if ("alertTitle".equals(id) || "title".equals(id)) title.add(text);
      else if ("message".equals(id)) message.add(text);
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), title, message, buttons);
    }
  }

  static void say(String s) {
    System.out.println(s);
    System.out.flush();
  }
}
