package com.belsalin.app

// Una fila del pronóstico: mínima y máxima de un día con su código de condición.
data class DiaPronostico(
    val fecha: String,
    val minima: Double,
    val maxima: Double,
    val codigo: Int
)
