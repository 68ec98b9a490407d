/*
 * Static start, refresh, stop and detach hooks for a WorkspaceActivity; each body is empty and
 * does nothing.
 */
package com.syritix.helm.preview;

final class PushRegistration {
    static void start(WorkspaceActivity activity) {}
    static void refresh(WorkspaceActivity activity) {}
    static void stop(WorkspaceActivity activity) {}
    static void detach(WorkspaceActivity activity) {}
}
