package com.selvavia.syncgooglephoto.sync;

public interface SyncListener
{
    void onLog(String message);

    void onStatsUpdated(SyncStats stats);

    void onStateChanged(String message);

    void onPickerUri(String uri);

    /** Statut de la session pendant le polling. */
    void onSessionStatus(String message);

    /** Signale qu'un bloc suivant est prêt. */
    void onNextBlockReady(String nextPageToken, int index, String blockId);
}
