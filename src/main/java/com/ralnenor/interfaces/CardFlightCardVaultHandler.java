package com.ralnenor.interfaces;

import com.ralnenor.models.CardFlightError;

/**
 * vaultSuccess carries no data, so it is only a signal. Failures carry a CardFlightError.
 */
public interface CardFlightCardVaultHandler {
    /**
     * Invoked when the vault creation or lookup transaction succeeded.
     */
    void vaultSuccess();

    /**
     * Invoked when the vault lookup transaction failed.
     *
     * @param error The CardFlightError returned for the failed request.
     */
    void vaultFailed(CardFlightError error);
}
