package ru.daltevan.authkey.driver

import android.content.Context

import ru.daltevan.authkey.logger.LogLevel

/**
 * Хранит контекст Android и уровень логирования библиотеки.
 * @param context Контекст Android.
 * @param logLevel Уровень логирования.
 */
class AuthKeyDriver(@JvmField internal val context: Context, @JvmField internal val logLevel: LogLevel = LogLevel.ERROR)
