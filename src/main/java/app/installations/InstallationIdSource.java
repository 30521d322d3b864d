/*
 * Declares asynchronous lookups of an installation ID and an installation auth token.
 */
package app.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationIdSource {
    Task<String> getId();

    Task<InstallationTokenResult> getAuthToken(boolean forceRefresh);
}
