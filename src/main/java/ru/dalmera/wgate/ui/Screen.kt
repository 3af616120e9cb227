package ru.dalmera.wgate.ui

/**
 * File-private, so only code in this file can name these states.
 */
private enum class Screen { LOADING, LOGIN, NO_SUB, HOME, ERROR }
