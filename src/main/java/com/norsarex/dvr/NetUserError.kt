package com.norsarex.dvr

/**
 * Error of the SMB subsystem carrying a human-readable message.
 */
class NetUserError(message: String) : Exception(message)
