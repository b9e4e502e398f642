package com.ptc.windchill.rd;

/**
 * Where a received delivery stands: just made, its files being prepared (or failed so, or waiting
 * for more chunks), ready, being imported, imported, or failed.
 */
public enum ReceivedDeliveryImportState {
    /**
     * SUCCEEDED, IMPORTING and ADDITIONAL_FILE_REQUIRED block a new import; every other state lets
     * it proceed.
     */
    INITIAL, PREPARING_FILES, PREPARING_FILES_FAILED, ADDITIONAL_FILE_REQUIRED, READY, IMPORTING, SUCCEEDED, FAILED
}
