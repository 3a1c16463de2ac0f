package ru.braleria.app.update

/** Этап обновления. */
enum class UpdateStage { IDLE, CHECKING, DOWNLOADING, READY, FAILED }

/** Ход обновления; при загрузке — байт скачано и всего (-1, если сервер не сообщил размер). */
data class UpdateProgress(val stage: UpdateStage, val bytes: Long = 0, val total: Long = -1)
