package tai.mengzhu.circle.activty

import android.media.MediaMetadataRetriever

object Jni {
    /** The video's duration in ms, or 0 when the file cannot be read. */
    @JvmStatic
    fun getDuration(path: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: RuntimeException) {
            0L
        } finally {
            retriever.release()
        }
    }
}
