package com.belsalin.app

/**
 * The place Georef gives for a position: locality, province and department with its id.
 */
data class UbicacionGeoref(
    val localidad: String,
    val provincia: String,
    val departamento: String,
    val departamentoId: String
)
