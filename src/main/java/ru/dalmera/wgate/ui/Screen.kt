package ru.dalmera.wgate.ui

/**
 * Internal to the module: AppRoot names these states.
 */
internal enum class Screen { LOADING, LOGIN, NO_SUB, HOME, ERROR }
