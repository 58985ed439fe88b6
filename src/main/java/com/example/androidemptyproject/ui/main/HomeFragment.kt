/*
 * Shows a home list that switches between three sub-tabs. Tabs 0 and 1 fetch remote articles by
 * category, and tab 2 shows the user's local diaries, fed by a flow that is collected while the
 * view is started. Both paths end in setFeedAdapter, which swaps the RecyclerView adapter, keeps
 * the current adapter in rv.tag and attaches one shared observer that asks for a new layout
 * whenever the data changes. subTab is the shared state read by the chip clicks, the diary
 * collector and loadFeed. localRepo, rv and tvGalleryEmpty are set in onViewCreated before any
 * load runs.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import coil.Coil
import coil.request.ImageRequest
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.DiaryPlantStatus
import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.ui.article.ArticleDetailActivity
import com.example.androidemptyproject.ui.diary.DiaryDetailActivity
import com.example.androidemptyproject.ui.diary.WriteDiaryActivity
import com.example.androidemptyproject.ui.home.HomeDiaryUi
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.util.FeaturePrefs
import com.example.androidemptyproject.util.UserPrefs
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    private lateinit var localRepo: LocalDataRepository
    private lateinit var rv: RecyclerView
    private lateinit var tvGalleryEmpty: TextView
    private val repo = FlowerBaodianRepository()

    private var feedSource: List<FlowerArticleDto> = emptyList()
    /**
     * Caches the latest diary emission, so that switching to tab 2 binds at once instead of
     * waiting for the flow to emit again.
     */
    private var latestDiaries: List<DiaryEntity> = emptyList()
    /**
     * Index into the chips in creation order: 0 square, 1 circle, 2 gallery. Only 2 selects the
     * diary list.
     */
    private var subTab = 0
    /**
     * One formatter is shared with every DiaryAdapter: year-month-day, then the 24-hour time.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * The callback ignores the result code and checks UserPrefs instead, so the compose screen
     * opens only if the login actually took effect. It is registered as a property initializer
     * because launchers must be registered before the fragment is created.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (UserPrefs.isLoggedIn()) {
            startActivity(Intent(requireContext(), WriteDiaryActivity::class.java))
        }
    }

    /**
     * Every insert, change, remove or full-change notification leads to the same re-layout. Moves
     * are not overridden.
     */
    private val listHeightObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = refreshListHeight()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = refreshListHeight()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = refreshListHeight()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = refreshListHeight()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same layout string drives both the shell and the starting sub-tab.
        HomeDiaryUi.applyShell(view, getString(R.string.home_diary_layout))
        subTab = HomeDiaryUi.defaultSubTab(getString(R.string.home_diary_layout))
        // Must be assigned before the collector below and before any loadFeed call reads the
        // diaries.
        localRepo = LocalDataRepository(requireContext())

        val bannerCard = view.findViewById<View>(R.id.banner_card)
        val bannerTitle = view.findViewById<TextView>(R.id.tv_banner_title)
        val bannerBody = view.findViewById<TextView>(R.id.tv_banner_body)
        rv = view.findViewById(R.id.rv_feed)
        tvGalleryEmpty = view.findViewById(R.id.tv_gallery_empty)
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val subRow = view.findViewById<LinearLayout>(R.id.sub_tab_row)

        rv.layoutManager = LinearLayoutManager(requireContext())
        // With nested scrolling off, the list depends on home_scroll for its size, so content
        // changes must request layout on both views.
        rv.isNestedScrollingEnabled = false
        rv.setHasFixedSize(false)
        swipe.setColorSchemeResources(R.color.brand_primary)

        // The order of this list defines the subTab indices, and each click captures its own index
        // i.
        listOf(
            R.string.diary_sub_tab_square,
            R.string.diary_sub_tab_circle,
            R.string.diary_sub_tab_gallery,
        ).forEachIndexed { i, resId ->
            val tv = TextView(requireContext()).apply {
                text = getString(resId)
                textSize = 14f
                val pad = resources.getDimensionPixelSize(R.dimen.space_sm)
                // The padding uses raw pixels, while pad is used only for the end margin.
                setPadding(20, 10, 20, 10)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = pad }
                // subTab is set first because refreshSubTabStyle and loadFeed both read it.
                setOnClickListener {
                    subTab = i
                    refreshSubTabStyle(subRow)
                    loadFeed()
                }
            }
            subRow.addView(tv)
        }
        // Runs after all chips exist, so the default subTab is highlighted on first display.
        refreshSubTabStyle(subRow)

        // Once the close button has dismissed the banner, FeaturePrefs reports it and no calendar
        // request is made.
        if (FeaturePrefs.isDiaryBannerDismissed()) {
            bannerCard.visibility = View.GONE
        } else {
            loadBanner(bannerTitle, bannerBody, bannerCard)
        }
        view.findViewById<ImageView>(R.id.btn_banner_close).setOnClickListener {
            FeaturePrefs.dismissDiaryBanner()
            bannerCard.visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.btn_calendar).setOnClickListener {
            (activity as? MainActivity)?.openBaodianModule(BaodianFragment.MODULE_FLOWER_CALENDAR)
        }

        // Each emission is cached, but it is rebound only while the gallery tab is showing.
        // Collection stops below STARTED and resumes on return.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                localRepo.observeDiaries().collect { list ->
                    latestDiaries = list
                    if (subTab == 2) bindDiaryList(list)
                }
            }
        }

        // onDone clears the spinner after the load ends, whether it succeeded, failed or was
        // dropped.
        swipe.setOnRefreshListener {
            loadFeed { swipe.isRefreshing = false }
        }

        // A logged-out user goes through login first, and loginLauncher's callback then opens the
        // compose screen.
        view.findViewById<FloatingActionButton>(R.id.fab_compose).setOnClickListener {
            if (UserPrefs.isLoggedIn()) {
                startActivity(Intent(requireContext(), WriteDiaryActivity::class.java))
            } else {
                loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            }
        }

        loadFeed()
    }

    /**
     * The cast assumes subRow holds only the chip TextViews added in onViewCreated.
     */
    private fun refreshSubTabStyle(subRow: LinearLayout) {
        for (i in 0 until subRow.childCount) {
            val tv = subRow.getChildAt(i) as TextView
            val selected = i == subTab
            tv.setBackgroundResource(
                if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline,
            )
            tv.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (selected) R.color.leaf else R.color.ink_muted,
                ),
            )
            // Selection is shown only by background and colour, never by weight.
            tv.paint.isFakeBoldText = false
        }
    }

    private fun loadBanner(title: TextView, body: TextView, card: View) {
        // Calendar.MONTH counts from zero, so January's 0 becomes 1 for the request.
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        // The default texts show first. They are replaced only on success with at least one row.
        card.visibility = View.VISIBLE
        title.text = getString(R.string.diary_title)
        body.text = getString(R.string.onboarding_sub_guide)
        lifecycleScope.launch {
            val result = repo.calendar(BaodianFragment.MODULE_FLOWER_CALENDAR, month, "华北")
            if (result is NetworkResult.Success) {
                result.data.firstOrNull()?.let { row ->
                    title.text = "${month}月华北种花指南"
                    // Prefers sowing, then planting, then keeps the current body text.
                    body.text = row.sowing ?: row.planting ?: body.text
                }
            }
        }
    }

    /**
     * onDone is invoked exactly once on every path, either synchronously for tab 2 or after the
     * request finishes.
     */
    private fun loadFeed(onDone: (() -> Unit)? = null) {
        // The diary tab binds from the cache with no network call.
        if (subTab == 2) {
            bindDiaryList(latestDiaries)
            onDone?.invoke()
            return
        }
        tvGalleryEmpty.visibility = View.GONE
        lifecycleScope.launch {
            // The tab is captured before the suspending call so the response can be checked
            // against the tab showing when it arrives.
            val tab = subTab
            // Tab 0 maps to "wiki", and any other non-gallery tab maps to "care".
            val category = if (tab == 0) "wiki" else "care"
            when (val result = repo.articles(category, size = 30)) {
                // A response for a sub-tab that is no longer showing is dropped.
                is NetworkResult.Success -> if (subTab == tab) {
                    feedSource = result.data.items
                    bindArticleList(feedSource)
                }
                is NetworkResult.Failure ->
                    Toast.makeText(requireContext(), result.message, Toast.LENGTH_SHORT).show()
                else -> Unit
            }
            // Runs even after a failure toast or a dropped response, so the refresh indicator
            // never stays on.
            onDone?.invoke()
        }
    }

    private fun bindArticleList(items: List<FlowerArticleDto>) {
        // Restores visibility, because bindDiaryList hides the list when there are no diaries.
        rv.visibility = View.VISIBLE
        setFeedAdapter(
            FeedAdapter(items, feedItemLayout()) { id ->
                ArticleDetailActivity.start(requireContext(), id)
            },
        )
    }

    private fun bindDiaryList(diaries: List<DiaryEntity>) {
        // With no diaries, the list and the tag are cleared, so the next setFeedAdapter finds no
        // previous adapter to unregister.
        if (diaries.isEmpty()) {
            tvGalleryEmpty.visibility = View.VISIBLE
            rv.visibility = View.GONE
            rv.adapter = null
            rv.tag = null
            return
        }
        tvGalleryEmpty.visibility = View.GONE
        rv.visibility = View.VISIBLE
        setFeedAdapter(
            DiaryAdapter(diaries, diaryItemLayout(), dateFormat) { diary ->
                DiaryDetailActivity.start(requireContext(), diary.id)
            },
        )
    }

    /**
     * rv.tag holds the adapter bound last. The shared observer is removed from it unless it is the
     * same adapter being rebound. unregisterAdapterDataObserver throws IllegalStateException for
     * an observer that is not registered, which is swallowed here.
     */
    private fun setFeedAdapter(adapter: RecyclerView.Adapter<*>) {
        (rv.tag as? RecyclerView.Adapter<*>)?.takeIf { it != adapter }?.run {
            try {
                unregisterAdapterDataObserver(listHeightObserver)
            } catch (_: IllegalStateException) {
            }
        }
        rv.adapter = adapter
        adapter.registerAdapterDataObserver(listHeightObserver)
        rv.tag = adapter
        // Posted, so the re-layout runs after the new adapter is attached rather than inside this
        // call.
        rv.post {
            rv.requestLayout()
            view?.findViewById<View>(R.id.home_scroll)?.requestLayout()
        }
    }

    /**
     * Posting moves the layout requests out of the adapter's notify call.
     */
    private fun refreshListHeight() {
        rv.post {
            rv.requestLayout()
            view?.findViewById<View>(R.id.home_scroll)?.requestLayout()
        }
    }

    /**
     * Resolves a layout by the name held in a string resource. getIdentifier returns 0 when
     * nothing matches, which falls back to item_feed_card.
     */
    private fun feedItemLayout(): Int {
        val name = getString(R.string.home_feed_item_layout)
        val id = resources.getIdentifier(name, "layout", requireContext().packageName)
        return id.takeIf { it != 0 } ?: R.layout.item_feed_card
    }

    /**
     * Falls back to the same article card layout, which is why the diary VH treats every view
     * except the title as optional.
     */
    private fun diaryItemLayout(): Int {
        val name = getString(R.string.home_diary_item_layout)
        val id = resources.getIdentifier(name, "layout", requireContext().packageName)
        return id.takeIf { it != 0 } ?: R.layout.item_feed_card
    }

    /** 官方百科 / 养护公开文章 */
    private class FeedAdapter(
        private val items: List<FlowerArticleDto>,
        private val feedLayout: Int,
        private val onClick: (Int) -> Unit,
    ) : RecyclerView.Adapter<FeedAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(feedLayout, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            holder.author.text = holder.itemView.context.getString(R.string.diary_official_author)
            val cover = item.coverUrl
            // Null or blank covers hide the image and clear its drawable, so a recycled holder
            // does not keep the previous picture.
            if (!cover.isNullOrBlank()) {
                holder.cover.visibility = View.VISIBLE
                Coil.imageLoader(holder.cover.context).enqueue(
                    ImageRequest.Builder(holder.cover.context)
                        .data(cover)
                        .target(holder.cover)
                        .build(),
                )
            } else {
                holder.cover.visibility = View.GONE
                holder.cover.setImageDrawable(null)
            }
            // Only the article id reaches the click callback, which opens ArticleDetailActivity.
            holder.itemView.setOnClickListener { onClick(item.id) }
        }

        override fun getItemCount() = items.size

        /**
         * All three views are required. findViewById returning null into these non-null properties
         * throws at holder creation.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tv_title)
            val cover: ImageView = v.findViewById(R.id.iv_cover)
            val author: TextView = v.findViewById(R.id.tv_author)
        }
    }

    /** 用户花园日记 */
    private class DiaryAdapter(
        private val items: List<DiaryEntity>,
        private val itemLayout: Int,
        private val dateFormat: SimpleDateFormat,
        private val onClick: (DiaryEntity) -> Unit,
    ) : RecyclerView.Adapter<DiaryAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(itemLayout, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val ctx = holder.itemView.context
            holder.title.text = item.title
            // Uses only the first line of the content. Empty content gives an empty subtitle,
            // which is left out. For example, the content "Watered\nSunny" yields "<self label> ·
            // <time> · Watered".
            val subtitle = item.content.lineSequence().firstOrNull().orEmpty()
            val time = dateFormat.format(Date(item.createdAt))
            holder.author?.text = buildString {
                append(ctx.getString(R.string.diary_author_self))
                append(" · ")
                append(time)
                if (subtitle.isNotBlank()) append(" · ").append(subtitle)
            }
            // A status without a label, or a layout without tv_plant_status, hides the chip.
            val statusText = DiaryPlantStatus.label(ctx, item.plantStatus)
            if (statusText != null && holder.plantStatus != null) {
                holder.plantStatus.visibility = View.VISIBLE
                holder.plantStatus.text = statusText
            } else {
                holder.plantStatus?.visibility = View.GONE
            }
            val uri = item.imageUri
            val cover = holder.cover
            // Layouts without iv_cover skip image loading entirely.
            if (cover != null) {
                if (!uri.isNullOrBlank()) {
                    cover.visibility = View.VISIBLE
                    Coil.imageLoader(cover.context).enqueue(
                        ImageRequest.Builder(cover.context)
                            .data(uri)
                            .target(cover)
                            .build(),
                    )
                } else {
                    cover.visibility = View.GONE
                    cover.setImageDrawable(null)
                }
            }
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount() = items.size

        /**
         * Only tv_title is required, so a diary can bind into any layout chosen by diaryItemLayout
         * that has a title view.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.tv_title)
            val cover: ImageView? = v.findViewById(R.id.iv_cover)
            val author: TextView? = v.findViewById(R.id.tv_author)
            val plantStatus: TextView? = v.findViewById(R.id.tv_plant_status)
        }
    }
}
