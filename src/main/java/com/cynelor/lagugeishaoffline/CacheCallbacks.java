package com.cynelor.lagugeishaoffline;

public interface CacheCallbacks {
    void setProgress2(String fromUri, int progress);
    void setStatus(String fromUri, CacheItem.Status status);
}
