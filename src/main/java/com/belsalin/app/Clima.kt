/*
 * Current readings and condition code, with optional forecast days.
 */
package com.belsalin.app

data class Clima(
    val temperatura: Double,
    val humedad: Int,
    val viento: Double,
    val codigo: Int,
    val dias: List<DiaPronostico> = emptyList()
)
