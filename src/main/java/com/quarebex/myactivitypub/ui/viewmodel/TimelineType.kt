/*
 * Which timeline is shown; declaration order is the tab order.
 */
package com.quarebex.myactivitypub.ui.viewmodel

enum class TimelineType { PUBLIC, HOME }
