/*
 * Hosts a full-screen WebView that runs a single-page app served from bundled assets under a fixed
 * https host, and bridges it to native features: session storage, voice, attachment export, push
 * registration, reminders, notifications and external links. onCreate shows a startup placeholder,
 * and openWorkspace creates the WebView only once the activity is resumed, has drawn a first frame
 * and has warmed up WebKit on a background thread. The placeholder is removed after the first
 * accepted page has drawn. respond decides every resource request the WebView makes. Generation
 * counters are bumped on page loads, pauses and session changes so that callbacks queued earlier
 * can see they are stale and do nothing.
 */
package com.syritix.helm.preview;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class WorkspaceActivity extends Activity {
  /**
   * Channel id for approval and question alerts, created with high importance; package-private so
   * other classes in the package can name it.
   */
  static final String TASKS = "helm.request";
  private static final String UPDATES = "helm.activity";
  /**
   * Bundle key holding the launching intent's notice id, so a recreated activity can tell that
   * this notice was already queued.
   */
  private static final String INITIAL_NOTICE = "helm.initialNotice";
  private static final String NOTICE_ACTION = "com.syritix.helm.preview.OPEN_NOTICE";
  /**
   * Request codes matched in onRequestPermissionsResult and onActivityResult.
   */
  private static final int RECORD = 51, FILES = 52, ALERTS = 53;
  /**
   * Sent with every served asset: scripts only from the asset host, and network connections
   * limited to https and wss.
   */
  private static final String CSP =
      "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
          + "img-src 'self' data: blob:; font-src 'self' data:; media-src 'self' blob:; "
          + "connect-src 'self' https: wss:; frame-src 'none'; form-action 'none'; base-uri 'none'; "
          + "object-src 'none'";

  private SessionVault sessions;
  /**
   * Generation for external-link opens: openExternal captures it, and the posted open runs only if
   * a pause or page start has not bumped it meanwhile.
   */
  private final AtomicInteger browserSession = new AtomicInteger();
  /**
   * Ticket from the last beginReminderSnapshot, or 0 when none is open; finishReminderSnapshot
   * must present it and swaps it back to 0.
   */
  private final AtomicInteger reminderTicket = new AtomicInteger();
  /**
   * Validated notice id waiting for the page to take it; the empty string means nothing is
   * pending.
   */
  private final AtomicReference<String> pending = new AtomicReference<>("");
  /**
   * Generation for push and notification-permission flows, bumped on page start and session change
   * so older requests are ignored.
   */
  private final AtomicInteger pushSession = new AtomicInteger();
  /**
   * Generation captured when push registration last started; deliverPushToken compares it with
   * pushSession and may be called from any thread, hence volatile.
   */
  private volatile int receivingSession = -1;
  /**
   * Generation that owns the outstanding POST_NOTIFICATIONS request, or -1 when no request is in
   * flight.
   */
  private int permissionSession = -1;
  private FrameLayout viewport;
  private TextView opening;
  private WebView web;
  /**
   * Page callback for an open file chooser; at most one at a time, and it must be answered exactly
   * once through finishFiles.
   */
  private ValueCallback<Uri[]> selected;
  /**
   * Audio-capture request held while the RECORD_AUDIO runtime dialog is showing.
   */
  private PermissionRequest mic;
  private final AttachmentExport export = new AttachmentExport(this);
  private final AndroidUpdates updates = new AndroidUpdates(this);
  private VoiceBridge voice;
  private NotificationManager notifications;
  /**
   * Together with firstFrame and resumed, one of the three conditions openWorkspace waits for.
   */
  private boolean providerReady;
  private boolean firstFrame;
  private volatile boolean resumed;
  /**
   * True only between a finished accepted page load and the next page start or destroy; read from
   * bridge threads.
   */
  private volatile boolean pageReady;
  /**
   * Set when the page first calls takeNotification, meaning it is listening for helm-notification
   * events.
   */
  private volatile boolean noticeListenerReady;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    UpdateCleanup.afterInstall(this);
    sessions = new SessionVault(this);
    // Voice may act only while resumed with a ready page; its payloads are dispatched as
    // helm-speech events on the UI thread, and only while the current URL passes
    // WebNavigation.trustedPage.
    voice = new VoiceBridge(sessions, () -> resumed && pageReady, payload -> runOnUiThread(() -> {
      if (web != null && !isDestroyed() && WebNavigation.trustedPage(web.getUrl()))
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('helm-speech',{detail:"
            + payload.toString() + "}))", null);
    }));
    notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel(
        TASKS, "审批与回答", NotificationManager.IMPORTANCE_HIGH));
    notifications.createNotificationChannel(new NotificationChannel(
        UPDATES, "运行动态", NotificationManager.IMPORTANCE_DEFAULT));
    // On a fresh start any notice from the launching intent is queued. On recreation the saved id
    // equals the same launching intent's id, so it is not queued a second time; for example, after
    // a rotation with notice "a1" pending stays empty.
    String notice = noticeId(getIntent());
    if (state == null || !notice.equals(state.getString(INITIAL_NOTICE))) pending.set(notice);

    viewport = new FrameLayout(this);
    opening = new TextView(this);
    opening.setGravity(Gravity.CENTER);
    opening.setText("正在打开司南…");
    opening.setTextColor(0xFF15474C);
    opening.setTextSize(16);
    Drawable mark = getDrawable(R.mipmap.ic_launcher);
    // 108 dp in pixels; at density 2.75 this is 297 px.
    int size = Math.round(108 * getResources().getDisplayMetrics().density);
    mark.setBounds(0, 0, size, size);
    opening.setCompoundDrawables(null, mark, null, null);
    opening.setCompoundDrawablePadding(Math.round(16 * getResources().getDisplayMetrics().density));
    FrameLayout startup = new FrameLayout(this);
    startup.setBackgroundColor(0xFFF4F9FA);
    // Clickable so touches stop at the placeholder instead of reaching the WebView added
    // underneath it.
    startup.setClickable(true);
    startup.addView(opening, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    viewport.addView(startup, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(viewport);
    // From API 30 the window draws edge to edge, and the viewport pads itself by the system bar,
    // cutout and keyboard insets, consuming them so children do not pad again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      viewport.setOnApplyWindowInsetsListener((view, insets) -> {
        int types = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime();
        Insets measured = insets.getInsets(types);
        view.setPadding(measured.left, measured.top, measured.right, measured.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    viewport.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
      private boolean posted;

      @Override
      public void onDraw() {
        // onDraw can fire several times before the posted task runs; the flag makes only the first
        // one post.
        if (posted) return;
        posted = true;
        // The listener is removed in a posted task because a ViewTreeObserver does not allow
        // removing a draw listener while onDraw is being dispatched.
        viewport.post(() -> {
          if (isDestroyed()) return;
          viewport.getViewTreeObserver().removeOnDrawListener(this);
          firstFrame = true;
          openWorkspace();
        });
      }
    });
    // Touching CookieManager off the UI thread loads the WebView provider early. Failures are
    // ignored and providerReady is set anyway, so openWorkspace still runs and reports the error
    // if the WebView constructor then throws.
    new Thread(() -> {
      try {
        CookieManager.getInstance();
      } catch (RuntimeException ignored) {
      }
      runOnUiThread(() -> {
        providerReady = true;
        openWorkspace();
      });
    }, "Helm-WebKit").start();
  }

  private void openWorkspace() {
    // Each of the three conditions calls this when it becomes true; only the last to arrive gets
    // past this check, and web != null keeps it from building a second WebView.
    if (web != null || !resumed || !firstFrame || !providerReady
        || isFinishing() || isDestroyed()) return;
    try {
      web = new WebView(this);
    } catch (RuntimeException webViewUnavailable) {
      opening.setText("无法启动系统 WebView，请更新后重新打开司南。");
      return;
    }
    // Index 0 places the WebView beneath the startup placeholder, which keeps covering it until
    // the first page draws.
    viewport.addView(web, 0, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    WebSettings settings = web.getSettings();
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setGeolocationEnabled(false);
    settings.setSupportMultipleWindows(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return respond(request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String raw = request.getUrl().toString();
        // Main-frame GETs to accepted pages load in place. Every other navigation is cancelled,
        // and only links that WebNavigation.userLink accepts for this frame, gesture, redirect and
        // method are handed to openBrowser, which checks state again.
        if (request.isForMainFrame() && "GET".equals(request.getMethod())
            && WebNavigation.trustedPage(raw)) return false;
        if (view == web && WebNavigation.userLink(raw, request.isForMainFrame(),
            request.hasGesture(), request.isRedirect(), request.getMethod())) openBrowser(raw);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        // A new document invalidates state tied to the old one: voice is released, the reminder
        // ticket is dropped, both generations are bumped so queued opens and token deliveries are
        // ignored, and onNewIntent stops calling into the page until it asks again.
        pageReady = false;
        voice.release(false);
        reminderTicket.set(0);
        browserSession.incrementAndGet();
        noticeListenerReady = false;
        pushSession.incrementAndGet();
        PushRegistration.detach(WorkspaceActivity.this);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Both the reported URL and the view's current URL must pass, and events from any earlier
        // WebView are ignored.
        if (view != web || isDestroyed() || !WebNavigation.trustedPage(url)
            || !WebNavigation.trustedPage(view.getUrl())) return;
        pageReady = true;
        // Waits until the page has actually been drawn before removing the placeholder; once
        // opening is null, later loads skip this step.
        if (opening != null) view.postVisualStateCallback(1, new WebView.VisualStateCallback() {
          @Override
          public void onComplete(long frameCallbackId) {
            if (isDestroyed() || view != web || opening == null) return;
            viewport.removeView((View) opening.getParent());
            opening = null;
            reportFullyDrawn();
          }
        });
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        // Only one audio-capture resource from the local asset origin is granted, and only while
        // no other request is pending and the window has focus; everything else is denied at once.
        if (!local(request.getOrigin()) || resources.length != 1
            || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0])
            || mic != null || !hasWindowFocus()) {
          request.deny();
          return;
        }
        // With the runtime permission already held the grant is immediate; otherwise the request
        // waits in mic for the permission dialog result.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
          request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
        } else {
          mic = request;
          requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, RECORD);
        }
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest request) {
        if (request == mic) mic = null;
      }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Returning false tells WebView that no chooser was shown, so a second chooser is refused
        // while one is open.
        if (selected != null || !WebNavigation.trustedPage(view.getUrl())) return false;
        selected = callback;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode()
                == FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
          startActivityForResult(pick, FILES);
        } catch (RuntimeException openingFailed) {
          // With no document picker available the page still gets its answer (null), so the
          // callback is not left open.
          finishFiles(null);
        }
        return true;
      }
    });
    web.addJavascriptInterface(new NativeBridge(), "HelmNative");
    web.addJavascriptInterface(voice, "HelmSpeech");
    // From API 33 back steps through accepted WebView history; otherwise it moves the task to the
    // background rather than finishing. Older versions use onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
            if (!backInWorkspace()) moveTaskToBack(true);
          });
    }
    web.loadUrl(WebNavigation.PAGE);
  }

  /**
   * Exact match on scheme and encoded authority; an explicit port or user info changes the
   * authority, so such a URL is not local.
   */
  private static boolean local(Uri uri) {
    return "https".equals(uri.getScheme()) && WebNavigation.HOST.equals(uri.getEncodedAuthority());
  }

  /**
   * Content type by extension, where an empty result means the path is not served; /index.html is
   * the only HTML path, so any other .html path yields empty.
   */
  private static String mime(String path) {
    if ("/index.html".equals(path)) return "text/html";
    if (path.endsWith(".js")) return "text/javascript";
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".svg")) return "image/svg+xml";
    if (path.endsWith(".png")) return "image/png";
    if (path.endsWith(".webp")) return "image/webp";
    if (path.endsWith(".woff2")) return "font/woff2";
    if (path.endsWith(".json")) return "application/json";
    return "";
  }

  private WebResourceResponse respond(WebResourceRequest request) {
    Uri uri = request.getUrl();
    String rawUri = uri.toString();
    // Subresources on other hosts that WebNavigation.networkRequest accepts return null, so
    // WebView fetches them from the network itself.
    if (!local(uri) && !request.isForMainFrame() && WebNavigation.networkRequest(rawUri))
      return null;
    String path = uri.getEncodedPath();
    // Anything else must be a local GET, and main-frame requests must pass trustedPage. The path
    // must use only letters, digits, _ . / and -, contain no "..", and have a known type.
    // "/app/main.js" passes, "/a/../b.js" fails the ".." check, and "/a%20b.png" fails the pattern
    // because the encoded path keeps %.
    if (!local(uri) || request.isForMainFrame() && !WebNavigation.trustedPage(rawUri)
        || !"GET".equals(request.getMethod()) || path == null
        || !path.matches("/[A-Za-z0-9_./-]+") || path.contains("..")
        || mime(path).isEmpty()) {
      // An empty 404 rather than null, so WebView never tries the network for the asset host.
      return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
          new ByteArrayInputStream(new byte[0]));
    }
    try {
      // Assets sit under helm/; the path starts with a slash, so "/index.html" opens
      // helm/index.html.
      InputStream body = getAssets().open("helm" + path);
      Map<String, String> security = new LinkedHashMap<>();
      security.put("Content-Security-Policy", CSP);
      security.put("X-Content-Type-Options", "nosniff");
      security.put("Cache-Control", "no-store");
      return new WebResourceResponse(mime(path), "utf-8", 200, "OK", security, body);
    } catch (IOException unavailable) {
      return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
          new ByteArrayInputStream(new byte[0]));
    }
  }

  private void openBrowser(String target) {
    // Runs later than the link decision, so state and the current page are checked again;
    // CATEGORY_BROWSABLE limits the target to activities that accept browsable links.
    if (!resumed || !pageReady || isFinishing() || isDestroyed()
        || web == null || !WebNavigation.trustedPage(web.getUrl())) return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))
          .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (RuntimeException noBrowser) {
      Toast.makeText(this, "无法打开浏览器，请复制链接后手动打开。", Toast.LENGTH_SHORT).show();
    }
  }

  private boolean backInWorkspace() {
    // Goes back only when the previous history entry passes trustedPage; false lets the caller
    // leave or background the app instead of showing another page.
    if (web == null || !web.canGoBack()) return false;
    WebBackForwardList history = web.copyBackForwardList();
    int previous = history.getCurrentIndex() - 1;
    WebHistoryItem target = previous < 0 ? null : history.getItemAtIndex(previous);
    if (target == null || !WebNavigation.trustedPage(target.getUrl())) return false;
    web.goBack();
    return true;
  }

  private void finishFiles(Uri[] value) {
    // The field is cleared before the callback runs, so the callback fires once and a new chooser
    // may open from within it.
    ValueCallback<Uri[]> callback = selected;
    selected = null;
    if (callback != null) callback.onReceiveValue(value);
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Result of the attachment save dialog started by AttachmentExport.
    if (code == AttachmentExport.REQUEST) {
      export.finish(result, data);
      return;
    }
    if (code != FILES) return;
    if (result != RESULT_OK || data == null) {
      finishFiles(null);
      return;
    }
    // Multi-select results arrive as ClipData; otherwise the single URI is in getData and count is
    // 1.
    ClipData many = data.getClipData();
    int count = many == null ? 1 : many.getItemCount();
    Uri[] accepted = new Uri[count];
    for (int i = 0; i < count; i++) {
      Uri value = many == null ? data.getData() : many.getItemAt(i).getUri();
      accepted[i] = value;
      // One null or non-content URI rejects the whole selection: with three picks where the second
      // is a file URI, the page receives null.
      if (value == null || !"content".equals(value.getScheme())) {
        finishFiles(null);
        return;
      }
    }
    finishFiles(accepted);
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Results count only for the generation that asked. A granted permission starts registration,
    // and an empty helm-push-token event is dispatched either way, so the page learns the dialog
    // closed; a real token may follow through deliverPushToken.
    if (code == ALERTS) {
      int session = permissionSession;
      permissionSession = -1;
      if (session != pushSession.get() || isDestroyed()) return;
      if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED)
        registerPush(session, false);
      web.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('helm-push-token',{detail:''}))", null);
    }
    // Resolves the held audio request from the dialog result and always releases it afterwards.
    if (code != RECORD || mic == null) return;
    if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED)
      mic.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
    else mic.deny();
    mic = null;
  }

  private static String safeEvent(String eventId) {
    // Returns the id only if it has 1 to 180 characters from the allowed set; null or anything
    // else yields the empty string.
    return eventId == null || !eventId.matches("[a-zA-Z0-9_.:@/-]{1,180}") ? "" : eventId;
  }

  /**
   * Only the notification action counts, and intents replayed from recents are ignored so an old
   * notice is not delivered again.
   */
  private static String noticeId(Intent intent) {
    if (intent == null || !NOTICE_ACTION.equals(intent.getAction())
        || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return "";
    return safeEvent(intent.getStringExtra("eventId"));
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString(INITIAL_NOTICE, noticeId(getIntent()));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only the newest notice is kept. If the page is already listening, a snippet pulls it through
    // takeNotification and dispatches it; otherwise the page picks it up on its first
    // takeNotification call.
    String notice = noticeId(intent);
    if (notice.isEmpty()) return;
    pending.set(notice);
    if (noticeListenerReady)
      web.evaluateJavascript(
          "(()=>{const id=window.HelmNative.takeNotification();"
              + "if(id)window.dispatchEvent(new CustomEvent('helm-notification',{detail:id}))})()",
          null);
  }

  private void registerPush(int session, boolean refresh) {
    // Stale generations and disabled notifications are ignored; receivingSession records which
    // generation a later token belongs to.
    if (session != pushSession.get() || isDestroyed() || !notifications.areNotificationsEnabled())
      return;
    receivingSession = session;
    if (refresh) PushRegistration.refresh(this);
    else PushRegistration.start(this);
  }

  void deliverPushToken(String value) {
    // The generation is read when the token arrives and checked again on the UI thread. Tokens
    // outside 8 to 4096 characters are dropped, and JSONObject.quote turns the value into a
    // JavaScript string literal.
    int session = receivingSession;
    runOnUiThread(() -> {
      if (session != pushSession.get() || isDestroyed() || !notifications.areNotificationsEnabled()
          || value == null || value.length() < 8 || value.length() > 4096) return;
      web.evaluateJavascript(
          "window.dispatchEvent(new CustomEvent('helm-push-token',{detail:"
          + JSONObject.quote(value) + "}))", null);
    });
  }

  /**
   * Static so it can post without an activity. Returns false for an invalid id, an unknown event,
   * notifications turned off, or a missing or disabled channel, and true once posted.
   */
  static boolean showAlert(Context context, String eventId, String event, boolean backgroundCatchUp) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (safeEvent(eventId).isEmpty() || event == null || !manager.areNotificationsEnabled())
      return false;
    String title = switch (event) {
      case "approval" -> "等待审批";
      case "question" -> "等待回答";
      case "completed" -> "任务已完成";
      case "failed" -> "任务执行失败";
      case "offline" -> "执行电脑已离线";
      case "online" -> "执行电脑已上线";
      case "test" -> "测试通知";
      default -> { yield null; }
    };
    if (title == null) return false;
    // Approval and question go to the high-importance channel; every other event goes to the
    // default one.
    String channelId = "approval".equals(event) || "question".equals(event) ? TASKS : UPDATES;
    NotificationChannel channel = manager.getNotificationChannel(channelId);
    if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
      return false;
    // The data URI differs per event, so PendingIntents for different events are not merged
    // (intent matching compares data but ignores extras); FLAG_UPDATE_CURRENT refreshes the extras
    // when the same event is posted again.
    PendingIntent content = PendingIntent.getActivity(context, 0,
        new Intent(context, WorkspaceActivity.class).setAction(NOTICE_ACTION)
            .setData(new Uri.Builder().scheme("helm-notice").authority("local")
                .appendPath(eventId).build())
            .putExtra("eventId", eventId),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(context, channelId)
        .setSmallIcon(R.drawable.notice)
        .setContentTitle(backgroundCatchUp ? "司南 · 定时补收" : "司南 · " + title)
        .setContentText(backgroundCatchUp ? "有待处理事项，打开司南核对最新状态" : "打开司南查看最新状态")
        .setVisibility(Notification.VISIBILITY_PRIVATE).setOnlyAlertOnce(true)
        .setAutoCancel(true).setContentIntent(content);
    try {
      // The tag is the event id and the id is fixed at 1, so each event has one notification and
      // reposting replaces it.
      manager.notify(eventId, 1, builder.build());
      return true;
    } catch (SecurityException removed) {
      return false;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // resumed is set before openWorkspace, because it is one of the conditions that method checks.
    resumed = true;
    updates.resume();
    ReminderJob.checkPermission(this);
    if (web != null) web.onResume();
    else openWorkspace();
  }

  @Override
  protected void onPause() {
    resumed = false;
    updates.pause();
    voice.stop();
    // Bumping the generation drops any external-link open queued before the pause.
    browserSession.incrementAndGet();
    if (web != null) web.onPause();
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    if (!backInWorkspace()) super.onBackPressed();
  }

  /**
   * Answers the pending chooser and denies a held audio request so the page is not left waiting,
   * and removes the bridges before destroying the WebView.
   */
  @Override
  protected void onDestroy() {
    updates.destroy();
    pageReady = false;
    voice.destroy();
    reminderTicket.set(0);
    export.clear();
    PushRegistration.detach(this);
    finishFiles(null);
    if (mic != null) mic.deny();
    if (web != null) {
      web.removeJavascriptInterface("HelmNative");
      web.removeJavascriptInterface("HelmSpeech");
      viewport.removeView(web);
      web.destroy();
    }
    super.onDestroy();
  }

  /**
   * Bridge methods run on WebView's JavaScript thread rather than the UI thread, so UI work is
   * posted through runOnUiThread and shared state uses atomics or volatile fields.
   */
  public final class NativeBridge {
    @JavascriptInterface
    public String platform() {
      return "android";
    }

    @JavascriptInterface
    public boolean saveSession(String tokenHash, String serverUrl) {
      // A session change resets per-session state: voice, pending notice, exports and both
      // generations. An empty server URL stops push, anything else detaches it, and
      // ReminderJob.replaceSession supplies the result.
      voice.release(true);
      pending.set("");
      export.clear();
      browserSession.incrementAndGet();
      pushSession.incrementAndGet();
      runOnUiThread(() -> {
        if ("".equals(serverUrl)) PushRegistration.stop(WorkspaceActivity.this);
        else PushRegistration.detach(WorkspaceActivity.this);
      });
      return ReminderJob.replaceSession(WorkspaceActivity.this, sessions, tokenHash, serverUrl);
    }

    @JavascriptInterface
    public String loadSession(String tokenHash) {
      return sessions.read(tokenHash);
    }

    @JavascriptInterface
    public boolean saveAttachment(String name, String content, String digest) {
      return export.begin(name, content, digest);
    }

    @JavascriptInterface
    public boolean backgroundChecks() {
      return ReminderJob.enabled(WorkspaceActivity.this);
    }

    @JavascriptInterface
    public boolean setBackgroundChecks(String tokenHash, boolean enabled) {
      return ReminderJob.configure(WorkspaceActivity.this, tokenHash, enabled);
    }

    @JavascriptInterface
    public void requestNotifications() {
      // The generation is captured at call time. Below API 33 no runtime permission exists, and
      // permissionSession keeps repeated calls from stacking dialogs.
      int session = pushSession.get();
      runOnUiThread(() -> {
        if (isDestroyed() || session != pushSession.get()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
          registerPush(session, false);
          return;
        }
        if (permissionSession == -1) {
          permissionSession = session;
          requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, ALERTS);
        }
      });
    }

    @JavascriptInterface
    public void refreshPushToken() {
      int session = pushSession.get();
      runOnUiThread(() -> registerPush(session, true));
    }

    @JavascriptInterface
    public boolean notificationsEnabled() {
      return notifications.areNotificationsEnabled();
    }

    @JavascriptInterface
    public void notify(String eventId, String type) {
      ReminderJob.foreground(WorkspaceActivity.this, eventId, type);
    }

    @JavascriptInterface
    public int beginReminderSnapshot() {
      int ticket = ReminderJob.beginReminderSnapshot(WorkspaceActivity.this);
      // Remembers the ticket so that only this number can finish the snapshot.
      reminderTicket.set(ticket);
      return ticket;
    }

    @JavascriptInterface
    public boolean finishReminderSnapshot(int ticket, String auth) {
      // compareAndSet makes each ticket single-use: with ticket 7, the first finish(7) swaps it to
      // 0 and proceeds, and a second finish(7) fails. A page start also resets it, so tickets from
      // an old page fail too.
      return ticket > 0 && reminderTicket.compareAndSet(ticket, 0)
          && ReminderJob.finishReminderSnapshot(WorkspaceActivity.this, ticket, auth);
    }

    @JavascriptInterface
    public void cancelNotification(String eventId) {
      // Ids that fail the pattern are ignored.
      String safe = safeEvent(eventId);
      if (!safe.isEmpty()) ReminderJob.dismiss(WorkspaceActivity.this, safe);
    }

    @JavascriptInterface
    public void clearNotifications() {
      pending.set("");
      ReminderJob.clearNotifications(WorkspaceActivity.this);
    }

    @JavascriptInterface
    public String takeNotification() {
      // Marks the page as listening and hands over the pending notice once, leaving the field
      // empty.
      noticeListenerReady = true;
      return pending.getAndSet("");
    }

    @JavascriptInterface
    public boolean openExternal(String target) {
      // The generation is captured before the checks; true means the open was scheduled, not that
      // a browser opened.
      int session = browserSession.get();
      if (!resumed || !pageReady || !WebNavigation.preview(target)) return false;
      runOnUiThread(() -> {
        if (session == browserSession.get()) openBrowser(target);
      });
      return true;
    }

    @JavascriptInterface
    public boolean copyPreview(String target) {
      if (!resumed || !pageReady || !WebNavigation.preview(target)) return false;
      try {
        ClipData value = ClipData.newPlainText("司南网站预览", target);
        PersistableBundle extras = new PersistableBundle();
        // The clip is flagged sensitive so the system clipboard preview can hide its contents.
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        value.getDescription().setExtras(extras);
        getSystemService(ClipboardManager.class).setPrimaryClip(value);
        return true;
      } catch (RuntimeException copyFailed) {
        return false;
      }
    }
  }
}
