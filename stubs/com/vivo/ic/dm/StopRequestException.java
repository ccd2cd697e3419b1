package com.vivo.ic.dm;

/**
 * Stand-in for the maker's download library exception com.vivo.ic.dm.StopRequestException: thrown
 * from a request hook to stop the download with a final status.
 */
public class StopRequestException extends Exception {
    final int mFinalStatus;

    public StopRequestException(int finalStatus, String message) {
        super(message);
        mFinalStatus = finalStatus;
    }
}
