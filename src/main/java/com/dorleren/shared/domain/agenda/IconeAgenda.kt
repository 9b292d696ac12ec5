package com.dorleren.shared.domain.agenda

/** Icône sémantique d'une ligne Agenda. */
enum class IconeAgenda { MONEY, TRANSFER, PROJECT, EVENT, PAY, TASK }
