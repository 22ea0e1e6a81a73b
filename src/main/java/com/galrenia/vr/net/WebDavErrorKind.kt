/*
 * Lists the failure categories a WebDavException can carry in its kind field.
 */
package com.galrenia.vr.net

enum class WebDavErrorKind { AUTH, FORBIDDEN, NOT_FOUND, SERVER, NETWORK, TIMEOUT, PARSE }
