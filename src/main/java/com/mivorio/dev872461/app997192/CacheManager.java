package com.mivorio.dev872461.app997192;

/**
 * Marks the service that owns the current audio cache. AudioCacheService overrides none of its
 * own methods from here, so the type declares no members; clients reach the cache through the
 * service itself.
 */
public interface CacheManager {
}
