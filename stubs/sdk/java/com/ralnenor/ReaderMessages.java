// Stand-in for the B500/B550 vendor reader SDK (ReaderSdk plays the reader device).
package com.ralnenor;

public class ReaderMessages {
    private static ReaderMessages instance;
    private boolean polling = true;

    public static synchronized ReaderMessages getInstance() {
        if (instance == null) {
            instance = new ReaderMessages();
        }
        return instance;
    }

    public void setPolling(boolean polling) {
        this.polling = polling;
    }

}
