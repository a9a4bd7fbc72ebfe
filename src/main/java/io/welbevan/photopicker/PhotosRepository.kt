/*
 * Queries the device's external image store for JPEG and PNG photos, newest taken first, and
 * groups them into albums by each photo's parent folder. The public listAlbums builds a fresh list
 * and fills it through the private overload. That overload walks the cursor once and, when asked,
 * also builds an all-photos album placed first.
 */
package io.welbevan.photopicker

import android.content.Context
import android.provider.MediaStore
import java.io.File

internal class PhotosRepository(private val context: Context) {

  fun listAlbums(allPhotosAlbum: Boolean): List<Album> {
    val albums = mutableListOf<Album>()
    listAlbums(albums, allPhotosAlbum)
    return albums
  }

  private fun listAlbums(albums: MutableList<Album>, allPhotosAlbum: Boolean) {
    val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)
    // The first element is the selection clause; the other two fill its placeholders in order.
    val selectionArgs = arrayOf(
      MediaStore.Images.Media.MIME_TYPE + " = ?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?",
      "image/jpeg",
      "image/png"
    )
    // Rows come in descending date-taken order, so each album's photos keep that order.
    val cursor = context.contentResolver.query(
      imageUri,
      projection,
      selectionArgs[0],
      arrayOf(
        selectionArgs[1],
        selectionArgs[2]
      ),
      MediaStore.Images.Media.DATE_TAKEN + " DESC"
    )
    // Albums are grouped by the absolute path of each photo's parent folder
    val albumsByPath = mutableMapOf<String, Album>()
    val allPhotos = mutableListOf<Photo>()
    while (cursor.moveToNext()) {
      // A pending entry may have no path yet; it joins no album.
      val photoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)) ?: continue
      // A path with no parent folder gives null here, so that photo is left out of every album,
      // all-photos included.
      val folder = File(photoPath).parentFile
      if (folder != null) {
        var album: Album
        val absolutePath = folder.absolutePath
        if (albumsByPath.containsKey(absolutePath)) {
          album = albumsByPath[absolutePath]!!
        } else {
          // Two folders with the same name but different paths become separate albums with the
          // same title.
          album = Album(folder.name, mutableListOf())
          albumsByPath[absolutePath] = album
          albums.add(album)
        }
        val photo = Photo(File(photoPath))
        if (allPhotosAlbum) {
          allPhotos.add(photo)
        }
        album.photos.add(photo)
      }
    }
    // The "all photos" album goes first
    if (allPhotos.isNotEmpty()) {
      albums.add(
        0,
        Album(context.resources.getString(R.string.module_photo_picker_all_photos), allPhotos)
      )
    }
    cursor.close()
  }

  fun listPhotos(album: Album): List<Photo> {
    return album.photos
  }

}
