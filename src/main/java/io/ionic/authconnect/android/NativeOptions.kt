/*
 * Holds mutable presentation settings with defaults: not incognito, animated, no share menu item,
 * no colors set, and a "slide" transition that is read-only.
 */
package io.ionic.authconnect.android

data class NativeOptions(
    var isIncognito: Boolean = false,
    var isAnimated: Boolean = true,
    var showDefaultShareMenuItem: Boolean = false,
    var toolbarColor: String? = null,
    var secondaryToolbarColor: String? = null,
    var navigationBarColor: String? = null,
    var navigationBarDividerColor: String? = null,
    internal val transition: String = "slide"
)
