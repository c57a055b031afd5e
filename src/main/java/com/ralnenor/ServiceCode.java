package com.ralnenor;

import java.io.Serializable;

/**
 * The three-digit service code of a magnetic stripe track 2, e.g. "201" for a chip card.
 */
public class ServiceCode implements Serializable {
    private final String code;

    public ServiceCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
