// Stand-in for the shared library's render-client event bus: one RxJava PublishSubject carries the app's events.
package com.rentalio.commons.renderClient.bus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class a_2 private constructor() {

    private val subject = PublishSubject.create<Any>()

    /** Posts an event to every subscriber. */
    fun a(event: Any) = subject.onNext(event)

    fun b(): Observable<Any> = subject

    companion object {
        private val instance = a_2()

        fun c() = instance
    }
}
