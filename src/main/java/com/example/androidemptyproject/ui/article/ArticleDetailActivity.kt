/*
 * Reads an article id from the intent, fetches that article once through FlowerBaodianRepository,
 * and fills in the title, body and optional cover. On failure, the message is shown in place of
 * the body.
 */
package com.example.androidemptyproject.ui.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.base.NetworkResult
import kotlinx.coroutines.launch

/** 文章详情：标题、封面与正文；加载失败时显示失败原因。 */
class ArticleDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)
        // The back button only closes this screen.
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvContent = findViewById<TextView>(R.id.tv_content)
        val ivCover = findViewById<ImageView>(R.id.iv_cover)

        // lifecycleScope cancels the request when the Activity is destroyed, so views are never
        // touched after that. A recreated Activity fetches again.
        lifecycleScope.launch {
            // A missing extra gives -1, which is requested like any other id.
            when (val result = FlowerBaodianRepository().article(intent.getIntExtra(EXTRA_ID, -1))) {
                is NetworkResult.Success -> {
                    val article = result.data
                    tvTitle.text = article.title
                    tvContent.text = article.content.orEmpty()
                    // The cover keeps its layout visibility unless the URL is non-blank; only then
                    // is it shown and loaded with Coil.
                    article.coverUrl?.takeIf { it.isNotBlank() }?.let {
                        ivCover.visibility = View.VISIBLE
                        ivCover.load(it)
                    }
                }
                is NetworkResult.Failure -> {
                    // The message also fills the body area, so it stays visible after the toast
                    // disappears.
                    tvContent.text = result.message
                    Toast.makeText(this@ArticleDetailActivity, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        private const val EXTRA_ID = "article_id"

        /**
         * The only shown way to pass the id, since the extra key is private.
         */
        fun start(context: Context, id: Int) {
            context.startActivity(Intent(context, ArticleDetailActivity::class.java).putExtra(EXTRA_ID, id))
        }
    }
}
