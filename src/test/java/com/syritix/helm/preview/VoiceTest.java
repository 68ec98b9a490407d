package com.syritix.helm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syritix.helm.stubs.SpeechServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
  static final String SERVER = "https://helm.example";
  static final String HOST = "llm-helm.cn-beijing.maas.aliyuncs.com";

  private Workspace workspace;
  private String seen;

  @Test
  public void preparesInstallsAndTranscribes() throws Exception {
    workspace = Workspace.open();
    WorkspaceActivity.NativeBridge helm = workspace.bridge("HelmNative");
    VoiceBridge speech = workspace.bridge("HelmSpeech");
    assertTrue(helm.saveSession(SessionTest.HASH, SERVER));

    assertTrue(speech.prepare("v1", SERVER, "device1", "login1", "1"));
    assertTrue(speech.install("v1", seal(event("request"), "login1")));
    event("ready");

    byte[] audio = new byte[6400];
    for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 7);
    String first = Base64.getEncoder().encodeToString(Arrays.copyOf(audio, 3200));
    String second = Base64.getEncoder().encodeToString(Arrays.copyOfRange(audio, 3200, 6400));
    try (SpeechServer service = new SpeechServer("speech-key")) {
      assertTrue(speech.start("v1", "r1"));
      assertTrue(speech.append("r1", 1, first));
      assertTrue(speech.append("r1", 2, second));
      assertTrue(speech.finish("r1", 2));
      assertEquals("音频 3200 字节", event("interim").getString("text"));
      String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(audio));
      assertEquals("音频 6400 字节，摘要 " + digest.substring(0, 8), event("final").getString("text"));

      assertTrue(speech.start("v1", "r2"));
      assertTrue(speech.append("r2", 1, first));
      assertFalse(speech.append("r2", 3, second));
      assertFalse(speech.finish("r2", 1));
    }

    assertTrue(speech.prepare("v2", SERVER, "device1", "login2", "1"));
    assertTrue(speech.install("v2", seal(event("request"), "login1")));
    assertEquals("无法同步语音配置，请重新连接执行电脑", event("error").getString("text"));
  }

  /** Runs the main looper one task at a time until the page gets a helm-speech event of this kind. */
  private JSONObject event(String kind) throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (int i = 0; i < 1000; i++) {
      while (!looper.isIdle()) {
        looper.runOneTask();
        String script = shadowOf(workspace.web).getLastEvaluatedJavascript();
        if (script == seen || !script.contains("'helm-speech'")) continue;
        seen = script;
        JSONObject detail = new JSONObject(script.substring(script.indexOf("detail:") + 7, script.lastIndexOf("}))")));
        if (kind.equals(detail.getString("kind"))) return detail;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no " + kind + " event");
  }

  /** Seals a voice envelope to the requested key, as the Helm server does. */
  private static String seal(JSONObject request, String login) throws Exception {
    Base64.Encoder base64 = Base64.getEncoder();
    SecureRandom random = new SecureRandom();
    byte[] key = new byte[32];
    byte[] iv = new byte[12];
    random.nextBytes(key);
    random.nextBytes(iv);
    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(request.getString("publicKey")))),
        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
    Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    aes.updateAAD("helm-voice-v1".getBytes(StandardCharsets.US_ASCII));
    JSONObject payload = new JSONObject().put("server", SERVER).put("deviceId", "device1")
        .put("login", login).put("voiceVersion", "1").put("nonce", request.getString("nonce"))
        .put("host", HOST).put("key", "speech-key");
    return new JSONObject()
        .put("wrappedKey", base64.encodeToString(rsa.doFinal(key)))
        .put("iv", base64.encodeToString(iv))
        .put("ciphertext", base64.encodeToString(aes.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8))))
        .toString();
  }
}
