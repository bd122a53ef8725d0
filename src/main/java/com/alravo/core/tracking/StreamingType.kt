/*
 * The stream protocol, which decides the kind of scheduler created.
 */
package com.alravo.core.tracking

enum class StreamingType {
    HLS, DASH
}
