/*
 * Callback that gets a CacheItem status change together with the URI it belongs to.
 */
package com.cynelor.lagugeishaoffline;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
