package com.example.hanakori

internal object TitleDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Title list default content type.
     */
    override fun invoke(item: Any?): Nothing? {
        // Every title item gets the same null content type, so items share compositions.
        return null
    }
}
