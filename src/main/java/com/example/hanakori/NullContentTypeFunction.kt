package com.example.hanakori

// Default content type provider for lazy items: no explicit content type.
internal object NullContentTypeFunction : Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every item gets null.
     */
    override fun invoke(item: Any?): Any? = null
}
