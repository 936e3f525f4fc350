package com.selvavia.syncgooglephoto.licence;

import java.util.function.LongConsumer;

/**
 * Garde-fou d'une session d'essai : cumule les téléchargements et signale l'arrêt dès
 * la limite atteinte.
 *
 * <p>Au démarrage, l'appelant fournit le cumul déjà consommé via
 * {@link #sessionStarted(long)}. Chaque changement du cumul total est aussitôt transmis
 * au callback {@code persistUsed}, en valeur absolue.
 */
public final class TrialGuard {

    private final LongConsumer persistUsed;
    private boolean active;
    private int limit;
    private long usedBefore;
    private long lastReported = -1L;

    public TrialGuard(LongConsumer persistUsed) {
        this.persistUsed = persistUsed;
    }

    public void configure(boolean active, int limit) {
        this.active = active && limit > 0;
        this.limit = limit;
    }

    public boolean isActive() {
        return active;
    }

    public int getLimit() {
        return limit;
    }

    /** Fixe le cumul initial au démarrage d'une session. */
    public void sessionStarted(long alreadyUsed) {
        this.usedBefore = Math.max(0, alreadyUsed);
        this.lastReported = -1L;
    }

    /** Quantité restante avant l'arrêt (Long.MAX_VALUE hors essai). */
    public long remaining(long usedBeforeSession) {
        if (!active) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, (long) limit - Math.max(0L, usedBeforeSession));
    }

    /**
     * Enregistre le cumul de la session courante et persiste le total s'il a changé.
     *
     * @return true dès que la limite est atteinte (le téléchargement doit s'arrêter)
     */
    public boolean track(long sessionDownloaded) {
        if (!active) {
            return false;
        }
        long total = usedBefore + Math.max(0L, sessionDownloaded);
        if (total != lastReported) {
            lastReported = total;
            persistUsed.accept(total);
        }
        return total >= (long) limit;
    }
}
