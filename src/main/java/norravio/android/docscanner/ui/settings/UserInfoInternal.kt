/*
 * Immutable snapshot of stored username, both upload switches and account info.
 */
package norravio.android.docscanner.ui.settings

import norravio.android.sdk.module.UserInfo

class UserInfoInternal(val username: String?,
        val autoUpload: Boolean,
        val onlyWiFi: Boolean,
        val userInfo: UserInfo?)
