package tech.obdelix.event

/** Posted when an edit screen has saved a new server. */
class AddServerSuccessEvent

/** Posted when the user has picked another language. */
class LocaleChangeEvent
