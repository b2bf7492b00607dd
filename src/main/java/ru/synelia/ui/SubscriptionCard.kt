/*
 * Builds a rounded subscription card entirely in its constructor from a SubscriptionStatus. The
 * state's palette sets the gradient, border and text colours, and a heading shows a marker and the
 * title. Below it comes either a remaining-time counter with the expiry date (paid or trial) or a
 * short explanation (NEW or EXPIRED), then a row of action buttons that call the supplied
 * openPlans and refresh callbacks. The status is not kept after construction, so the view shows
 * only the values it was built with.
 */
package ru.synelia.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import ru.synelia.R

class SubscriptionCard(
  context: Context,
  status: SubscriptionStatus,
  openPlans: () -> Unit,
  refresh: () -> Unit,
) : LinearLayout(context) {
  init {
    id = R.id.subscription_card
    orientation = VERTICAL
    setPadding(
      Ui.dp(context, 18),
      Ui.dp(context, 18),
      Ui.dp(context, 18),
      Ui.dp(context, 18),
    )
    val state = status.state
    // The gradient runs from the state's surface colour at the top right to a fixed dark green at
    // the bottom left, with a 1dp border in the state's edge colour.
    val stateBackground =
      GradientDrawable(
        GradientDrawable.Orientation.TR_BL,
        intArrayOf(state.surface, 0xFF10231E.toInt()),
      )
    stateBackground.cornerRadius = Ui.dp(context, 24).toFloat()
    stateBackground.setStroke(Ui.dp(context, 1), state.edge)
    background = stateBackground

    val heading = LinearLayout(context).apply {
      gravity = Gravity.CENTER_VERTICAL
    }
    // A check mark appears only for PAID and a dot for every other state; it is hidden from
    // accessibility because the title next to it already states the same thing.
    val marker = Ui.text(
      context,
      if (state == SubscriptionStatus.State.PAID) "✓" else "●",
      16f,
      state.accent,
      bold = true,
    ).apply {
      gravity = Gravity.CENTER
      background = Ui.background(context, 0xFF162D27.toInt(), 20)
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    heading.addView(marker, LinearLayout.LayoutParams(Ui.dp(context, 34), Ui.dp(context, 34)))
    val title = Ui.text(context, state.title, 23f, state.accent, bold = true).apply {
      id = R.id.subscription_title
      isAccessibilityHeading = true
    }
    // Zero width with weight 1 lets the title fill whatever the fixed 34dp marker leaves, and long
    // titles wrap there instead of pushing the marker out.
    heading.addView(
      title,
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(context, 11) },
    )
    addView(heading)

    // Only active states (PAID or TRIAL) get remaining, unit and expiresAt from
    // SubscriptionStatus.from; other states keep the defaults 0 and "", so the counter would be
    // meaningless for them.
    if (status.active) {
      val counter = Ui.column(context, 15).apply {
        background = GradientDrawable().apply {
          setColor(0x77080F0D)
          cornerRadius = Ui.dp(context, 17).toFloat()
          setStroke(Ui.dp(context, 1), state.edge)
        }
      }
      counter.addView(
        Ui.text(context, "Осталось", 14f, Ui.ink, bold = true),
      )
      val time = "${status.remaining} ${status.unit}"
      // The span starts right after the number and its space: for "12 дней" it covers index 3 to
      // the end, so the unit shrinks to 38% of 63sp while the digits stay full size.
      val styled = SpannableString(time)
      styled.setSpan(
        RelativeSizeSpan(0.38f),
        status.remaining.toString().length + 1,
        styled.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
      )
      counter.addView(
        Ui.text(context, "", 63f, state.accent, bold = true).apply {
          id = R.id.subscription_remaining
          includeFontPadding = false
          // The styled span is assigned after creation because Ui.text takes a plain string, and
          // passing the span there could drop its size span.
          text = styled
        },
        params(context, 4),
      )
      addView(counter, params(context, 15))
      val expiry = Ui.text(context, "Действует до ${status.expiryText}", 15f, Ui.ink)
      expiry.id = R.id.subscription_expiry
      addView(expiry, params(context, 13))
    } else {
      // RESTRICTED falls through to no explanatory line; PAID and TRIAL never reach this branch.
      when (state) {
        SubscriptionStatus.State.NEW ->
          addView(
            Ui.text(context, "Пробный день начнётся после первого входа в приложение.", 15f, Ui.muted),
            params(context, 12),
          )
        SubscriptionStatus.State.EXPIRED ->
          addView(
            Ui.text(context, "Продли подписку, чтобы снова пользоваться озвучкой и сообществом.", 15f, Ui.muted),
            params(context, 12),
          )
        else -> Unit
      }
    }

    val actions = LinearLayout(context)
    // RESTRICTED gets no plans button at all. PAID and EXPIRED are labelled as a renewal and TRIAL
    // and NEW as a first choice; the button takes a 1.6 weight against refresh's 1.
    if (state != SubscriptionStatus.State.RESTRICTED) {
      val renew = state == SubscriptionStatus.State.PAID || state == SubscriptionStatus.State.EXPIRED
      actions.addView(
        Ui.button(
          context,
          if (renew) "Продлить подписку" else "Выбрать подписку",
          state.accent,
        ).apply { setOnClickListener { openPlans() } },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f),
      )
    }
    val reloadParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    // The gap is added only when a plans button sits before refresh, so in RESTRICTED the lone
    // refresh button starts flush with the card's padding.
    if (actions.childCount > 0) {
      reloadParams.marginStart = Ui.dp(context, 8)
    }
    actions.addView(
      Ui.button(context, "Обновить").apply {
        contentDescription = "Обновить статус подписки"
        setOnClickListener { refresh() }
      },
      reloadParams,
    )
    addView(actions, params(context, 17))
  }

  /**
   * Each stacked section is full width and spaced from the one above by a top margin given in dp.
   */
  private fun params(context: Context, top: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      topMargin = Ui.dp(context, top)
    }
}
