package com.syritix.helm.preview;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.function.BooleanSupplier;

import com.syritix.helm.stubs.AndroidKeyStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens WorkspaceActivity in Robolectric as the system would: create, start and resume, a first
 * frame drawn, the looper run until WebKit is warm and the WebView has loaded the page, which
 * WebView then reports through the activity's own client. The device's keystore provider is
 * registered first, as a device has it.
 */
final class Workspace {
  final ActivityController<WorkspaceActivity> controller;
  final WorkspaceActivity activity;
  final FrameLayout viewport;
  final WebView web;

  private Workspace() {
    AndroidKeyStore.install();
    controller = Robolectric.buildActivity(WorkspaceActivity.class).setup();
    activity = controller.get();
    viewport = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    viewport.getViewTreeObserver().dispatchOnDraw();
    await(() -> viewport.getChildAt(0) instanceof WebView);
    web = (WebView) viewport.getChildAt(0);
    String url = shadowOf(web).getLastLoadedUrl();
    client().onPageStarted(web, url, null);
    client().onPageFinished(web, url);
    idle();
  }

  static Workspace open() {
    return new Workspace();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for work that other threads post to it. */
  static void await(BooleanSupplier condition) {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException stop) {
        throw new AssertionError(stop);
      }
      idle();
    }
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  WebViewClient client() {
    return shadowOf(web).getWebViewClient();
  }

  @SuppressWarnings("unchecked")
  <T> T bridge(String name) {
    return (T) shadowOf(web).getJavascriptInterface(name);
  }

  WebResourceResponse respond(String url, String method, boolean mainFrame) {
    return client().shouldInterceptRequest(web, request(url, method, mainFrame, false));
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
