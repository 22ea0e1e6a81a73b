/*
 * Result of validateNewName: valid, blank, forbidden name, or unchanged.
 */
package com.galrenia.vr.util

enum class NameValidation { OK, EMPTY, ILLEGAL, UNCHANGED }
