package top.draronor.signage

/**
 * One playlist: its [items], whether to [shuffle] them, and the name of the
 * [transition] between them.
 */
data class Playlist(val id: String, val shuffle: Boolean, val transition: String, val items: List<Item>)
