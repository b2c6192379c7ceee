package app.obroria

import app.obroria.data.MemberDto

// LRU of id -> members, evicting eldest once we pass 256 entries.
class RepositoryMembersCache : LinkedHashMap<String, List<MemberDto>>(64, 0.75f, true) {
    /**
     * The access-ordered map (true) makes this an LRU. The check runs after each put, so at 257
     * entries the least recently used is dropped.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<MemberDto>>?): Boolean =
        size > 256
}
