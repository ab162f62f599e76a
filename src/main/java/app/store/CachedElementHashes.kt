package app.store

/**
 * The hashes kept for one element.
 */
data class CachedElementHashes(val hashes: List<String>)
