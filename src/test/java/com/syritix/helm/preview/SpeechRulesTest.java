package com.syritix.helm.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechRulesTest {
  @Test
  public void acceptsOnlyTheServiceHostAndAPrintableKey() {
    assertTrue(DirectSpeech.valid("llm-helm.ap-southeast-1.maas.aliyuncs.com", "k"));
    assertFalse(DirectSpeech.valid("llm-helm.cn-beijing.maas.aliyuncs.com.evil.example", "k"));
    assertFalse(DirectSpeech.valid("llm-helm.us-east-1.maas.aliyuncs.com", "k"));
    assertFalse(DirectSpeech.valid("llm-helm.cn-beijing.maas.aliyuncs.com", "k\r\nX: y"));
    assertFalse(DirectSpeech.valid("llm-helm.cn-beijing.maas.aliyuncs.com", ""));
  }

  @Test
  public void transcriptFreezesEndedSentencesAndKeepsTheirOrder() throws IOException {
    DirectSpeech.Transcript transcript = new DirectSpeech.Transcript();
    assertTrue(transcript.update(2, "二", false));
    assertTrue(transcript.update(1, "一", true));
    assertFalse(transcript.update(1, "改", true));
    assertEquals("一二", transcript.snapshot(false));
    assertEquals("一", transcript.snapshot(true));
    assertThrows(IOException.class, () -> transcript.update(0, "x", false));
    assertThrows(IOException.class, () -> transcript.update(3, "x".repeat(256 * 1024), false));
  }

  @Test
  public void upgradeNeedsTheMatchingAcceptAndNoExtensions() {
    String accept = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: keep-alive, Upgrade\r\n"
        + "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n\r\n";
    try {
      DirectSpeech.Wire.validateUpgrade(accept, "dGhlIHNhbXBsZSBub25jZQ==");
    } catch (IOException refused) {
      throw new AssertionError(refused);
    }
    assertThrows(IOException.class, () -> DirectSpeech.Wire.validateUpgrade(accept, "b3RoZXIgbm9uY2UgaGVyZQ=="));
    assertThrows(IOException.class, () -> DirectSpeech.Wire.validateUpgrade(
        accept.replace("\r\n\r\n", "\r\nSec-WebSocket-Extensions: permessage-deflate\r\n\r\n"), "dGhlIHNhbXBsZSBub25jZQ=="));
    assertThrows(IOException.class, () -> DirectSpeech.Wire.validateUpgrade(
        accept.replace("101", "200"), "dGhlIHNhbXBsZSBub25jZQ=="));
  }

  @Test
  public void wireAnswersPingsAndRefusesMaskedOrBinaryFrames() throws IOException {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    byte[] frames = { (byte) 0x89, 1, 'p', (byte) 0x01, 2, 'h', 'i', (byte) 0x80, 1, '!' };
    DirectSpeech.Wire wire = new DirectSpeech.Wire(new ByteArrayInputStream(frames), sent);
    assertEquals("hi!", wire.read());
    assertEquals((byte) 0x8a, sent.toByteArray()[0]);
    assertThrows(IOException.class, () -> new DirectSpeech.Wire(
        new ByteArrayInputStream(new byte[] { (byte) 0x81, (byte) 0x81, 0, 0, 0, 0, 'x' }), sent).read());
    assertThrows(IOException.class, () -> new DirectSpeech.Wire(
        new ByteArrayInputStream(new byte[] { (byte) 0x82, 1, 'x' }), sent).read());
  }
}
