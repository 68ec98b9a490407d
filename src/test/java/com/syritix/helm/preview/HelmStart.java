package com.syritix.helm.preview;

import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start in this host: opens the launcher activity in Robolectric and prints what it shows and
 * serves. Run with the command that README.md gives.
 */
@RunWith(RobolectricTestRunner.class)
public class HelmStart {
  @Test
  public void start() {
    Workspace workspace = Workspace.open();
    FrameLayout startup = (FrameLayout) workspace.viewport.getChildAt(workspace.viewport.getChildCount() - 1);
    if (startup.getChildAt(0) instanceof TextView opening)
      System.out.println("placeholder: " + opening.getText());
    System.out.println("loaded: " + workspace.web.getUrl());
    WebResourceResponse page = workspace.respond(workspace.web.getUrl(), "GET", true);
    System.out.println("index.html: " + page.getStatusCode() + " " + page.getReasonPhrase()
        + " " + page.getMimeType());
    page.getResponseHeaders().forEach((name, value) -> System.out.println(name + ": " + value));
  }
}
