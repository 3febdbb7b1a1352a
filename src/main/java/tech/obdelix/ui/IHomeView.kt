/*
 * Declares showing and hiding a progress circle on a home screen.
 */
package tech.obdelix.ui

interface IHomeView {
    fun showCircle()
    fun hideCircle()
}
