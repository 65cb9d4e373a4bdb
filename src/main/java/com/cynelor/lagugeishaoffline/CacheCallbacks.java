/*
 * Reports a track's cache progress and status, keyed by its uri.
 */
package com.cynelor.lagugeishaoffline;

public interface CacheCallbacks {
    void setProgress(String fromUri, int progress);
    void setStatus(String fromUri, CacheItem.Status status);
}
