/*
 * Shows a horizontally paged banner where each slide is built in code as a rounded card with
 * decorative circles, an icon, a tag badge, a title, a description and a call-to-action label.
 * Because getItemViewType returns the position, each slide has its own view type.
 * onCreateViewHolder therefore builds each slide's view once through buildSlideView and keeps it
 * in viewCache for reuse. onBindViewHolder then finds the call-to-action label by its
 * "btn_<position>" tag and attaches the click callback, which receives the slide's url and a text.
 */
package id.dravinor.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class BannerSliderAdapter(
    private val context: Context,
    private val slides: List<BannerSlide>,
    private val onBtnClick: (String, String) -> Unit
) : RecyclerView.Adapter<BannerSliderAdapter.SlideVH>() {

    // Cache tiap view per posisi
    private val viewCache = mutableMapOf<Int, FrameLayout>()

    /**
     * Wraps the cached FrameLayout directly; the holder creates no child views of its own.
     */
    inner class SlideVH(val root: FrameLayout) : RecyclerView.ViewHolder(root)

    override fun getItemCount(): Int = slides.size

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Returning the position as the view type means views are never recycled across slides, so
     * each slide keeps its own layout, including its icon size.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideVH {
        // Builds a slide's view only on the first request for that position; later requests return
        // the same FrameLayout instance from viewCache.
        val view = viewCache.getOrPut(viewType) { buildSlideView(viewType) }
        // Lepas dari parent lama
        (view.parent as? ViewGroup)?.removeView(view)
        // The cached view may still be attached to an earlier parent, so it is detached first;
        // adding a view that already has a parent would throw.
        return SlideVH(view)
    }

    override fun onBindViewHolder(holder: SlideVH, position: Int) {
        val slide = slides[position]
        // Finds the label by the tag assigned in buildSlideView; the safe call skips binding if no
        // view carries that tag.
        val btnText = holder.root.findViewWithTag<TextView>("btn_$position")
        // Replaces the listener set in buildSlideView, so once the slide is bound a click passes
        // the slide's title as the second argument.
        btnText?.setOnClickListener { onBtnClick(slide.url, slide.title) }
    }

    private fun buildSlideView(position: Int): FrameLayout {
        val slide   = slides[position]
        // Multiplying dp values by density converts them to pixels; for example, 16 dp at density
        // 2.0 gives a corner radius of 32 px.
        val density = context.resources.displayMetrics.density
        val radius  = 16f * density

        val fl = FrameLayout(context)
        fl.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fl.background = GradientDrawable().apply {
            shape        = GradientDrawable.RECTANGLE
            cornerRadius = radius
            // Color.parseColor throws IllegalArgumentException when bgColor is not a valid colour
            // string.
            setColor(Color.parseColor(slide.bgColor))
        }

        // ── Lingkaran dekorasi belakang ────────────────────────
        val circle1 = View(context)
        val c1size  = (110f * density).toInt()
        circle1.layoutParams = FrameLayout.LayoutParams(c1size, c1size).apply {
            gravity      = Gravity.END or Gravity.TOP
            // Negative margins push the circle past the card's top-end corner, so only part of it
            // shows inside the card.
            marginEnd    = (-20f * density).toInt()
            topMargin    = (-20f * density).toInt()
        }
        circle1.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#25FFFFFF"))
        }
        fl.addView(circle1)

        val circle2 = View(context)
        val c2size  = (80f * density).toInt()
        circle2.layoutParams = FrameLayout.LayoutParams(c2size, c2size).apply {
            gravity      = Gravity.END or Gravity.BOTTOM
            marginEnd    = (30f * density).toInt()
            bottomMargin = (-30f * density).toInt()
        }
        circle2.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#20FFFFFF"))
        }
        fl.addView(circle2)

        // ── Ikon di kanan, ukuran per posisi ───────────────────
        // Positions beyond 3 fall back to 68 dp.
        val iconSize = when (position) {
            // iconSize is already in pixels; at density 3.0, position 2 gives 64 × 3 = 192 px.
            0    -> (72f * density).toInt()
            1    -> (68f * density).toInt()
            2    -> (64f * density).toInt()
            3    -> (70f * density).toInt()
            else -> (68f * density).toInt()
        }
        val iconView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply {
                gravity   = Gravity.END or Gravity.CENTER_VERTICAL
                marginEnd = (16f * density).toInt()
            }
            setImageResource(slide.iconRes)
            alpha     = 0.9f
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        fl.addView(iconView)

        // ── Konten teks ────────────────────────────────────────
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.START or Gravity.CENTER_VERTICAL
            // The end padding reserves space for the icon; with density 3.0 and a 192 px icon it
            // is 72 + 192 = 264 px.
            setPadding(
                (20f * density).toInt(), (20f * density).toInt(),
                // Beri ruang kanan agar teks tidak tabrakan dengan ikon
                (24f * density).toInt() + iconSize, (16f * density).toInt()
            )
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Tag badge
        content.addView(TextView(context).apply {
            text      = slide.tag
            textSize  = 10f
            setTextColor(Color.WHITE)
            setPadding(
                (10f * density).toInt(), (3f * density).toInt(),
                (10f * density).toInt(), (3f * density).toInt()
            )
            background = GradientDrawable().apply {
                shape        = GradientDrawable.RECTANGLE
                cornerRadius = 20f * density
                setColor(Color.parseColor("#33FFFFFF"))
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8f * density).toInt() }
        })

        // Judul
        content.addView(TextView(context).apply {
            text     = slide.title
            textSize = 15f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (5f * density).toInt() }
        })

        // Deskripsi
        content.addView(TextView(context).apply {
            text     = slide.desc
            textSize = 11.5f
            setTextColor(Color.parseColor("#D0FFFFFF"))
            maxLines = 3
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (12f * density).toInt() }
        })

        // Tombol CTA
        content.addView(TextView(context).apply {
            text   = slide.btnText
            // This tag is the only link onBindViewHolder uses to find this label again.
            tag    = "btn_$position"
            textSize = 11f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            setPadding(
                (14f * density).toInt(), (6f * density).toInt(),
                (14f * density).toInt(), (6f * density).toInt()
            )
            background = GradientDrawable().apply {
                shape        = GradientDrawable.RECTANGLE
                cornerRadius = 20f * density
                setColor(Color.parseColor("#2EFFFFFF"))
                // The stroke width is 1 raw pixel, not dp, so it stays thin on dense screens.
                setStroke(1, Color.parseColor("#55FFFFFF"))
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The first click listener passes btnText; binding later replaces it.
            setOnClickListener { onBtnClick(slide.url, slide.btnText) }
        })

        // The text column is added last, so it is drawn above the circles and the icon.
        fl.addView(content)
        return fl
    }
}
