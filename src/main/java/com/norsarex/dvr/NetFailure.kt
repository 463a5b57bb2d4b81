package com.norsarex.dvr

import java.io.IOException

// A network failure carrying a domain reason and the underlying cause.
class NetFailure(val reason: String, cause: Throwable? = null) :
    IOException(reason, cause)
