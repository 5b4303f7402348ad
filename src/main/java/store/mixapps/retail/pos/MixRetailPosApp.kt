/*
 * Declares the Application subclass, which adds no behaviour of its own.
 */
package store.mixapps.retail.pos

import android.app.Application

class MixRetailPosApp : Application()
