/* Stand-in for the photo picker library's PhotoPickerFragment (outside code, not served by any
 * registry): lists the device's photos by album (the "all photos" album first) in a grid, lets the
 * user check photos by tapping them and reports the checked paths to its host. */
package io.welbevan.photopicker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class PhotoPickerFragment : Fragment() {

  /**
   * Implemented by the hosting activity (or parent fragment).
   */
  interface OnPhotoPickerListener {
    /**
     * The checked photos changed; the paths are in the order they were checked.
     */
    fun onPhotosSelect(photoPaths: List<String>)

    /**
     * The host finishes the selection with these paths.
     */
    fun onSelectedResult(photoPaths: ArrayList<String>)
  }

  private var listener: OnPhotoPickerListener? = null
  private val albums = mutableListOf<Album>()
  private var albumIndex = 0
  private val checkedPaths = ArrayList<String>()
  private val adapter = PhotoAdapter()

  private var showAllPhotosAlbum = true
  private var choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
  private var limitCount = -1
  private var countable = false

  /**
   * The paths of the checked photos, in the order they were checked (a copy).
   */
  val allCheckedPhotos: ArrayList<String>
    get() = ArrayList(checkedPaths)

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    listener = parentFragment as? OnPhotoPickerListener ?: context as? OnPhotoPickerListener
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      showAllPhotosAlbum = it.getBoolean(ARG_SHOW_ALL_PHOTOS_ALBUM, true)
      choiceMode = it.getInt(ARG_CHOICE_MODE, AbsListView.CHOICE_MODE_MULTIPLE)
      limitCount = it.getInt(ARG_LIMIT_COUNT, -1)
      countable = it.getBoolean(ARG_COUNTABLE, false)
    }
    if (savedInstanceState != null) {
      savedInstanceState.getStringArrayList(KEY_CHECKED_PATHS)?.let { checkedPaths.addAll(it) }
      albumIndex = savedInstanceState.getInt(KEY_ALBUM_INDEX, 0)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.photo_picker_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val recyclerView = findViewById<RecyclerView>(R.id.photo_picker_photos)!!
    recyclerView.layoutManager = GridLayoutManager(context, SPAN_COUNT)
    recyclerView.adapter = adapter

    // Reading the media store needs the storage permission; the albums load once it is granted.
    if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      loadAlbums()
    } else {
      requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_STORAGE)
    }
    // A restored selection is reported again, since the host's count display starts afresh.
    if (checkedPaths.isNotEmpty()) {
      listener?.onPhotosSelect(allCheckedPhotos)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                          grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == REQUEST_READ_STORAGE && grantResults.isNotEmpty()
        && grantResults[0] == PackageManager.PERMISSION_GRANTED && view != null) {
      loadAlbums()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putStringArrayList(KEY_CHECKED_PATHS, ArrayList(checkedPaths))
    outState.putInt(KEY_ALBUM_INDEX, albumIndex)
  }

  private fun loadAlbums() {
    albums.clear()
    albums.addAll(PhotosRepository(context!!).listAlbums(showAllPhotosAlbum))
    if (albumIndex >= albums.size) {
      albumIndex = 0
    }

    val spinner = findViewById<Spinner>(R.id.photo_picker_albums)!!
    val names = albums.map {
      getString(R.string.module_photo_picker_album_format, it.name, it.photos.size)
    }
    val spinnerAdapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, names)
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    spinner.adapter = spinnerAdapter
    spinner.visibility = if (albums.isEmpty()) View.GONE else View.VISIBLE
    spinner.setSelection(albumIndex)
    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        showAlbum(position)
      }

      override fun onNothingSelected(parent: AdapterView<*>?) {
      }
    }
    showAlbum(albumIndex)
  }

  private fun showAlbum(index: Int) {
    albumIndex = index
    adapter.photos = if (index < albums.size) PhotosRepository(context!!).listPhotos(albums[index]) else emptyList()
    adapter.notifyDataSetChanged()
  }

  /**
   * Checks or unchecks the photo. Single choice keeps one photo checked; a limit above 0 caps how
   * many may be checked; CHOICE_MODE_NONE checks nothing.
   */
  private fun toggle(photo: Photo) {
    val path = photo.file.path
    if (!checkedPaths.remove(path)) {
      when {
        choiceMode == AbsListView.CHOICE_MODE_NONE -> return
        choiceMode == AbsListView.CHOICE_MODE_SINGLE -> checkedPaths.clear()
        limitCount > 0 && checkedPaths.size >= limitCount -> {
          showToast(getString(R.string.module_photo_picker_limit_reached, limitCount))
          return
        }
      }
      checkedPaths.add(path)
    }
    adapter.notifyDataSetChanged()
    listener?.onPhotosSelect(allCheckedPhotos)
  }

  private inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {
    var photos: List<Photo> = emptyList()

    override fun getItemCount(): Int = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
      return PhotoViewHolder(parent.context)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
      val photo = photos[position]
      val order = checkedPaths.indexOf(photo.file.path)
      Glide.with(this@PhotoPickerFragment)
          .load(photo.file)
          .apply(RequestOptions.centerCropTransform())
          .into(holder.image)
      holder.image.alpha = if (order >= 0) 0.7f else 1f
      holder.check.text = when {
        order < 0 -> ""
        countable -> (order + 1).toString()
        else -> "\u2713"
      }
      holder.check.background = holder.badge(order >= 0)
      holder.itemView.setOnClickListener { toggle(photo) }
    }
  }

  /**
   * A square cell: the photo with a check badge in its top-right corner.
   */
  private class PhotoViewHolder(context: Context) : RecyclerView.ViewHolder(SquareFrameLayout(context)) {
    val image = ImageView(context)
    val check = TextView(context)
    private val density = context.resources.displayMetrics.density

    init {
      val cell = itemView as FrameLayout
      val margin = (density * 1).toInt()
      cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(margin, margin, margin, margin) }
      image.scaleType = ImageView.ScaleType.CENTER_CROP
      cell.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT))
      val size = (density * 24).toInt()
      check.gravity = Gravity.CENTER
      check.setTextColor(Color.WHITE)
      check.textSize = 12f
      cell.addView(check, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
        val m = (density * 6).toInt()
        setMargins(m, m, m, m)
      })
    }

    fun badge(checked: Boolean): GradientDrawable = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      if (checked) {
        setColor(Color.parseColor("#FF2196F3"))
      } else {
        setColor(Color.parseColor("#40000000"))
        setStroke((density * 2).toInt(), Color.WHITE)
      }
    }
  }

  private class SquareFrameLayout(context: Context) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
  }

  companion object {
    private const val ARG_SHOW_ALL_PHOTOS_ALBUM = "arg.SHOW_ALL_PHOTOS_ALBUM"
    private const val ARG_CHOICE_MODE = "arg.CHOICE_MODE"
    private const val ARG_LIMIT_COUNT = "arg.LIMIT_COUNT"
    private const val ARG_COUNTABLE = "arg.COUNTABLE"
    private const val ARG_PREVIEW = "arg.PREVIEW"
    private const val ARG_SELECTABLE_ALL = "arg.SELECTABLE_ALL"
    private const val KEY_CHECKED_PATHS = "key.CHECKED_PATHS"
    private const val KEY_ALBUM_INDEX = "key.ALBUM_INDEX"
    private const val REQUEST_READ_STORAGE = 1
    private const val SPAN_COUNT = 3

    /**
     * @param showAllPhotosAlbum put an album of all photos first
     * @param choiceMode an AbsListView.CHOICE_MODE_* value (single, multiple, or none)
     * @param limitCount the most photos that may be checked; 0 or less for no limit
     * @param countable number the checked photos in the order they were checked
     * @param preview kept with the arguments; this stand-in has no preview screen
     * @param selectableAll kept with the arguments; this stand-in has no "select all"
     */
    fun newInstance(showAllPhotosAlbum: Boolean, choiceMode: Int, limitCount: Int,
                    countable: Boolean, preview: Boolean, selectableAll: Boolean): PhotoPickerFragment {
      val fragment = PhotoPickerFragment()
      fragment.arguments = Bundle().apply {
        putBoolean(ARG_SHOW_ALL_PHOTOS_ALBUM, showAllPhotosAlbum)
        putInt(ARG_CHOICE_MODE, choiceMode)
        putInt(ARG_LIMIT_COUNT, limitCount)
        putBoolean(ARG_COUNTABLE, countable)
        putBoolean(ARG_PREVIEW, preview)
        putBoolean(ARG_SELECTABLE_ALL, selectableAll)
      }
      return fragment
    }
  }
}
