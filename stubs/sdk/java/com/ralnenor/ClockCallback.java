// Stand-in for the B500/B550 vendor reader SDK (and, later, the reader device).
package com.ralnenor;

import java.util.Date;

public interface ClockCallback {
    void onClock(Date date);

    void onFailure();
}
