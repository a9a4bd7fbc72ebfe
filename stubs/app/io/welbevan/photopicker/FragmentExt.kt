/* Stand-in for the photo picker library's Fragment extensions (outside code, not served by any
 * registry). */
package io.welbevan.photopicker

import android.support.v4.app.Fragment
import android.view.View
import android.widget.Toast

/**
 * The view with this id in the fragment's view, or null (also before the view exists). Called with
 * a type argument: `findViewById<EditText>(id)`.
 */
@JvmName("findTypedViewById")
fun <T : View> Fragment.findViewById(id: Int): T? = view?.findViewById(id)

/**
 * The same without a type argument: `findViewById(id)!! as TextView`.
 */
fun Fragment.findViewById(id: Int): View? = view?.findViewById(id)

fun Fragment.showToast(message: String) {
  val context = context ?: return
  Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
