/*
 * Shows one diary entry read-only, looked up by an id carried in the launching intent. The
 * companion start() builds that intent, and onCreate checks the id before loading the entry from
 * LocalDataRepository in a lifecycle-bound coroutine. The loaded entry fills the title, content,
 * time, an optional status label and an optional cover image fetched by Coil. A missing or unknown
 * id closes the screen.
 */
package com.example.androidemptyproject.ui.diary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.DiaryPlantStatus
import com.example.androidemptyproject.data.local.LocalDataRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class DiaryDetailActivity : AppCompatActivity() {

    /**
     * The pattern prints year-month-day hour:minute in the device's default locale; it is only
     * used inside lifecycleScope, which runs on the main thread.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary_detail)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        // The -1 default means an intent without the extra fails the check below and closes the
        // activity; any negative id counts as absent.
        val diaryId = intent.getLongExtra(EXTRA_DIARY_ID, -1L)
        if (diaryId < 0) {
            finish()
            return
        }

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvStatus = findViewById<TextView>(R.id.tv_status)
        val tvTime = findViewById<TextView>(R.id.tv_time)
        val tvContent = findViewById<TextView>(R.id.tv_content)
        val ivCover = findViewById<ImageView>(R.id.iv_cover)
        val local = LocalDataRepository(this)

        // lifecycleScope cancels the load if the activity is destroyed first, so the views are
        // only written while it is alive.
        lifecycleScope.launch {
            // A null result shows a toast and finishes, and return@launch skips the view updates.
            val d = local.getDiary(diaryId) ?: run {
                Toast.makeText(this@DiaryDetailActivity, R.string.diary_not_found, Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            tvTitle.text = d.title
            // Blank or whitespace-only content shows a dash rather than an empty field.
            tvContent.text = d.content.ifBlank { "—" }
            tvTime.text = dateFmt.format(Date(d.createdAt))
            // A null label, for example when no status was recorded, removes the status view from
            // the layout with GONE.
            val statusLabel = DiaryPlantStatus.label(this@DiaryDetailActivity, d.plantStatus)
            if (statusLabel != null) {
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = statusLabel
            } else {
                tvStatus.visibility = View.GONE
            }
            val uri = d.imageUri
            // A null or blank URI hides the cover; otherwise Coil loads it asynchronously into the
            // view with a crossfade.
            if (uri.isNullOrBlank()) {
                ivCover.visibility = View.GONE
            } else {
                ivCover.visibility = View.VISIBLE
                val loader = Coil.imageLoader(ivCover.context)
                val request = ImageRequest.Builder(ivCover.context)
                    .data(uri)
                    .target(ivCover)
                    .crossfade(true)
                    .build()
                loader.enqueue(request)
            }
        }
    }

    companion object {
        private const val EXTRA_DIARY_ID = "diary_id"

        /**
         * The extra key is private, so this is the only way callers can set the id the activity
         * reads.
         */
        fun start(context: Context, diaryId: Long) {
            context.startActivity(
                Intent(context, DiaryDetailActivity::class.java).putExtra(EXTRA_DIARY_ID, diaryId)
            )
        }
    }
}
