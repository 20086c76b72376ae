package com.torvazo.pushhub

/** Değerin çalışan yapılandırmada nereden geldiğini açıklar. */
enum class PushHubRemoteConfigSource { REMOTE, DEFAULT, STATIC }
