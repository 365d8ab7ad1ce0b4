/*
 * One pending row; iuId and serial together identify it in the UI.
 */
package com.fenvivo.residencial

data class PendingItem(
    val idCliente: String,
    val nombre: String,
    val apellidos: String,
    val empresa: String,
    val serial: String,
    val perfilWispro: String,
    val iuId: String
)
