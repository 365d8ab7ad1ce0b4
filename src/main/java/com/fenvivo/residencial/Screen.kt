/*
 * The three top-level screens that AppRoot switches between, starting at BOOT.
 */
package com.fenvivo.residencial

enum class Screen { BOOT, LOGIN, PENDING }
