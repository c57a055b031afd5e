package com.ralnenor;

/**
 * A status record for one command: the command code and the status byte the reader gave it.
 * CardReaderController.handleResponse reads negative statuses as busy, timeout or battery events.
 */
final class ResponseCommand extends Command {
    private final byte status;

    protected ResponseCommand(byte command, byte status) {
        super(command, status);
        this.status = status;
    }

    protected byte getStatus() {
        return status;
    }

    /**
     * Sent as a short frame: 0xF1, status, command, checksum.
     */
    @Override
    protected byte[] encode() {
        return FrameCodec.buildShortFrame(status, getCode());
    }

    @Override
    protected Command copy() {
        return new ResponseCommand(getCode(), status);
    }
}
