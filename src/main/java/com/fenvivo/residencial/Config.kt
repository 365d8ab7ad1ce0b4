package com.fenvivo.residencial

object Config {
    const val BASE_URL = "https://service.example/"
}
