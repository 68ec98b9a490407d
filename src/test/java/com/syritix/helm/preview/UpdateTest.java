package com.syritix.helm.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.google.crypto.tink.subtle.Ed25519Sign;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  static final String SOURCE = "https://updates.example/helm/updates/android.json";

  @Test
  public void scheduledCheckAgainstAnUnreachableSourceFailsQuietly() throws Exception {
    Workspace workspace = Workspace.open();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
    Workspace.idle();
    UpdateCleanup.worker.submit(() -> {}).get();
    Workspace.idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void signedReleaseIsVerifiedServedAndCleanedUp() throws Exception {
    byte[] apk = "package bytes".getBytes(StandardCharsets.UTF_8);
    String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
    long expires = System.currentTimeMillis() + 3_600_000;
    String url = "https://updates.example/helm/13.apk";
    Ed25519Sign.KeyPair keys = Ed25519Sign.KeyPair.newKeyPair();
    String signed = "{\"version\":\"1.3.0\",\"platform\":\"android\",\"url\":\"" + url + "\",\"size\":"
        + apk.length + ",\"sha256\":\"" + digest + "\",\"expiresAt\":" + expires + ",\"versionCode\":13}";
    String signature = Base64.getEncoder().encodeToString(new Ed25519Sign(keys.getPrivateKey())
        .sign(("helm.android.update.v1\u0000" + signed).getBytes(StandardCharsets.UTF_8)));
    byte[] manifest = (signed.substring(0, signed.length() - 1) + ",\"signature\":\"" + signature + "\"}")
        .getBytes(StandardCharsets.UTF_8);

    UpdateRelease release = UpdateRelease.parse(manifest, SOURCE,
        Base64.getEncoder().encodeToString(keys.getPublicKey()));
    assertEquals(13, release.code);
    release.verify(new ByteArrayInputStream(apk), null);
    byte[] changed = apk.clone();
    changed[0] ^= 1;
    assertThrows(GeneralSecurityException.class, () -> release.verify(new ByteArrayInputStream(changed), null));
    assertThrows(GeneralSecurityException.class, () -> UpdateRelease.parse(manifest, SOURCE, BuildConfig.UPDATE_KEY));

    Context context = RuntimeEnvironment.getApplication();
    File directory = UpdateCleanup.directory(context);
    directory.mkdirs();
    Files.write(new File(directory, "13.apk").toPath(), apk);
    Files.write(new File(directory, "12.apk").toPath(), apk);
    Files.write(new File(directory, "stray.tmp").toPath(), apk);
    UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, "com.syritix.helm.preview.updates");
    try (ParcelFileDescriptor file = provider.openFile(UpdateProvider.uri(release.code), "r");
         FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
      assertArrayEquals(apk, in.readAllBytes());
    }
    assertThrows(FileNotFoundException.class, () -> provider.openFile(
        UpdateProvider.uri(13).buildUpon().path("stray.tmp").build(), "r"));
    assertThrows(FileNotFoundException.class, () -> provider.openFile(UpdateProvider.uri(13), "w"));

    UpdateCleanup.clean(directory, 12);
    assertEquals(Set.of("13.apk"), Set.of(directory.list()));
  }
}
