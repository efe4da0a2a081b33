package com.obneren.Mouh_Milano_2019;

/**
 * A service that takes cache requests: downloads, cancels and deletes of cached tracks. The
 * screens hold the cache service under this type.
 */
public interface CacheRequest {
}
