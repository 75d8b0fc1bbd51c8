package dralalio.launcher.stream

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.transition.Fade
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.VoteOption
import unnamed.DrawableLoader

/** View that draws the select vote option and the vote results. */
class VoteResultsView @JvmOverloads constructor(context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0)
  : View(context, attrs, defStyleAttr)
{
  class VoteBars(
    val values: IntArray = IntArray(0),
    private val maxValue: Int = 0
  ) {
    val count: Int
      get() = values.size
    
    // Current scale.
    private var scale = 0F
    private val interpolator = AccelerateDecelerateInterpolator()
    
    fun setScale(s: Float) {
      scale = s
    }
    
    fun getBarLength(position: Int): Float {
      // Staggers the bars so that each one starts growing a bit after the previous one; a single bar
      // grows with the scale.
      val s = if (count == 1) scale
          else (count - 1F) * (scale - (count - 2F) / ((count - 1F) * (count - 1F)) * position)
      // Length is relative to the largest count, so the largest bar reaches full width; with no votes
      // at all every bar has length 0.
      return interpolator.getInterpolation(s.coerceIn(0F, 1F)) *
          (values[position] / maxValue.coerceAtLeast(1).toFloat())
    }
  }
  
  private var clientPost: ClientPost? = null
  private val voteOptions = SparseArray<VoteOption>()
  private val voteItemsLayout by lazy {
    (parent as FrameLayout).findViewById<LinearLayout>(R.id.stream_vote_items)!!
  }

  private var voteBars = VoteBars()
  private var model: StreamModel? = null
  // The bars' growth so far, kept when new counts replace them.
  private var barScale = 0F
  private val linePaint: Paint = Paint().apply {
    color = DrawableLoader.getColor(context, R.color.stream_line)
    isAntiAlias = true
    strokeWidth = resources.displayMetrics.density * 24
    strokeCap = Paint.Cap.ROUND
  }

  override fun onDraw(canvas: Canvas) {
    // Each option gets two slots of height; bars sit in the odd slots, centred in each option's
    // band.
    val barHeight = height / (voteOptions.size() * 2F)
    val nBars = voteBars.values.size
    for (i in 0 until nBars) {
      val barLength = voteBars.getBarLength(i)
      val barY = barHeight * (i * 2 + 1)
      val leftOffset = resources.displayMetrics.density * 16
      canvas.drawLine(leftOffset, barY,
          leftOffset + (barLength * (width - 2 * leftOffset)), barY, linePaint)
    }
  }

  fun bindPost(clientPost: ClientPost, streamModel: StreamModel) {
    clear()

    // Cache vote options to retrieve them when the user clicks on them.
    this.clientPost = clientPost
    model = streamModel

    // Each option gets a generated view id that keys it in voteOptions, so a click maps back to
    // its option.
    clientPost.post.voteOptions?.forEach { option ->
      val id = View.generateViewId()
      voteOptions.put(id, option)
      voteItemsLayout.addView(RadioButton(context).apply {
        this.id = id
        text = option.content.toString()
        setOnClickListener(ClickDelegate(::onVoteOptionSelected))
      }, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    // Counts are loaded on demand when missing; otherwise bars are built from the cached counts.
    if (clientPost.voteCounts == null) {
      streamModel.loadVoteCounts(clientPost.post.id)
    } else {
      updateVoteBars()
    }
  }

  private fun updateVoteBars() {
    val votes = clientPost?.voteCounts

    if (votes != null) {
      val nVotes = votes.size()
      val values = IntArray(nVotes)
      for (i in 0 until nVotes) {
        values[i] = votes.valueAt(i)
      }
      // Values follow SparseIntArray key order, the options' id order; no counts give a maximum of 0.
      voteBars = VoteBars(values, values.maxOrNull() ?: 0)
    }
  }

  private fun onVoteOptionSelected(view: View) {
    // Find out the selected vote option.
    val selectedOption = voteOptions[view.id]
    // Send it; the backend's new counts come back through onVoteCountsChanged.
    clientPost?.let { model?.vote(it.post.id, selectedOption.id) }
  
    // Fade in the vote bars...
    val parent = parent as ViewGroup
    // Delayed transition fades the option list out and the bars in together.
    TransitionManager.beginDelayedTransition(parent, Fade())
    voteItemsLayout.visibility = View.INVISIBLE
    visibility = View.VISIBLE
  
    // ... and grow them.
    ValueAnimator.ofFloat(0F, 1F).apply {
      // Longer animation for more bars, 600 ms each, so staggered bars keep the same growth speed.
      duration = voteBars.count * 600L
      addUpdateListener {
        val scale = it.animatedValue as Float
        voteBars.setScale(scale)
        barScale = scale
        invalidate()
      }
      startDelay = 250L
      start()
    }
  }

  /** Redraws the bars from the counts that have arrived for the bound post. */
  fun onVoteCountsChanged() {
    updateVoteBars()
    voteBars.setScale(barScale)
    invalidate()
  }

  fun clear() {
    // Hidden until an option is chosen; the radio buttons of the previous post are removed.
    visibility = View.GONE
    voteItemsLayout.removeAllViews()
    voteItemsLayout.visibility = View.VISIBLE
    clientPost = null
    voteOptions.clear()
    voteBars = VoteBars()
    barScale = 0F
  }
}
