/*
 * Turns a server JSON object into one of five states and, for paid or trial access, works out the
 * time left. That time is rounded up in the largest unit that fits and given a Russian plural
 * form. Each State carries the titles and ARGB colours the card draws with. compactText and
 * expiryText are derived on each read, and instances come only from the companion's from.
 */
package ru.synelia.ui

import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class SubscriptionStatus private constructor(
  val state: State,
  val remaining: Long = 0,
  val unit: String = "",
  val expiresAt: Long = 0,
) {
  enum class State(
    val title: String,
    val shortTitle: String,
    val accent: Int,
    val edge: Int,
    val surface: Int,
  ) {
    PAID(
      "Подписка активна",
      "Активна",
      0xFFA7FDD5.toInt(),
      0xFF438A74.toInt(),
      0xFF235544.toInt(),
    ),
    TRIAL(
      "Пробный период активен",
      "Пробный период",
      0xFFDBC9FF.toInt(),
      0xFF74639E.toInt(),
      0xFF393658.toInt(),
    ),
    NEW(
      "Подписка не подключена",
      "Подписки нет",
      0xFFC7C8EA.toInt(),
      0xFF536077.toInt(),
      0xFF303C55.toInt(),
    ),
    EXPIRED(
      "Подписка закончилась",
      "Подписка истекла",
      0xFFFFD0A1.toInt(),
      0xFF816251.toInt(),
      0xFF503B32.toInt(),
    ),
    RESTRICTED(
      "Доступ ограничен",
      "Доступ ограничен",
      0xFFFFD0A1.toInt(),
      0xFF816251.toInt(),
      0xFF503B32.toInt(),
    ),
  }

  val active: Boolean
    get() = state == State.PAID || state == State.TRIAL

  val compactText: String
    get() = if (active) "${state.shortTitle} · $remaining $unit" else state.shortTitle

  /**
   * expiresAt is epoch seconds and is formatted in the device's current zone with Russian month
   * names; non-active states hold 0 here.
   */
  val expiryText: String
    get() = expiryFormat.withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(expiresAt))

  companion object {
    private val expiryFormat = DateTimeFormatter.ofPattern(
      "d MMMM yyyy, HH:mm",
      Locale.forLanguageTag("ru-RU"),
    )

    fun from(value: JSONObject): SubscriptionStatus {
      // getLong throws if server_time is absent, while the opt calls fall back to 0 or false for
      // missing keys.
      val now = value.getLong("server_time")
      val paidUntil = value.optLong("paid_until")
      val trialUntil = value.optLong("trial_until")
      val active = value.optBoolean("active")
      // Order decides ties: banned beats everything, and paid is tested before trial, so a user
      // with both still running shows PAID. trial_available only matters once neither access is
      // active.
      val state = when {
        value.optBoolean("banned") -> State.RESTRICTED
        active && paidUntil > now -> State.PAID
        active && trialUntil > now -> State.TRIAL
        value.optBoolean("trial_available") -> State.NEW
        else -> State.EXPIRED
      }
      if (state != State.PAID && state != State.TRIAL) return SubscriptionStatus(state)
      val expiresAt = if (state == State.PAID) paidUntil else trialUntil
      val seconds = expiresAt - now
      val (size, words) = when {
        // The unit is the largest whole day, hour or minute that fits: 5400 seconds picks hours
        // and 59 seconds picks minutes.
        seconds >= 86_400 -> 86_400L to listOf("день", "дня", "дней")
        seconds >= 3_600 -> 3_600L to listOf("час", "часа", "часов")
        else -> 60L to listOf("минута", "минуты", "минут")
      }
      // Ceiling division: 90000 seconds in days gives 89999 / 86400 + 1 = 2, and exactly 3600
      // seconds gives 1 hour. Since expiresAt > now here, remaining is at least 1.
      val remaining = (seconds - 1) / size + 1
      val word =
        when {
          // Russian plural rules: 11–14 take the third form (12 дней), otherwise a last digit of 1
          // takes the first (21 день) and 2–4 the second (23 дня).
          remaining % 100 in 11..14 -> words[2]
          remaining % 10 == 1L -> words[0]
          remaining % 10 in 2..4 -> words[1]
          else -> words[2]
        }
      return SubscriptionStatus(state, remaining, word, expiresAt)
    }
  }
}
