package ru.braleria.app.update

/** Result of an update check. */
enum class CheckOutcome { UP_TO_DATE, UPDATE_FOUND, FAILED }
