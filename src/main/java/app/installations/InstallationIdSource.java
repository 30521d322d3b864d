/*
 * Declares asynchronous lookups of an installation ID and an installation auth token.
 */
package app.installations;

import com.google.firebase.installations.InstallationTokenResult;

import v2.Task;

public interface InstallationIdSource {
    Task<String> getId();

    Task<InstallationTokenResult> getAuthToken(boolean forceRefresh);
}
