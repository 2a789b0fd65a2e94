/*
 * Subclasses IOException, so callers must catch it before any general IOException handler.
 */
package com.zenlemex.tcw

import java.io.IOException

class WidgetSessionExpired : IOException()
