package com.fenvivo.residencial

object Config {
    // The system property fenvivo.baseUrl, read on each use, points the app at another backend.
    val BASE_URL: String get() = System.getProperty("fenvivo.baseUrl") ?: "https://service.example/"
}
