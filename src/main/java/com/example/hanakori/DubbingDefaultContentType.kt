package com.example.hanakori

internal object DubbingDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Dubbing list default content type.
     */
    override fun invoke(item: Any?): Nothing? {
        // Every dubbing item gets the same null content type, so all of them can reuse each
        // other's compositions.
        return null
    }
}
