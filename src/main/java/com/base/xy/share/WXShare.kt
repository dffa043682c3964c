/*
 * Builds and sends share, mini-program launch and login-auth requests through one IWXAPI that is
 * registered with the app id when register() creates an instance. Callers chain the setters to
 * fill mutable fields such as type, scene, url, title, text, image and mini-program id and path,
 * and then call share(). share() first turns mImageUrl into a bitmap, either by downloading http
 * or https addresses through Glide and posting back to the main thread, or by decoding a local
 * path synchronously. doShare() then turns the fields into a WXMediaMessage with a size-limited
 * JPEG thumbnail and hands it to sendMsg(). All state lives on the instance, so a field set for
 * one share carries over to the next unless it is set again.
 */
package com.base.xy.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.prirebex.auto.utils.ImgUtil
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 微信分享类
 */
class WXShare private constructor(private val mContext: Context) {
    /**
     * Created and registered once per instance, at construction, so every request method below
     * goes through the same registered API object.
     */
    private val iwxapi: IWXAPI = run {
        var api = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, false)
        api.registerApp(WX_APP_ID)
        return@run api
    }
    private var url: String = ""
    private var title: String? = ""
    private var description: String = ""
    /**
     * Defaults to the chat-session scene; setWhere overrides it, and sendMsg copies it into
     * req.scene.
     */
    private var shareTo = SendMessageToWX.Req.WXSceneSession
    /**
     * -1 means unset, and doShare rejects any negative value; the codes 0 to 5 select text, image,
     * video, music, webpage and mini-program messages.
     */
    private var shareType = -1
    private var imageBitmap: Bitmap? = null
    private var mImageUrl: String? = null
    private var urlBitmap: Bitmap? = null  // the bitmap loaded from mImageUrl, recycled after sharing
    private var shareText: String = ""
    /**
     * Bound to the main looper so that the Glide download callback re-enters doShare on the main
     * thread.
     */
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    private var miniProgramId: String = ""    // 分享小程序时设置
    private var miniProgramPath: String = ""  // 分享小程序时设置

    /**
     * Read only at the end of the thumbnail step in doShare, where it decides whether a bitmap
     * passed to addImage is recycled.
     */
    private var recycleSourceBitmap = true

    /**
     * 设置分享后是否回收传递进来的Bitmap
     * @see addImage
     */
    fun setAutoRecycleSourceBitmap(recycle: Boolean): WXShare {
        recycleSourceBitmap = recycle
        return this
    }

    /**
     * 设置分享的位置
     * @param shareTo SendMessageToWX.Req.WXSceneSession(聊天界面), SendMessageToWX.Req.WXSceneTimeline(朋友圈), SendMessageToWX.Req.WXSceneFavorite(收藏)
     */
    fun setWhere(shareTo: Int): WXShare {
        this.shareTo = shareTo
        return this
    }

    /**
     * 设置分享内容类型
     */
    fun setType(type: Int): WXShare {
        this.shareType = type
        return this
    }

    /**
     * 设置分享音乐或网页、视频等的url地址
     */
    fun addUrl(url: String): WXShare {
        this.url = url
        return this
    }

    /**
     * 分享的消息的标题
     */
    fun addTitle(title: String?): WXShare {
        this.title = title
        return this
    }

    /**
     * 分享的消息的描述信息
     */
    fun addDescription(description: String): WXShare {
        this.description = description
        return this
    }

    /**
     * 设置图片的url，网络图片会在分享前先下载
     */
    fun addImage(imageUrl: String): WXShare {
        // An empty string leaves any earlier mImageUrl in place instead of clearing it.
        if (!TextUtils.isEmpty(imageUrl)) {
            mImageUrl = imageUrl
        }
        return this
    }

    /**
     * 以一个图片资源id来设置图片
     * @see addImage
     */
    fun addImage(imageResource: Int): WXShare {
        // Decodes synchronously on the calling thread, then stores the result through the Bitmap
        // overload, so recycleSourceBitmap applies to it like any bitmap passed in.
        val bmp = BitmapFactory.decodeResource(mContext.resources, imageResource)
        return addImage(bmp)
    }

    /**
     * 以一个图片的Bitmap来设置图片
     *
     * 提示：如果你引用了外部的Bitmap，请调用setAutoRecycleSourceBitmap(false)
     *
     * @return 返回this，以方便链式结构调用
     */
    fun addImage(imageBitmap: Bitmap): WXShare {
        // Replaces any earlier bitmap; a bitmap resolved from mImageUrl in share() also comes
        // through here, so it overrides one set directly.
        this.imageBitmap = imageBitmap
        return this
    }

    /**
     * 设置需要分享的文本
     *
     * @return 返回this，以方便链式结构调用
     */
    fun addShareText(shareText: String): WXShare {
        this.shareText = shareText
        return this
    }

    /**
     * 设置分享小程序的原始id
     *
     * @return 返回this，以方便链式结构调用
     */
    fun addMiniProgramId(miniProgramId: String): WXShare {
        this.miniProgramId = miniProgramId
        return this
    }

    /**
     * 设置分享小程序时的页面路径
     *
     * @return 返回this，以方便链式结构调用
     */
    fun addMiniProgramPath(miniProgramPath: String): WXShare {
        this.miniProgramPath = miniProgramPath
        return this
    }

    /**
     * 执行分享
     */
    fun share() {
        // Only an image URL needs resolving before sending; with no URL, doShare runs at once on
        // the caller's thread.
        if (mImageUrl != null) {
            if (mImageUrl!!.startsWith("http://") || mImageUrl!!.startsWith("https://")) { //网络图片地址
                // share() returns before the message is built; doShare is posted to the main
                // thread whether or not the download worked.
                downloadBitmap(mImageUrl!!) { bitmap ->
                    if (bitmap != null) {
                        // Recorded in urlBitmap so that doShare recycles it whatever
                        // recycleSourceBitmap says; a failed download leaves any bitmap set
                        // earlier in place.
                        this.addImage(bitmap)
                        urlBitmap = bitmap
                    }
                    mHandler.post { doShare() }
                }
            } else { //本地图片路径
                // Any string without an http or https prefix is treated as a file path; when
                // decodeFile returns null for an unreadable or non-image file, the assignment is
                // skipped and the share goes on without this image.
                BitmapFactory.decodeFile(mImageUrl)?.let {
                    this.addImage(it)
                    urlBitmap = it
                }
                doShare()
            }
        } else {
            doShare()
        }
    }

    private fun doShare() {
        val msg = WXMediaMessage()
        val transaction: String
        val targetImgSize: Int
        val limitSize: Int
        // Checked before anything else, so a share() without setType fails here.
        if (shareType < 0) throw IllegalArgumentException("you should set share type first.")

        // A blank title or description leaves that message field at its default.
        if (!TextUtils.isEmpty(title)) msg.title = title
        if (!TextUtils.isEmpty(description)) msg.description = description

        // Each branch fixes a transaction prefix, the starting thumbnail edge and the byte limit
        // for thumbData; types 0 to 4 start at 80 with 32 KB, and the mini-program starts at 300
        // with 124 KB.
        when (shareType) {
            0 -> {
                transaction = "text"
                val textObj = WXTextObject()
                textObj.text = shareText
                msg.mediaObject = textObj
                targetImgSize = THUMB_SIZE_SMALL
                limitSize = 32 * 1024
            }
            1 -> {
                transaction = "img"
                if (imageBitmap == null) {
                    throw IllegalArgumentException("bitmap is null.")
                }
                // The full bitmap is the image payload; the loop below also derives a thumbnail
                // from it.
                msg.mediaObject = WXImageObject(imageBitmap)
                targetImgSize = THUMB_SIZE_SMALL
                limitSize = 32 * 1024
            }
            2 -> {
                transaction = "video"
                val videoObj = WXVideoObject()
                videoObj.videoUrl = url
                msg.mediaObject = videoObj
                targetImgSize = THUMB_SIZE_SMALL
                limitSize = 32 * 1024
            }
            3 -> {
                transaction = "music"
                val musicObj = WXMusicObject()
                musicObj.musicUrl = url
                msg.mediaObject = musicObj
                targetImgSize = THUMB_SIZE_SMALL
                limitSize = 32 * 1024
            }
            4 -> {
                transaction = "webpage"
                val webPageObj = WXWebpageObject()
                webPageObj.webpageUrl = url
                msg.mediaObject = webPageObj
                targetImgSize = THUMB_SIZE_SMALL
                limitSize = 32 * 1024
            }
            5 -> {   //分享小程序
                if (TextUtils.isEmpty(miniProgramId)) {
                    throw IllegalArgumentException("miniProgramId is empty.")
                }
                if (TextUtils.isEmpty(miniProgramPath)) {
                    throw IllegalArgumentException("miniProgramPath is empty.")
                }
                if (TextUtils.isEmpty(url)) {
                    throw IllegalArgumentException("the url for lower WeChat to open is empty.")
                }
                // Mini-program messages reuse the webpage transaction prefix.
                transaction = "webpage"
                targetImgSize = THUMB_SIZE
                limitSize = 124 * 1024
                val miniProgramObj = WXMiniProgramObject()
                miniProgramObj.webpageUrl = url           //低版本微信打开时跳转的链接
                miniProgramObj.userName = miniProgramId        // 小程序原始id
                miniProgramObj.path = miniProgramPath            // 小程序页面路径
                msg.mediaObject = miniProgramObj
            }
            else -> {
                // An unknown positive type leaves mediaObject unset and the transaction empty,
                // which sendMsg rejects, but only after its installed-client check.
                transaction = ""
                targetImgSize = THUMB_SIZE
                limitSize = 32 * 1024
            }
        }

        // 逐步缩小缩略图，直到压缩后的大小不超过限制
        imageBitmap?.let { bitmap ->
            var size = targetImgSize
            val limit = limitSize
            // Each pass scales the source to the dimensions ImgUtil.getImageSize gives for a
            // size-by-size target, compresses the result to JPEG at quality 80 and lowers size by
            // 20, stopping at the first result within the limit; an image share tries 80, 60, 40
            // and so on, and a mini-program tries 300, 280, 260 and so on.
            do {
                val imgSize = ImgUtil.getImageSize(bitmap.width, bitmap.height, size, size)
                val thumbBmp = Bitmap.createScaledBitmap(bitmap, imgSize.width, imgSize.height, true)
                val byteArray = bitmapToByteArray(thumbBmp)!!
                // The scaled copy is needed only for its bytes, so it is freed at once.
                thumbBmp.recycle()
                size -= 20

                if (byteArray.size <= limit) {
                    msg.thumbData = byteArray
                    break
                }
            } while (true)
            // The source is recycled after sharing if it was loaded from the image URL, or if
            // auto-recycle is on (the default). imageBitmap still points to it afterwards, so a
            // second share() needs a new image.
            if (bitmap === urlBitmap || recycleSourceBitmap) bitmap.recycle()
        }
        sendMsg(msg, transaction)
    }

    /**
     * Returns the JPEG bytes at the given quality, or null if compression throws; the stream is
     * closed in finally either way.
     */
    private fun bitmapToByteArray(bmp: Bitmap, quality: Int = 80): ByteArray? {
        var output: ByteArrayOutputStream? = null
        var message: ByteArray? = null
        try {
            output = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, output)
            message = output.toByteArray()
        } catch (e: Exception) {
        } finally {
            try {
                output?.close()
            } catch (e: IOException) {
            }
        }
        return message
    }

    /**
     * Uses whatever miniProgramId and path are currently set and always targets the release build;
     * unlike sendMsg it does no installed-client check.
     */
    fun openMiniProgram() {
        val launchMiniProgramReq = WXLaunchMiniProgram.Req()
        launchMiniProgramReq.userName = miniProgramId
        launchMiniProgramReq.path = miniProgramPath  //小程序页面路径
        launchMiniProgramReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        iwxapi.sendReq(launchMiniProgramReq)
    }

    private fun sendMsg(msg: WXMediaMessage, transaction: String) {
        // With no client installed, the user sees a toast and nothing is sent, and no exception is
        // thrown even when the share type is invalid.
        if (!(iwxapi.isWXAppInstalled)) {
            Toast.makeText(mContext, "您还未安装微信客户端，请先安装.", Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(transaction)) throw IllegalArgumentException("you should set share type first.")
        val req = SendMessageToWX.Req()
        // Prefix plus the current milliseconds, for example "img" at 12345 gives "img12345".
        req.transaction = buildTransaction(transaction)
        req.message = msg
        req.scene = shareTo
        iwxapi.sendReq(req)
    }

    private fun buildTransaction(type: String?): String {
        val timeStamp = System.currentTimeMillis()
        return if (type == null) timeStamp.toString() else type + timeStamp
    }

    /**
     * The callback gets null when the load fails; decoding happens in onResourceReady, so a file
     * that is not an image also yields null.
     */
    private fun downloadBitmap(url: String, callback: (Bitmap?) -> Unit) {
        Glide.with(mContext).asFile().load(url)
                .into(object : SimpleTarget<File>() {
                    override fun onResourceReady(resourceFile: File, transition: Transition<in File>?) {
                        val bitmap = BitmapFactory.decodeFile(resourceFile.absolutePath)
                        callback(bitmap)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        callback(null)
                    }
                })
    }

    /**
     * Reads the whole response synchronously with HttpURLConnection, so it blocks its thread; any
     * exception is printed and yields null.
     */
    private fun getBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            val length = conn.contentLength
            conn.connect()
            val inputStream = conn.inputStream
            val bis = BufferedInputStream(inputStream, length)
            bitmap = BitmapFactory.decodeStream(bis)
            bis.close()
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()

        }

        return bitmap
    }

    companion object {
        /**
         * Starting edge lengths for the thumbnail loop in doShare: 300 for mini-programs and
         * unknown types, 80 for the others.
         */
        private const val THUMB_SIZE = 300 //thumbnail
        private const val THUMB_SIZE_SMALL = 80
        private const val WX_APP_ID = "YOUR_WX_APP_ID"

        /**
         * Builds a new instance on every call and caches nothing, so each instance has its own
         * fields and registers its own API object.
         */
        @JvmStatic
        fun register(context: Context): WXShare {
            return WXShare(context)
        }
    }

    /**
     * 微信登录授权
     */
    fun authLogin() {
        // Sends an auth request with the user-info scope and a fixed state value through the same
        // registered API, without the installed-client check that sendMsg makes.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "weimao_app"
        iwxapi.sendReq(req)
    }
}
