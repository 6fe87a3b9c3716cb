package top.draronor.signage

data class Paired(
    override val pollSeconds: Int,
    val serverTime: String?,
    val display: DisplayInfo,
    val defaultPlaylistId: String?,
    val schedules: List<Schedule>,
    val playlists: List<Playlist>,
) : Manifest() {
    /**
     * Returns the first playlist with that id, or null when none matches.
     */
    fun playlist(id: String): Playlist? = playlists.firstOrNull { it.id == id }

    /**
     * Distinct file list keyed by hash: sha256 → an Item with that hash.
     * When several items share a hash, the last one wins.
     */
    fun wantedFiles(): Map<String, Item> {
        // Insertion order keeps each hash at its first-seen position even though a later item
        // replaces the value.
        val out = LinkedHashMap<String, Item>()
        for (p in playlists) for (it in p.items) out[it.sha256] = it
        return out
    }
}
