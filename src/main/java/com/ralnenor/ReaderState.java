/*
 * Connection and card-handling states of a reader, from waiting for connection through card entry
 * and removal to disconnection or not found; each constant's toString returns its own name.
 */
package com.ralnenor;

public enum ReaderState {
    /**
     * A constant with a body is an anonymous subclass, so getClass() on it is not
     * ReaderState.class, while getDeclaringClass() gives the enum type.
     */
    UNKNOWN {
        @Override
        public String toString() {
            return "UNKNOWN";
        }
    },
    WAITING_FOR_CONNECT {
        @Override
        public String toString() {
            return "WAITING_FOR_CONNECT";
        }
    },
    ATTACHED {
        @Override
        public String toString() {
            return "ATTACHED";
        }
    },
    CONNECTED {
        @Override
        public String toString() {
            return "CONNECTED";
        }
    },
    WAITING_FOR_DIP {
        @Override
        public String toString() {
            return "WAITING_FOR_DIP";
        }
    },
    WAITING_FOR_SWIPE {
        @Override
        public String toString() {
            return "WAITING_FOR_SWIPE";
        }
    },
    SWIPE_DETECTED {
        @Override
        public String toString() {
            return "SWIPE_DETECTED";
        }
    },
    CARD_INSERTED {
        @Override
        public String toString() {
            return "CARD_INSERTED";
        }
    },
    REMOVE_CARD{
        @Override
        public String toString() {
            return "REMOVE_CARD";
        }
    },
    DISCONNECTED{
        @Override
        public String toString() {
            return "DISCONNECTED";
        }
    },
    NOT_FOUND{
        @Override
        public String toString() {
            return "NOT_FOUND";
        }
    }
}
