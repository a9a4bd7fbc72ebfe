/* Stand-in for the photo picker library's Album (outside code, not served by any registry): a named
 * group of photos (a folder, or the "all photos" album). */
package io.welbevan.photopicker

class Album(val name: String, val photos: MutableList<Photo>)
