/*
 * Maps server error codes to Russian text shown to the user. Several codes share one message, null
 * gets a generic connection-failure text, and any unlisted code is returned unchanged.
 */
package ru.synelia.community

/**
 * Holds no state, so text is a pure lookup that any caller can use at any time.
 */
internal object CommunityMessages {
    /**
     * Codes are matched as exact strings, so a known code in a different letter case reaches else
     * and is shown as is.
     */
    fun text(code: String?): String {
        // Attestation, device-key and transfer codes are grouped so each group shares one message.
        // Most attestation and device messages say the account is not blocked, unlike
        // account_permanently_banned. Transfer failures say the draft is kept.
        return when (code) {
            // A null code gets the message asking the user to try connecting again.
            null -> "Не удалось подключиться. Попробуйте ещё раз."
            "subscription_required" ->
                "Нужна подписка. Новым пользователям доступен пробный день."
            "verified_boot_required" ->
                "Защищённая загрузка телефона не подтверждена. Доступ не выдан; аккаунт не заблокирован."
            "unsupported_attestation_constraints",
            "untrusted_attestation",
            "unsupported_attestation_chain",
            "application_attestation_missing",
            "hardware_attestation_required" ->
                "Телефон не подтвердил подлинность приложения. Доступ не выдан; аккаунт не заблокирован."
            "revoked_attestation",
            "integrity_service_unavailable",
            "expired_attestation" ->
                "Проверка устройства временно недоступна. Аккаунт не заблокирован."
            "transfer_idempotency_conflict" ->
                "Набор изменился во время передачи. Повторите публикацию сохранённого черновика."
            "transfer_already_pending" ->
                "Уже идёт другая передача этого аккаунта. Дождитесь её окончания или отмены."
            "device_account_limit" ->
                "Этот телефон уже связан с другим аккаунтом Титрика. Войдите в прежний аккаунт."
            "unrecognized_app_version" ->
                "Эта версия ещё не зарегистрирована на сервере. Доступ не выдан; аккаунт не заблокирован."
            "device_verification_failed",
            "device_account_mismatch",
            "attestation_challenge_mismatch",
            "device_attestation_required",
            "device_request_proof_required",
            "attestation_replayed" ->
                "Не удалось проверить ключ этого телефона. Войдите заново; аккаунт не заблокирован."
            "account_permanently_banned" ->
                "Аккаунт заблокирован: сервер подтвердил вход из неофициальной сборки."
            "transfer_not_found",
            "transfer_ticket_required",
            "transfer_not_running",
            "transfer_scope_mismatch" ->
                "Передача прервалась. Черновик сохранён; можно повторить."
            "official_app_update_required" ->
                "Обновите официальную версию Титрика и войдите снова."
            else -> code
        }
    }
}
