/*
 * Four status values, from Off through Connecting and On to Error.
 */
package ru.dalmera.wgate.ui

enum class StatusTone { Off, Connecting, On, Error }
