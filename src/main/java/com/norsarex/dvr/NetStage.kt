/*
 * Five stages, CONNECT through WRITE; each ordinal follows declaration order.
 */
package com.norsarex.dvr

enum class NetStage { CONNECT, AUTH, SHARE, FOLDER, WRITE }
