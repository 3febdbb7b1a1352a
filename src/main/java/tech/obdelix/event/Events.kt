/*
 * EventBus markers with no data: a server was saved, or the language changed.
 */
package tech.obdelix.event

class AddServerSuccessEvent

class LocaleChangeEvent
