/*
 * Runs the whole app in one activity: every screen is swapped in with setContentView through
 * setScreen, which first stops the home banner and countdown through leaveHome and replaces the
 * back callback. Home starts a banner slider timed by bannerHandler and a countdown to
 * TANGGAL_UAS, held in bannerRunnable and countdownTimer until the next screen or destruction.
 * Bookmarks live in the "bookmarks" preferences as title||url strings, and the inbox reads the
 * "notifikasi" preferences through MyFirebaseMessagingService's helpers. An intent with open_url,
 * from a notification, opens the web page screen both at creation and in a running activity.
 */
package id.dravinor.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import java.text.SimpleDateFormat
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Main-looper handler for the banner's auto-advance; leaveHome removes the pending runnable
     * from it, because the main looper's queue keeps running after the home views are replaced.
     */
    val bannerHandler = Handler(Looper.getMainLooper())

    /**
     * Set only while home is shown and null elsewhere, so leaveHome has nothing to stop on other
     * screens.
     */
    private var bannerRunnable: BannerSliderRunnable?  = null
    private var countdownTimer: SetupCountdownTimer?   = null
    /**
     * The callback registered by the current screen; setScreen removes it before adding the next,
     * so one screen's callback at a time is registered.
     */
    private var backCallback:   OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 13 and up need a runtime grant to post notifications; older versions grant it at
        // install, so no request is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Home is built first so that an open_url intent, handled next, replaces it with the web
        // page screen.
        showHome()
        openFromNotif(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the notification's intent instead of the one
        // that launched the activity.
        setIntent(intent)
        openFromNotif(intent)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the badge whenever the activity returns to the foreground, since the stored
        // unread count may have changed in the meantime.
        updateNotifBadge()
    }

    override fun onDestroy() {
        // Stops the banner runnable and the countdown before the activity goes, so neither keeps
        // updating its views afterwards.
        leaveHome()
        super.onDestroy()
    }

    // Tap pada notifikasi (body atau tombol pertama) membawa open_url
    private fun openFromNotif(intent: Intent?) {
        // Without open_url there is nothing to open; a missing open_title falls back to the url,
        // so the screen title is never null.
        val url = intent?.getStringExtra("open_url") ?: return
        loadWebView(url, intent.getStringExtra("open_title") ?: url)
    }

    // ── Ganti layar ────────────────────────────────────────
    /**
     * Every screen is a content view of this one activity; the back callback of the screen before
     * is removed, and a screen without one of its own goes home on back.
     */
    private fun setScreen(
        layout: Int,
        callback: () -> OnBackPressedCallback = {
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = showHome()
            }
        }
    ) {
        // leaveHome runs first so the banner runnable and countdown stop before the home views
        // they update are replaced.
        leaveHome()
        backCallback?.remove()
        setContentView(layout)
        // The callback is built only after setContentView, so factories that call findViewById, as
        // showInfoUt and showLayanan pass, find the new layout's web view.
        backCallback = callback().also { onBackPressedDispatcher.addCallback(it) }
    }

    private fun leaveHome() {
        // Removing by the runnable instance drops its pending post; nulling both fields makes a
        // second call do nothing.
        bannerRunnable?.let { bannerHandler.removeCallbacks(it) }
        bannerRunnable = null
        countdownTimer?.cancel()
        countdownTimer = null
    }

    // ── Beranda ────────────────────────────────────────────
    fun showHome() {
        // setScreen stops any earlier banner and countdown, so calling showHome again never leaves
        // two runnables posting.
        setScreen(R.layout.activity_home) { ShowHomeBackCallback() }
        setupBannerSlider()
        setupCountdownTimer()
        findViewById<View>(R.id.cardInfoUT).setOnClickListener { showInfoUt() }
        findViewById<View>(R.id.cardMyUT).setOnClickListener { showLayanan("https://quizsite.example/myut", "MyUT") }
        findViewById<View>(R.id.cardTuton).setOnClickListener { showLayanan("https://quizsite.example/tuton", "Tuton") }
        findViewById<View>(R.id.navSoalModul).setOnClickListener { showSoalModul() }
        findViewById<View>(R.id.navBookmark).setOnClickListener { showBookmark() }
        findViewById<View>(R.id.btnNotif).setOnClickListener { showNotifikasi() }
        updateNotifBadge()
    }

    private fun updateNotifBadge() {
        // On any screen but home the badge view is absent and the lookup returns null, so onResume
        // does nothing there.
        val badge = findViewById<TextView>(R.id.notifBadgeCount) ?: return
        val count = MyFirebaseMessagingService.getUnreadCount(this)
        badge.text       = count.toString()
        // Example: 2 unread shows "2" and a visible badge; 0 hides the badge.
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    private fun setupBannerSlider() {
        // Each slide's colour is also its dot's active colour, so the order here is the order of
        // both pages and dots.
        val slides = listOf(
            BannerSlide("UAS 2027.1", "Latihan Soal UAS", "Ribuan soal latihan per modul, lengkap dengan kunci jawaban.",
                "MULAI LATIHAN", "#1565C0", "https://quizsite.example/soal", R.drawable.ic_banner_toga),
            BannerSlide("DUKUNG KAMI", "Bantu Aplikasi Ini", "Dukunganmu membuat soal baru terus bertambah.",
                "DUKUNG", "#C2185B", "https://quizsite.example/dukung", R.drawable.ic_banner_heart),
            BannerSlide("TIPS", "Tips Lulus Ujian", "Cara belajar modul UT yang efektif menjelang ujian.",
                "BACA TIPS", "#2E7D32", "https://quizsite.example/tips", R.drawable.ic_banner_tips),
            BannerSlide("UPDATE", "Soal Terbaru", "Soal semester ini sudah ditambahkan, cek sekarang.",
                "LIHAT", "#6A1B9A", "https://quizsite.example/update", R.drawable.ic_banner_update)
        )
        val slider    = findViewById<ViewPager2>(R.id.bannerSlider)
        val dotLayout = findViewById<LinearLayout>(R.id.dotIndicator)
        val dp        = resources.displayMetrics.density
        val dotColors = slides.map { it.bgColor }
        // One dot per slide, added to the indicator of the freshly inflated home layout.
        val dots      = slides.map { View(this).also { dotLayout.addView(it) } }

        // The adapter calls back with a url and a title, which open the web page screen.
        slider.adapter = BannerSliderAdapter(this, slides) { url, title -> loadWebView(url, title) }
        // The first page's dot is drawn active before any page change fires.
        updateBannerDots(dots, dp, dotColors, 0)
        slider.registerOnPageChangeCallback(SetupBannerSliderPageCallback(dots, dp, dotColors))
        // First move after 5000 ms; HomeTest expects one page further every 5 s while home is
        // shown.
        bannerRunnable = BannerSliderRunnable(slider, slides.size, this).also { bannerHandler.postDelayed(it, 5000) }
    }

    private fun setupCountdownTimer() {
        // Milliseconds left until the exam start; zero or less means it has begun, and the card is
        // hidden instead of counting.
        val diff = TANGGAL_UAS - System.currentTimeMillis()
        if (diff <= 0) {
            findViewById<View>(R.id.cardCountdown).visibility = View.GONE
            return
        }
        // The timer is kept so leaveHome can cancel it; HomeTest shows its ticks fill the day,
        // hour, minute and second fields.
        countdownTimer = SetupCountdownTimer(diff, this).also { it.start() }
    }

    // ── Halaman web ────────────────────────────────────────
    fun loadWebView(url: String, title: String) {
        setScreen(R.layout.activity_webview)
        val webView            = findViewById<WebView>(R.id.webView)
        val urlBar             = findViewById<TextView>(R.id.urlBar)
        val btnBookmark        = findViewById<ImageButton>(R.id.btnBookmarkPage)
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val offlineView        = findViewById<LinearLayout>(R.id.offlineView)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient   = LoadWebViewClient(this, urlBar, btnBookmark, swipeRefreshLayout, offlineView)
        webView.webChromeClient = LoadWebViewChromeClient(findViewById(R.id.progressBar))
        urlBar.text = url.replace("https://", "").replace("http://", "")
        // The icon starts from whether the opening url is already bookmarked.
        updateBookmarkIcon(btnBookmark, url)

        btnBookmark.setOnClickListener {
            // Halaman yang sedang tampil; judulnya dari pemanggil selama alamatnya sama
            val pageUrl   = webView.url ?: url
            val pageTitle = if (pageUrl == url) title else webView.title ?: pageUrl
            val prefs     = bookmarkPrefs()
            val key       = bookmarkKey(pageUrl)
            // The button toggles: an existing entry for this url is removed, otherwise a new one
            // is stored under a millis key.
            if (key != null) prefs.edit().remove(key).apply()
            else prefs.edit().putString("bookmark_${System.currentTimeMillis()}", "$pageTitle||$pageUrl").apply()
            updateBookmarkIcon(btnBookmark, pageUrl)
        }
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
        findViewById<View>(R.id.btnRetry).setOnClickListener {
            // Retry undoes showOffline: the offline view is hidden, the page area shown again and
            // the page reloaded.
            offlineView.visibility        = View.GONE
            swipeRefreshLayout.visibility = View.VISIBLE
            webView.reload()
        }
        findViewById<View>(R.id.btnBack).setOnClickListener { showHome() }
        webView.loadUrl(url)
    }

    /**
     * Looks the url up across all stored bookmarks on every call, so the icon follows the latest
     * add or remove.
     */
    fun updateBookmarkIcon(btnBookmark: ImageButton, url: String) {
        btnBookmark.setImageResource(
            if (bookmarkKey(url) != null) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark
        )
    }

    fun showOffline(offlineView: LinearLayout, swipeRefreshLayout: SwipeRefreshLayout) {
        // Stops the pull spinner and swaps the page area for the offline view; the retry button
        // set up in loadWebView reverses this.
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.visibility   = View.GONE
        offlineView.visibility          = View.VISIBLE
    }

    // ── Bookmark ───────────────────────────────────────────
    // Satu entri per halaman: bookmark_<millis> -> title||url
    private fun bookmarkPrefs() = getSharedPreferences("bookmarks", MODE_PRIVATE)

    /**
     * The url is the part after the last "||", so a title that itself contains "||" still yields
     * the right url; returns null when no entry matches.
     */
    private fun bookmarkKey(url: String): String? =
        bookmarkPrefs().all.entries.firstOrNull { it.value.toString().substringAfterLast("||") == url }?.key

    fun showBookmark() {
        setScreen(R.layout.activity_bookmark)
        findViewById<View>(R.id.btnBack).setOnClickListener { showHome() }
        findViewById<View>(R.id.btnSearchBookmark).setOnClickListener { showSearchBookmarkDialog() }
        findViewById<View>(R.id.btnResetSearch).setOnClickListener { restoreBookmarkSearch() }
        // After clearing, restoreBookmarkSearch rebuilds the now empty list and hides any search
        // banner.
        findViewById<View>(R.id.btnClearAll).setOnClickListener {
            bookmarkPrefs().edit().clear().apply()
            restoreBookmarkSearch()
        }
        showBookmarkList(bookmarkPrefs().all.entries.sortedWith(ShowBookmarkComparator()))
    }

    fun showSearchBookmarkDialog() {
        // Inflated without a parent because the dialog supplies its own frame.
        val view   = layoutInflater.inflate(R.layout.dialog_search, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.btnCariDialog).setOnClickListener {
            val query = view.findViewById<EditText>(R.id.searchInput).text.toString().trim()
            // The dialog closes before the list is redrawn; an empty query shows the full list
            // again rather than zero results.
            dialog.dismiss()
            if (query.isEmpty()) {
                restoreBookmarkSearch()
                return@setOnClickListener
            }
            val found = bookmarkPrefs().all.entries.filter {
                val value = it.value.toString()
                value.substringBeforeLast("||").contains(query, ignoreCase = true) ||
                    value.substringAfterLast("||").contains(query, ignoreCase = true)
            }.sortedWith(ShowSearchBookmarkDialogComparator())
            showBookmarkList(found)
            findViewById<View>(R.id.bannerHasilSearch).visibility = View.VISIBLE
            // The banner reports the number of matches, while the count line keeps the saved
            // total.
            findViewById<TextView>(R.id.tvHasilSearch).text = "${found.size} hasil untuk \"$query\""
        }
        view.findViewById<View>(R.id.btnBatalDialog).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    fun restoreBookmarkSearch() {
        findViewById<View>(R.id.bannerHasilSearch).visibility = View.GONE
        showBookmarkList(bookmarkPrefs().all.entries.sortedWith(RestoreBookmarkSearchComparator()))
    }

    private fun showBookmarkList(entries: List<Map.Entry<String, *>>) {
        val list = findViewById<LinearLayout>(R.id.listBookmark)
        // The list is rebuilt from scratch on every call, so rows never pile up across redraws.
        list.removeAllViews()
        entries.forEach { (key, value) ->
            val title = value.toString().substringBeforeLast("||")
            val url   = value.toString().substringAfterLast("||")
            // Tapping a row opens the bookmark; its Hapus removes that key and then lists all
            // bookmarks again, which also ends any search.
            list.addView(buildListRow(title, listOf(url), false, { loadWebView(url, title) }) {
                bookmarkPrefs().edit().remove(key).apply()
                restoreBookmarkSearch()
            })
        }
        // The count and empty view use every saved bookmark, not only the entries shown, so a
        // search with no hits does not show the empty view.
        val total = bookmarkPrefs().all.size
        findViewById<TextView>(R.id.bookmarkCount).text = "$total bookmark tersimpan"
        findViewById<View>(R.id.emptyBookmark).visibility = if (total == 0) View.VISIBLE else View.GONE
    }

    // ── Info UT, Layanan, Soal Modul ───────────────────────
    fun showInfoUt() {
        // The factory runs after setContentView, so it receives this layout's web view.
        setScreen(R.layout.activity_webview_info_ut) { InfoUtBackCallback(findViewById(R.id.webViewInfoUT), this) }
        val webView = findViewById<WebView>(R.id.webViewInfoUT)
        val swipe   = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshInfoUT)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside the WebView.
        webView.webViewClient   = WebViewClient()
        webView.webChromeClient = InfoUtChromeClient(findViewById(R.id.progressBarInfoUT))
        swipe.setOnRefreshListener {
            webView.reload()
            // The spinner is stopped right after the reload starts, not when the page finishes.
            swipe.isRefreshing = false
        }
        findViewById<View>(R.id.btnBackInfoUT).setOnClickListener { showHome() }
        webView.loadUrl("https://quizsite.example/info-ut")
    }

    fun showLayanan(url: String, title: String) {
        setScreen(R.layout.activity_webview_layanan) { LayananBackCallback(findViewById(R.id.webViewLayanan), this) }
        val webView = findViewById<WebView?>(R.id.webViewLayanan)
        // The header shows the full url with its scheme, unlike the url bar of loadWebView.
        findViewById<TextView>(R.id.tvTitleLayanan).text = title
        findViewById<TextView>(R.id.tvUrlLayanan).text   = url
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.webViewClient   = WebViewClient()
        // Shares the web page screen's chrome client; PagesTest expects this bar visible while
        // loading and gone at 100.
        webView?.webChromeClient = LoadWebViewChromeClient(findViewById(R.id.progressBarLayanan))
        findViewById<View>(R.id.btnRefreshLayanan).setOnClickListener { webView?.reload() }
        findViewById<View>(R.id.btnBackLayanan).setOnClickListener { showHome() }
        webView?.loadUrl(url)
    }

    fun showSoalModul() {
        // PagesTest expects back here to keep this screen and the activity; only navHome goes
        // home.
        setScreen(R.layout.activity_soal_modul) { SoalModulBackCallback() }
        findViewById<View>(R.id.navHome).setOnClickListener { showHome() }
    }

    // ── Kotak masuk notifikasi ─────────────────────────────
    fun showNotifikasi() {
        setScreen(R.layout.activity_notifikasi)
        findViewById<View>(R.id.btnBackNotif).setOnClickListener { showHome() }
        findViewById<View>(R.id.btnMarkAllRead).setOnClickListener {
            // Each action changes the stored notifications and then redraws the list, so rows,
            // bullets and the unread line agree.
            MyFirebaseMessagingService.markAllAsRead(this)
            showNotifikasiList()
        }
        findViewById<View>(R.id.btnClearAll).setOnClickListener {
            MyFirebaseMessagingService.clearAllNotifikasi(this)
            showNotifikasiList()
        }
        showNotifikasiList()
    }

    private fun showNotifikasiList() {
        val list    = findViewById<LinearLayout>(R.id.listNotifikasi)
        // notif_<millis>: urutan kunci terbalik = terbaru di atas
        val entries = getSharedPreferences("notifikasi", MODE_PRIVATE).all.entries.sortedByDescending { it.key }
        list.removeAllViews()
        entries.forEach { (key, value) ->
            // title||body||url||timestamp||status
            val (title, body, url, timestamp, status) = value.toString().split("||")
            // Unread rows get a bullet before the title and bold text; NotificationTest sees one
            // as "● Tengah".
            val unread = status == "unread"
            list.addView(buildListRow(if (unread) "● $title" else title, listOf(body, timestamp), unread, {
                // The entry is marked read before the web page screen replaces the inbox.
                MyFirebaseMessagingService.markAsRead(this, key)
                loadWebView(url, title)
            }) {
                // After deleting, the list is rebuilt in place and the screen stays the inbox.
                MyFirebaseMessagingService.deleteNotifikasi(this, key)
                showNotifikasiList()
            })
        }
        findViewById<TextView>(R.id.txtUnreadInfo).text =
            "${MyFirebaseMessagingService.getUnreadCount(this)} belum dibaca"
        // The empty view follows the entries just read, so it shows as soon as the last
        // notification is deleted or all are cleared.
        findViewById<View>(R.id.emptyNotifikasi).visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
    }

    // ── Baris daftar, dibuat di kode seperti slide banner ──
    private fun buildListRow(
        title: String,
        lines: List<String>,
        bold: Boolean,
        onOpen: () -> Unit,
        onDelete: () -> Unit
    ): LinearLayout {
        // 12 dp in pixels: at density 2 this is 24 px, used around the row and the Hapus button.
        val pad   = (12f * resources.displayMetrics.density).toInt()
        // Width 0 with weight 1 gives the text column the row's spare width and pushes Hapus to
        // the right edge; its first child is the title, which rowTitles in the tests reads.
        val texts = LinearLayout(this).apply {
            orientation  = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(TextView(context).apply {
                text     = title
                textSize = 15f
                setTextColor(Color.BLACK)
                if (bold) setTypeface(null, Typeface.BOLD)
            })
            lines.forEach { line ->
                addView(TextView(context).apply {
                    text     = line
                    textSize = 12f
                    setTextColor(Color.DKGRAY)
                })
            }
        }
        // Hapus is a separate clickable child, so tapping it deletes without also opening the row.
        val btnHapus = TextView(this).apply {
            text = "Hapus"
            setTextColor(Color.parseColor("#C62828"))
            setPadding(pad, pad, pad, pad)
            setOnClickListener { onDelete() }
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, 0, pad)
            addView(texts)
            addView(btnHapus)
            // The whole row opens its target; the lines under the title hold the url, or the body
            // and time.
            setOnClickListener { onOpen() }
        }
    }

    companion object {
        // Hari pertama UAS 2027.1, 07:00 WIB
        private val TANGGAL_UAS: Long =
            SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.US).parse("2027-06-05 07:00 +0700")!!.time

        /**
         * The dot of the shown page is wide and in its slide's colour; the others are narrow and
         * grey.
         */
        fun updateBannerDots(dots: List<View>, dp: Float, dotColors: List<String>, position: Int) {
            // Example at density 2 with position 2: dot 2 is 40 by 16 px in dotColors[2], the rest
            // are 16 by 16 px grey, each with 6 px margins on both sides and 8 px corners.
            dots.forEachIndexed { i, dot ->
                val active = i == position
                dot.layoutParams = LinearLayout.LayoutParams(
                    ((if (active) 20f else 8f) * dp).toInt(), (8f * dp).toInt()
                ).apply {
                    marginStart = (3f * dp).toInt()
                    marginEnd   = (3f * dp).toInt()
                }
                dot.background = GradientDrawable().apply {
                    cornerRadius = 4f * dp
                    setColor(Color.parseColor(if (active) dotColors[position] else "#BDBDBD"))
                }
            }
        }
    }
}
