/*
 * Copies a picked image into app-private storage and returns a file URI for the copy, or null on
 * any failure.
 */
package com.example.androidemptyproject.util

import android.content.Context
import android.net.Uri
import java.io.File

/** 把选中的图片复制到应用私有目录，避免相册授权失效后丢图。 */
object PlantImageStorage {

    /** 返回副本的 file:// URI；读不到源图时返回 null。 */
    fun persistImage(context: Context, uri: Uri): String? = try {
        val dir = File(context.filesDir, "images").apply { mkdirs() }
        // A timestamp plus the URI hash as an unsigned number keeps the name free of a minus sign.
        val file = File(dir, "img_${System.currentTimeMillis()}_${uri.hashCode().toUInt()}.jpg")
        // A null stream is turned into an exception so it ends in the same null result.
        val input = context.contentResolver.openInputStream(uri) ?: throw java.io.IOException("no stream")
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        Uri.fromFile(file).toString()
    } catch (e: Exception) {
        null
    }
}
