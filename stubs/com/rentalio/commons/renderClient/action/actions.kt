// Stand-ins for the shared library's render-client events: g1 asks for the player notification to be refreshed,
// t1 carries a play (true) or pause (false) state.
package com.rentalio.commons.renderClient.action

class g1

class t1(private val play: Boolean) {

    fun a() = play
}
