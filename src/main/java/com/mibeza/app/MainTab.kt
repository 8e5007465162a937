/*
 * Defines the four main tabs, each paired with its display label.
 */
package com.mibeza.app

enum class MainTab(val label: String) {
    Markets("Markets"),
    Boards("Boards"),
    Search("Search"),
    Me("Me"),
}
