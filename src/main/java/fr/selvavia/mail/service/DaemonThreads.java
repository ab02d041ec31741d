package fr.selvavia.mail.service;

import java.util.concurrent.ThreadFactory;

/** Fabrique de threads démons nommés : ils ne retiennent jamais la JVM à la fermeture. */
public final class DaemonThreads {

    private DaemonThreads() {
    }

    public static ThreadFactory named(String name) {
        return r -> {
            // Every thread from one factory gets this same name.
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
