/*
 * Backs the settings screen by building a UserInfoInternal snapshot from the local repository and
 * showing it. When a username is stored, it then refreshes the account data from NorravioAPI and
 * shows it again. Logout wipes the repository and pushes the snapshot read afterwards. Each
 * loading method clears mDisposable before subscribing, so a newer call cancels an older stream.
 * The switch setters only persist values.
 */
package norravio.android.docscanner.ui.settings

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Consumer
import norravio.android.docscanner.data.DocScannerRepository
import norravio.android.docscanner.data.UserInfoRepository
import norravio.android.docscanner.ui.base.DSAbstractPresenter
import norravio.android.sdk.NorravioAPI
import norravio.android.sdk.module.UserInfo
import norravio.android.sdk.util.StringUtils
import norravio.android.sdk.util.schedulers.BaseSchedulerProvider

class SettingsPresenter(
        view: SettingsContract.View,
        schedulerProvider: BaseSchedulerProvider,
        private val mUserInfoRepository: UserInfoRepository,
        private val mNorravioAPI: NorravioAPI,
        private val mDocScannerRepository: DocScannerRepository
)
    : DSAbstractPresenter<SettingsContract.View>(view, schedulerProvider), SettingsContract.Presenter {

    override fun subscribe() {
        loadUserInfo()
    }

    override fun loadUserInfo() {
        // Disposes any earlier load, logout or remote fetch still running, so a late result cannot
        // overwrite what this call shows.
        mDisposable.clear()
        // The snapshot is built inside create so the repository reads run on the io scheduler; the
        // single item then reaches the view on the ui scheduler.
        val disposable = Flowable.create<UserInfoInternal>(FlowableOnSubscribe<UserInfoInternal> { emitter ->
            val userInfoInternal = UserInfoInternal(
                    mUserInfoRepository.username,
                    mUserInfoRepository.isAutoUpload,
                    mUserInfoRepository.isOnlyWiFi,
                    mUserInfoRepository.userInfo
            )
            emitter.onNext(userInfoInternal)
            emitter.onComplete()
        }, BackpressureStrategy.LATEST).subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe( Consumer<UserInfoInternal>  { userInfoInternal ->
                    mView.showUserInfo(userInfoInternal)
                    // Only a non-empty stored username triggers the remote refresh; otherwise the
                    // screen keeps the local values shown just above.
                    if (StringUtils.isNotEmpty(userInfoInternal.username)) {
                        loadUserInfoInternal(userInfoInternal)
                    }
                },  Consumer<Throwable> { t: Throwable -> handleError(t) })
        mDisposable.add(disposable)
    }

    override fun setAutoUpload(checked: Boolean) {
        mUserInfoRepository.saveAutoUpload(checked)
    }

    override fun setOnlyWiFi(checked: Boolean) {
        mUserInfoRepository.saveOnlyWiFi(checked)
    }

    override fun logout() {
        // Clearing first stops a pending remote fetch from saving or showing the old account's
        // data after logout.
        mDisposable.clear()
        val disposable = Flowable.create<UserInfoInternal>(FlowableOnSubscribe<UserInfoInternal> { emitter ->
            mUserInfoRepository.removeAll()
            val userInfoInternal = UserInfoInternal(
                    mUserInfoRepository.username,
                    mUserInfoRepository.isAutoUpload,
                    mUserInfoRepository.isOnlyWiFi,
                    mUserInfoRepository.userInfo
            )
            emitter.onNext(userInfoInternal)
            emitter.onComplete()
        }, BackpressureStrategy.LATEST).subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe( Consumer<UserInfoInternal>  { userInfoInternal ->
                    mView.showUserInfo(userInfoInternal)
                },  Consumer<Throwable> { t: Throwable -> handleError(t) })
        mDisposable.add(disposable)
    }

    private fun loadUserInfoInternal(userInfoInternal: UserInfoInternal) {
        // Runs inside loadUserInfo's subscriber after its item was delivered, so that stream is
        // disposed and replaced by this fetch.
        mDisposable.clear()
        val disposable = mNorravioAPI
                .getUserInfoV2()
                .doOnNext{ userInfo -> mUserInfoRepository.saveUserInfo(userInfo) }
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe( Consumer<UserInfo>  { userInfo ->
                    // The switches are read again, as the user may have toggled them meanwhile.
                    mView.showUserInfo(UserInfoInternal(
                            userInfoInternal.username,
                            mUserInfoRepository.isAutoUpload,
                            mUserInfoRepository.isOnlyWiFi,
                            userInfo
                    ))
                },  Consumer<Throwable> { t: Throwable -> handleError(t) })
        mDisposable.add(disposable)
    }
}
