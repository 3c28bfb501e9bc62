/*
 * The three display states of the server list: loading, empty or populated.
 */
package com.belvetec.ang.ui.main

enum class ServerListPresentation {
    Loading,
    Empty,
    Populated
}
