/*
 * An empty public class with no members or behaviour.
 */
package com.syritix.helm.preview;

public final class AttachmentExport$$ExternalSyntheticBackportWithForwarding0 {}
