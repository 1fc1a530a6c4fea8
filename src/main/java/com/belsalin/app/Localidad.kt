/*
 * A named locality with province, department and coordinates.
 */
package com.belsalin.app

data class Localidad(
    val nombre: String,
    val provincia: String,
    val departamento: String,
    val departamentoId: String,
    val lat: Double,
    val lon: Double
)
