package ru.dalmera.wgate.core

import kotlin.jvm.JvmStatic

/**
 * JNI-биндинг к AmneziaWG.
 * Управление (private_key, peers, endpoint, obfuscation-параметры jc/jmin/h1-h4...)
 * идёт через UAPI-строку `settings`. Возвращает handle>=0 или отрицательное значение при ошибке.
 */
object AwgBridge {
    /**
     * Runs once, on first access to the object, so both libraries are loaded before any external
     * call.
     */
    init {
        System.loadLibrary("awg")
        System.loadLibrary("awgbridge")
    }

    @JvmStatic external fun nativeVersion(): String
    @JvmStatic external fun nativeTurnOn(name: String, tunFd: Int, settings: String): Int
    @JvmStatic external fun nativeTurnOff(handle: Int)
}
