/*
 * Immutable description of one banner slide, with each value read by BannerSliderAdapter.
 */
package id.dravinor.app

data class BannerSlide(
    val tag:      String,
    val title:    String,
    val desc:     String,
    val btnText:  String,
    val bgColor:  String,
    val url:      String,
    val iconRes:  Int = R.drawable.ic_banner_toga   // ← icon per slide
)
