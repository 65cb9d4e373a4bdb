package com.cynelor.lagugeishaoffline;

/**
 * Request codes for PendingIntents, so that two of them never match each other.
 */
final class RequestCodes
{
    private static int lastCode = 100;

    private RequestCodes()
    {
    }

    static synchronized int next()
    {
        // Synchronized, so callers on different threads never get the same code; the first code is
        // 101.
        return ++lastCode;
    }
}
