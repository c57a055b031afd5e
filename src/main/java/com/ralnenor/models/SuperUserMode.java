package com.ralnenor.models;

/**
 * The server environment the SDK talks to; CUSTOM uses Constants.CUSTOM_API_URL.
 */
public enum SuperUserMode {
    PRODUCTION, STAGING, BETA, CUSTOM
}
