// Stand-in for the B500/B550 vendor reader SDK (and, later, the reader device).
package com.ralnenor;

import java.util.HashMap;

public interface PedConfigCallback {
    void onPedConfig(HashMap<String, String> config);

    void onFailure();
}
