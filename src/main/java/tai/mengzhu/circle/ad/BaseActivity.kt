package tai.mengzhu.circle.ad

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog

/** Shows a QMUI tip with [iconType] and dismisses it after about 1.5 s (shared by the base activities). */
fun flashTip(view: View, iconType: Int, msg: String) {
    val dialog = QMUITipDialog.Builder(view.context).setIconType(iconType).setTipWord(msg).create()
    dialog.show()
    view.postDelayed({ dialog.dismiss() }, 1500)
}

/** A screen's one QMUI loading dialog (shared by the base activities). */
class Loading(private val ctx: Context) {
    private var dialog: QMUITipDialog? = null

    fun show(msg: String) {
        dialog = QMUITipDialog.Builder(ctx).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING).setTipWord(msg)
            .create().apply { show() }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}

abstract class BaseActivity : AppCompatActivity() {
    lateinit var mContext: Context
    private val loading = Loading(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentView(getContentViewId())
        initViews()
    }

    abstract fun getContentViewId(): Int

    abstract fun initViews()

    // Ads are a service; this is a plain stand-in: no ad is shown and the after-ad step runs at once.
    fun showVideoAd() = adCloseCallBack()

    // Ads are a service; stand-in hook run when the (absent) video ad closes.
    open fun adCloseCallBack() {}

    // Ads are a service; this plain stand-in shows no banner and leaves both containers empty.
    fun showBannerAd(container: FrameLayout, container2: FrameLayout) {}

    fun showLoading(msg: String) = loading.show(msg)

    fun dismissLoading() = loading.dismiss()

    fun showTopBarMessage(topBar: QMUITopBarLayout, msg: String) =
        flashTip(topBar, QMUITipDialog.Builder.ICON_TYPE_INFO, msg)

    fun showTopBarError(topBar: QMUITopBarLayout, msg: String) =
        flashTip(topBar, QMUITipDialog.Builder.ICON_TYPE_FAIL, msg)

    fun showErrorTip(view: View, msg: String) = flashTip(view, QMUITipDialog.Builder.ICON_TYPE_FAIL, msg)

    override fun onBackPressed() = q()

    /** Back hook: subclasses may close their panels first; the base does the normal back. */
    open fun q() {
        super.onBackPressed()
    }
}
