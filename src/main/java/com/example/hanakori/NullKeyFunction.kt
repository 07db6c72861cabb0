package com.example.hanakori

// Default key provider for lazy items: no explicit key.
internal object NullKeyFunction : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every item gets null.
     */
    override fun invoke(p1: Any?): Any? = null
}
