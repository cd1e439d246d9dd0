/*
 * An empty class with no state, so its instances differ only by identity.
 */
package com.elvitec.enduro

class SwitchEvent
