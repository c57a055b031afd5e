// Stand-in for the B500/B550 vendor reader SDK (and, later, the reader device).
package com.ralnenor;

public interface ContinueCallback extends TransactionBytesCallback {
}
