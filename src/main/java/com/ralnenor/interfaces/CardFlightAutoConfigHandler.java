package com.ralnenor.interfaces;

/**
 * Progress updates arrive while the wizard runs. It ends with autoConfigFinished or
 * autoConfigFailed, and a failure carries no error object.
 */
public interface CardFlightAutoConfigHandler {
    /**
     * Invoked when the reader configuration wizard has finished
     * configuring the reader.
     */
    void autoConfigFinished();

    /**
     * Invoked when the reader configuration wizard has encountered
     * an error setting up the reader. See Logs for further detail.
     */
    void autoConfigFailed();

    /**
     * Invoked with a progress value as the reader configuration wizard
     * configures the reader.
     *
     * @param progress The progress that has been made in configuring the reader.
     */
    void autoConfigProgressUpdate(int progress);
}
