/*
 * Drives the page's native jobs in Robolectric through the Workspace harness: bridge calls such as
 * saveAttachment and openExternal, the WebView's chrome and page clients, and activity results fed
 * back through the shadows. Each test opens a fresh workspace, triggers a request, checks the
 * intent or permission dialog the activity started, then answers it and checks what reaches the
 * page, a file or the clipboard.
 */
package com.syritix.helm.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The page's jobs that run through HelmNative, the WebView's clients and the activity alone. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
  @Test
  public void savesAnAttachmentToTheChosenDocument() throws Exception {
    Workspace workspace = Workspace.open();
    WorkspaceActivity.NativeBridge helm = workspace.bridge("HelmNative");
    byte[] bytes = "报告内容".getBytes(StandardCharsets.UTF_8);
    String content = Base64.getEncoder().encodeToString(bytes);
    // The expected digest is the lowercase hex SHA-256 of the decoded bytes, not of the Base64
    // text.
    String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));

    // A digest that does not match the content is refused.
    assertFalse(helm.saveAttachment("report.txt", content, "0".repeat(64)));
    // A file name with a slash is refused.
    assertFalse(helm.saveAttachment("a/b.txt", content, digest));
    assertTrue(helm.saveAttachment("report.txt", content, digest));
    // While the first save waits on its picker, another save is refused.
    assertFalse(helm.saveAttachment("again.txt", content, digest));
    // Lets the posted picker start run before the test looks for it.
    Workspace.idle();
    ShadowActivity.IntentForResult picker = shadowOf(workspace.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("report.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

    Uri target = Uri.parse("content://documents/report.txt");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Writes to target land in written, so the bytes can be compared.
    shadowOf(workspace.activity.getContentResolver()).registerOutputStream(target, written);
    shadowOf(workspace.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
    // The toast appears after the write, so the test waits for it before reading the stream.
    Workspace.await(() -> "附件已保存".equals(ShadowToast.getTextOfLatestToast()));
    assertArrayEquals(bytes, written.toByteArray());
  }

  @Test
  public void picksContentFilesForThePage() {
    Workspace workspace = Workspace.open();
    WebChromeClient chrome = shadowOf(workspace.web).getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;

    assertTrue(chrome.onShowFileChooser(workspace.web, callback, chooser()));
    // A second chooser request while one is open returns false.
    assertFalse(chrome.onShowFileChooser(workspace.web, callback, chooser()));
    Intent pick = shadowOf(workspace.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri a = Uri.parse("content://documents/a"), b = Uri.parse("content://documents/b");
    ClipData two = ClipData.newRawUri("", a);
    two.addItem(new ClipData.Item(b));
    Intent chosen = new Intent();
    chosen.setClipData(two);
    shadowOf(workspace.activity).receiveResult(pick, Activity.RESULT_OK, chosen);
    // Both content URIs reach the page's callback, in clip order.
    assertArrayEquals(new Uri[] { a, b }, answers.get(0));

    assertTrue(chrome.onShowFileChooser(workspace.web, callback, chooser()));
    ClipData mixed = ClipData.newRawUri("", a);
    // One non-content URI makes the whole selection null rather than passing on part of it.
    mixed.addItem(new ClipData.Item(Uri.parse("file:///sdcard/b")));
    chosen.setClipData(mixed);
    shadowOf(workspace.activity).receiveResult(shadowOf(workspace.activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, chosen);
    assertNull(answers.get(1));
  }

  @Test
  public void grantsTheMicrophoneOnlyToThePageAfterTheDialog() {
    Workspace workspace = Workspace.open();
    workspace.controller.windowFocusChanged(true);
    WebChromeClient chrome = shadowOf(workspace.web).getWebChromeClient();
    Microphone other = new Microphone("https://cdn.example/");
    // A request from any origin but the page's is denied at once.
    chrome.onPermissionRequest(other);
    assertEquals("denied", other.answer);

    Microphone page = new Microphone("https://mobile.helm.invalid/");
    chrome.onPermissionRequest(page);
    // The page's request waits unanswered until the permission dialog returns.
    assertNull(page.answer);
    ShadowActivity.PermissionsRequest dialog = shadowOf(workspace.activity).getLastRequestedPermission();
    assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, dialog.requestedPermissions);
    Microphone second = new Microphone("https://mobile.helm.invalid/");
    chrome.onPermissionRequest(second);
    // A second request while the dialog is open is denied.
    assertEquals("denied", second.answer);
    workspace.activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions,
        new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals("granted", page.answer);

    // Once the permission is already held, the page's request is granted without a dialog.
    shadowOf(workspace.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Microphone held = new Microphone("https://mobile.helm.invalid/");
    chrome.onPermissionRequest(held);
    assertEquals("granted", held.answer);
  }

  @Test
  public void asksForNotificationsThenTellsThePage() {
    Workspace workspace = Workspace.open();
    WorkspaceActivity.NativeBridge helm = workspace.bridge("HelmNative");
    helm.requestNotifications();
    helm.requestNotifications();
    Workspace.idle();
    ShadowActivity.PermissionsRequest dialog = shadowOf(workspace.activity).getLastRequestedPermission();
    assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, dialog.requestedPermissions);
    workspace.activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions,
        new int[] { PackageManager.PERMISSION_GRANTED });
    // After the grant, the page gets a helm-push-token event with an empty detail.
    assertEquals("window.dispatchEvent(new CustomEvent('helm-push-token',{detail:''}))",
        shadowOf(workspace.web).getLastEvaluatedJavascript());
  }

  @Test
  public void opensExternalLinksInTheBrowserAndCopiesPreviews() {
    Workspace workspace = Workspace.open();
    WorkspaceActivity.NativeBridge helm = workspace.bridge("HelmNative");
    // Plain http is refused, and so is a numeric IP host on the next line.
    assertFalse(helm.openExternal("http://site.example/"));
    assertFalse(helm.openExternal("https://10.0.0.1/"));
    assertTrue(helm.openExternal("https://site.example/preview"));
    Workspace.idle();
    Intent view = shadowOf(workspace.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://site.example/preview", view.getDataString());
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

    // The page's own origin loads in the WebView.
    assertFalse(workspace.client().shouldOverrideUrlLoading(workspace.web,
        Workspace.request("https://mobile.helm.invalid/index.html", "GET", true, true)));
    assertTrue(workspace.client().shouldOverrideUrlLoading(workspace.web, Workspace.request("https://site.example/a", "GET", true, true)));
    assertEquals("https://site.example/a", shadowOf(workspace.activity).getNextStartedActivity().getDataString());
    // With the last request flag false, the link is still kept out of the WebView but no activity
    // is started.
    assertTrue(workspace.client().shouldOverrideUrlLoading(workspace.web, Workspace.request("https://site.example/b", "GET", true, false)));
    assertNull(shadowOf(workspace.activity).getNextStartedActivity());

    assertTrue(helm.copyPreview("https://site.example/preview"));
    ClipData clip = workspace.activity.getSystemService(ClipboardManager.class).getPrimaryClip();
    assertEquals("https://site.example/preview", clip.getItemAt(0).getText());
  }

  @Test
  public void backStepsThroughThePageHistoryOnly() {
    Workspace workspace = Workspace.open();
    shadowOf(workspace.web).pushEntryToHistory("https://mobile.helm.invalid/index.html");
    shadowOf(workspace.web).pushEntryToHistory("https://mobile.helm.invalid/index.html#thread");
    workspace.activity.onBackPressed();
    // Back inside the page's own history steps back once.
    assertEquals(1, shadowOf(workspace.web).getGoBackInvocations());

    shadowOf(workspace.web).pushEntryToHistory("https://site.example/");
    shadowOf(workspace.web).pushEntryToHistory("https://mobile.helm.invalid/index.html");
    workspace.activity.onBackPressed();
    // When the previous entry is an outside site there is no further goBack; the activity finishes
    // or moves its task to the back.
    assertEquals(1, shadowOf(workspace.web).getGoBackInvocations());
    assertTrue(workspace.activity.isFinishing() || shadowOf(workspace.activity).isTaskMovedToBack());
  }

  private static WebChromeClient.FileChooserParams chooser() {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /** An audio-capture request from the given origin that records how it was answered. */
  private static final class Microphone extends PermissionRequest {
    private final Uri origin;
    String answer;

    Microphone(String origin) {
      this.origin = Uri.parse(origin);
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE }; }
    @Override public void grant(String[] resources) { answer = "granted"; }
    @Override public void deny() { answer = "denied"; }
  }
}
