/*
 * Holds one display's id, name, orientation and timezone as strings; as a data class, equality
 * compares all four.
 */
package top.draronor.signage

data class DisplayInfo(val id: String, val name: String, val orientation: String, val timezone: String)
