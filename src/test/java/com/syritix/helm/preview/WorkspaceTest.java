package com.syritix.helm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
  @Test
  public void opensTheWorkspaceAndServesOnlyItsOwnAssets() throws Exception {
    Workspace workspace = Workspace.open();
    assertEquals("https://mobile.helm.invalid/index.html", workspace.web.getUrl());

    WebResourceResponse page = workspace.respond("https://mobile.helm.invalid/index.html", "GET", true);
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("/app.js"));
    assertEquals(200, workspace.respond("https://mobile.helm.invalid/app.js", "GET", false).getStatusCode());

    assertEquals(404, workspace.respond("https://mobile.helm.invalid/a/../b.js", "GET", false).getStatusCode());
    assertEquals(404, workspace.respond("https://mobile.helm.invalid/app.js", "POST", false).getStatusCode());
    assertEquals(404, workspace.respond("https://mobile.helm.invalid/missing.js", "GET", false).getStatusCode());
    assertNull(workspace.respond("https://cdn.example/lib.js", "GET", false));
  }
}
