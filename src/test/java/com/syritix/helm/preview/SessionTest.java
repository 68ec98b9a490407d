package com.syritix.helm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  static final String HASH = "ab".repeat(32);

  @Test
  public void savesLoadsReplacesAndSignsOut() {
    Workspace workspace = Workspace.open();
    WorkspaceActivity.NativeBridge helm = workspace.bridge("HelmNative");
    SessionVault vault = new SessionVault(workspace.activity);

    assertTrue(helm.saveSession(HASH, "https://helm.example"));
    assertEquals("https://helm.example", helm.loadSession(HASH));
    assertEquals("", helm.loadSession("cd".repeat(32)));
    String stamp = vault.sessionStamp("https://helm.example");
    assertFalse(stamp.isEmpty());
    assertTrue(vault.storeVoice("https://helm.example", stamp, "{\"sealed\":1}"));
    assertEquals("{\"sealed\":1}", vault.voiceEnvelope());
    assertFalse(vault.storeVoice("https://other.example", stamp, "{}"));

    assertTrue(helm.saveSession(HASH, "https://other.example"));
    assertEquals("https://other.example", helm.loadSession(HASH));
    assertEquals("", vault.sessionStamp("https://helm.example"));
    assertNotEquals(stamp, vault.sessionStamp("https://other.example"));
    assertEquals("", vault.voiceEnvelope());

    assertTrue(helm.saveSession(HASH, ""));
    assertEquals("", helm.loadSession(HASH));
  }
}
