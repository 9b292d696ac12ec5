package com.dorleren.shared.domain.agenda

/** Portée : Perso ou Commun. */
enum class CalScope { PERSO, COMMUN }
