package net.syralia.cm;

import net.syralia.dp.api.Session;

/**
 * Told whether a configuration read or write for one session completed or was aborted.
 * Listeners are matched to a session by its ID.
 */
public interface Listener {

    void complete();

    void aborted();

    Session getSession();
}
