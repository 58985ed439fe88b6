/*
 * Prints every text on the home screen once the feed has an adapter or a toast has appeared.
 * Waiting on either means a failed load still ends the run and shows its toast.
 */
package com.example.androidemptyproject

import androidx.recyclerview.widget.RecyclerView
import org.junit.Test

/**
 * The README's start command (not part of the test run): starts MainActivity under Robolectric, the
 * app's host here, against the stubs/ server, and prints what the home screen shows.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val main = launchMain()
        waitUntil { main.findViewById<RecyclerView>(R.id.rv_feed).adapter != null || toast() != null }
        idle()
        println("---- home screen ----")
        texts(main.window.decorView).forEach(::println)
        toast()?.let { println("toast: $it") }
    }
}
