package com.example.model

/**
 * limitCuti (sisa cuti) is held as text with a default of "0"; perner and fotoUrl default to empty.
 */
data class Employee(
    val nik: String,
    val nama: String,
    val jabatan: String,
    val lokasi: String,
    val perner: String = "",
    val fotoUrl: String = "",
    val limitCuti: String = "0"
)
