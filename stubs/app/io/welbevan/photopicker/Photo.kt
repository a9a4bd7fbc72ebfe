/* Stand-in for the photo picker library's Photo (outside code, not served by any registry): one image
 * file on the device. */
package io.welbevan.photopicker

import java.io.File

data class Photo(val file: File)
